/*
 * Drives a phone-based password reset screen in three visible stages: phone entry, SMS code entry
 * and new password entry. Clicking the phone button validates the number and asks the server
 * whether it is registered. On success the returned user id is kept, current_step moves to 2, the
 * SMS layout is shown and the SMS SDK sends a code. SDK results pass through the shared handler,
 * which swaps in the password layout once the code is confirmed. The new password is hashed and
 * sent with the stored user id, and a success status ends the activity with RESULT_OK.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomeEditer;
import com.dorranix.widget.ShareDialog;

import org.json.JSONObject;

public class ActivityLoginPhone extends Activity implements View.OnClickListener{
	
	private TextView getsmsBtn;
	private TextView changeView;
	private TextView cancelView;
	private CustomeEditer phoneView;
	private CustomeEditer regcodeView;
	private CustomeEditer passwordView;
	TitleBar tbTitle;
	
	String phone ;
	String alipay = "";
	String password_md;
	public static int DO_LOGIN  = 0;
	public static  int DO_GETINFO = 1;
	private int current_do;
	/**
	 * The shown flow only ever sets steps 1 and 2; goNewPassword shows the password layout without
	 * changing this value, so it stays 2 there.
	 */
	int current_step = 1;		//1：输入电话号码   2：验证  3：修改密码
	/**
	 * Countdown seconds before the resend button reappears; the runnable lowers it once per second
	 * and puts it back to 60 when it reaches zero.
	 */
	private int sendmessageSecond = 60;
	private ShareDialog loading;
	
	/**
	 * Matches 11 digits, starting with 1 and then 3, 4, 5, 7 or 8; e.g. "13812345678" passes,
	 * while "12812345678" fails on its second digit.
	 */
	String telRegex = "[1][34578]\\d{9}";
	/**
	 * Allows only letters and digits, at least one character; "abc123" passes, "abc_123" fails.
	 */
	String passRegex = "^[a-z0-9A-Z]+$";
	private boolean passwordViewhidden = true;
	private String smscode;
	/**
	 * Filled from the user object returned by checkRegisterPhone and later sent in the
	 * change-password request.
	 */
	private String userid = "";
	/**
	 * Kept so onDestroy can unregister the same handler from the SDK.
	 */
	private EventHandler smsEventHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_phone);
		
		initView();
		
		// Optional extra that prefills the phone field; the number is not validated until the user
		// clicks.
		phone = getIntent().getStringExtra("phone");
		if(phone != null)
			phoneView.setText(phone);

	}
	
	private void initView(){
		phoneView = (CustomeEditer)findViewById(R.id.register_phone);
		getsmsBtn = (TextView)findViewById(R.id.login_button_getsms);
		getsmsBtn.setOnClickListener(this);
		
		regcodeView = (CustomeEditer)findViewById(R.id.login_change_sms);
		
		passwordView = (CustomeEditer)findViewById(R.id.login_change_pswd);
		
		//初始化短信SDK
		SMSSDK.initSDK(this,SystemSetting.SMSAPPKEY,SystemSetting.SMSAPPSECRET);  
		// SDK callbacks are repacked into a Message (event in arg1, result in arg2, payload in
		// obj) and sent to handler, so the toasts and view changes in handleMessage run on the
		// thread that owns handler.
		EventHandler eh = new EventHandler(){  
            @Override  
            public void afterEvent(int event, int result, Object data) {  
                Message msg = new Message(); 
                msg.arg1 = event;  
                msg.arg2 = result;  
                msg.obj = data;  
                handler.sendMessage(msg);  
            }  
        };  
        SMSSDK.registerEventHandler(eh);
        smsEventHandler = eh;

        tbTitle = (TitleBar)findViewById(R.id.tbMyTitle);
        tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "重置密码", 0, null);
        tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),13), SystemInfo.dip2px(getApplicationContext(),22));
        tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			
			@Override
			public void onRightButtonClick() {
				
			}
			
			@Override
			public void onLeftButtonClick() {
				// On step 2, which includes the time the password layout is shown, this asks
				// whether to restart; on step 1 it asks whether to quit.
				if(current_step == 2){					
					showQuestDialog();
				}else if(current_step == 1){
					showReturnDialog();
				}				
			}
		});
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);     
            int event = msg.arg1;  
            int result = msg.arg2;  
            Object data = msg.obj;  
            
            Log.e("event", "event=" + event);  
            // A completed code submit advances to the password layout, and a completed code
            // request only shows a toast. Any other result treats obj as a Throwable and shows a
            // code-error toast, plus the SDK's network-error string when that resource exists.
            if (result == SMSSDK.RESULT_COMPLETE) {  
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {//提交验证码成功  
                	Toast.makeText(getApplicationContext(), "提交验证码成功", Toast.LENGTH_SHORT).show(); 
                	goNewPassword();
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE){  
                	Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT).show();  
                }  
            } else {  
                ((Throwable) data).printStackTrace();  
                int resId = cn.smssdk.framework.utils.R.getStringRes(ActivityLoginPhone.this, "smssdk_network_error");  
               
                Toast.makeText(ActivityLoginPhone.this, "验证码错误", Toast.LENGTH_SHORT).show();
                if (resId > 0) {  
                	Toast.makeText(ActivityLoginPhone.this, resId, Toast.LENGTH_SHORT).show();  
                }  
            }  
		}
	};
	
	private void doCheckSMS(){		
		smscode = regcodeView.getText().toString();
		// Only codes shorter than 4 characters are rejected here; "123" is cleared, while longer
		// input goes to the SDK to be checked.
		if(TextUtils.isEmpty(smscode) || smscode.length() < 4){			
			showAlert("验证码错误", "请输入4位的短信验证码");
			regcodeView.setText("");
			return ;
		}	
		// Uses the phone number saved at step 1, not the field's current text; the first argument
		// is the country code, and the outcome comes back through the event handler.
		SMSSDK.submitVerificationCode("86", phone, smscode);
	}
	
	public void sendSMSRequest(String tel){
		SMSSDK.getVerificationCode("86", tel); 
	}
	

	/**
	 * Each run lowers the counter and shows it, so the first tick after 1 s shows 59. While the
	 * counter is above zero it hides the resend button and reposts itself. At zero it shows the
	 * prompt text, reveals the button and resets to 60, so a full cycle takes 60 ticks.
	 */
	Runnable runnable = new Runnable() { 
        
	     @Override
         public void run() {
	    	 sendmessageSecond--;
        	((TextView)findViewById(R.id.getsms_showtime)).setText(sendmessageSecond + " 秒后可重新发送");
             if(sendmessageSecond  > 0){
            	 	getsmsBtn.setVisibility(View.GONE);
                    handler.postDelayed(this, 1000);  
             }else{
            	 ((TextView)findViewById(R.id.getsms_showtime)).setText("没收到？");
            	 getsmsBtn.setVisibility(View.VISIBLE);
            	 sendmessageSecond = 60;
             }
         }  
	};  
	
	/**
	 * Shows the layout that matches current_step. Entering step 2 removes any pending countdown
	 * before posting a new one, so only one chain of ticks runs.
	 */
	private void go2Step(){
		if(current_step == 1){
			findViewById(R.id.layout_phone).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_getsms).setVisibility(View.GONE);
			findViewById(R.id.layout_change_password).setVisibility(View.GONE);
			return ;			
		}else if(current_step == 2){
			findViewById(R.id.layout_phone).setVisibility(View.GONE);
			findViewById(R.id.layout_getsms).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_change_password).setVisibility(View.GONE);
			((TextView)findViewById(R.id.login_change_phone)).setText(phone);
			handler.removeCallbacks(runnable);
			
			handler.postDelayed(runnable, 1000); 
		}else if(current_step == 3){
			findViewById(R.id.layout_getsms).setVisibility(View.GONE);
			findViewById(R.id.layout_change_password).setVisibility(View.VISIBLE);
		}
			
	}
	
	/**
	 * Called after the SDK confirms the code; it swaps the layouts directly and leaves
	 * current_step at 2.
	 */
	private void goNewPassword(){
		findViewById(R.id.layout_getsms).setVisibility(View.GONE);
		findViewById(R.id.layout_change_password).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.login_button_welcome:
				// Spaces are stripped before the check, so "138 1234 5678" becomes "13812345678"
				// and is accepted.
				phone = phoneView.getText().toString().trim().replace(" ","");
			
				if(TextUtils.isEmpty(phone) || !phone.matches(telRegex)){					
					showAlert("手机号错误", "您输入的是一个无效的手机号");
					phoneView.setText("");
					return;
				}
				
				// The registration check runs asynchronously; the move to step 2 happens in its
				// callback.
				checkRegisterPhone();				
				
				break;
			case R.id.login_button_sms:
				doCheckSMS();			 	
				break;
			case R.id.login_button_getsms:
				// Requests a new code for the stored phone and starts the countdown, which keeps
				// this button hidden until it reaches zero.
				sendSMSRequest(phone);
				handler.postDelayed(runnable, 1000); 
				getsmsBtn.setVisibility(View.GONE);
				break;
			case R.id.login_button_ok:
				if(passwordView.getText().equals(""))
					return;	
				String password =  passwordView.getText();
				
				// Length must be 6 to 16 characters inclusive; "abc12" fails here, and a
				// 17-character password fails the next check.
				if(password.length() < 6){						
					showAlert("密码错误", "密码最少6位");
					return ;					
				}
				if(password.length() > 16){
					showAlert("密码错误", "密码最多16位");
					return;
				}
				
				if(!password.matches(passRegex)){					
					showAlert("密码错误", "密码中又非法的字符");	
					passwordView.setText("");
					return;
				}	
				
				doChangePassword();				
				
				break;
		}	
	}
	
	/**
	 * Builds a one-button dialog from custom_regiter_alert; each call makes a new dialog, which
	 * its OK button dismisses.
	 */
	private void showAlert(String title , String msg){
		View view = getLayoutInflater().inflate(R.layout.custom_regiter_alert, null);
		TextView alert_title = (TextView)view.findViewById(R.id.alert_title);
		TextView alert_info = (TextView)view.findViewById(R.id.alert_info);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnOk = (Button)view.findViewById(R.id.button_ok);		
		final ShareDialog builder = new ShareDialog(this, 0, 0, view, R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent  event) {
		// Back is consumed on ACTION_DOWN in every step, but only steps 1 and 2 open a dialog; all
		// other key events go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(current_step == 2){					
				showQuestDialog();
			}else if(current_step == 1){
				showReturnDialog();
			}			
	        return true;  
	    } else {  
	        return super.dispatchKeyEvent(event);  
	    }  
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering stops SDK callbacks to this instance, and clearing all callbacks and
		// messages stops the countdown runnable from touching views after destruction.
		SMSSDK.unregisterEventHandler(smsEventHandler);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Hashes the entered password with Decode.md5 and sends it with the stored userid; the
	 * request's other fields are left empty.
	 */
	private void doChangePassword(){
		String newpassword = Decode.md5(passwordView.getText().toString()); 
		showLoading();
		
		String[] params = {"comapi", 
       					""};
		params[1] = "{'t':2004,'c':[{'userid':'" + this.userid + "', 'mobile':'', 'username':'', 'avatar':'','passwd':'" + newpassword +"', 'imei':'', 'accountid':'', 'ummobile':'', 'thirdkey':'', 'sex':'', 'interest':'', 'occupation':'', 'birthday':''}]}";  	
												
		Log.v("changepassword", "request sent");
		
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);  
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {			
			@Override
			public void onSuccess(int arg0, String arg1) {
				try{
					Log.v("result", arg1);
					// The dialog is dismissed before parsing, so the loading dialog closes even
					// when parsing throws.
					loading.dismiss();
					JSONObject obj = new JSONObject(arg1);
					int status = obj.getInt("status"); // 0:成功
					// Status 0 finishes with RESULT_OK and an ACTION extra for the caller; any
					// other status, or a parse error, shows a server-error alert and keeps the
					// screen open.
					if(status == 0){
						Toast.makeText(ActivityLoginPhone.this, "修改密码成功", Toast.LENGTH_LONG).show();
						
						Intent intent = new Intent();
						intent.putExtra("ACTION", "LOGIN_STATUS_CHANGE");
						setResult(Activity.RESULT_OK,intent);
						finish();
					}else{
						showAlert("服务器错误", "服务器数据出错");
					}
				}catch(Exception e){
					e.printStackTrace();
					showAlert("服务器错误", "服务器数据出错");
				}
			}
			
			@Override
			public void onFailure(int arg0, Throwable arg1) {
				loading.dismiss();
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}		
		});
	}
	
	private void checkRegisterPhone(){

		showLoading();
		
		String[] params = {"comapi", 
       					""};
		// The request carries the validated phone as userkey.
		params[1] = "{'t':2001,'c':[{'userkey':'" + phone + "'}]}";  				
		
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);  
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {		
			@Override
			public void onSuccess(int arg0, String arg1) {
				try{
					loading.dismiss();
					JSONObject obj = new JSONObject(arg1);
					int status = obj.getInt("status"); // 0:成功
					// On status 0 the user id is stored, the step advances to 2 and the first SMS
					// code is requested. Status 2001 means the number is not registered; that case
					// and any other status both clear the phone field.
					if(status == 0){
						JSONObject message = obj.getJSONObject("message");
						Log.v("message", message.toString());
						JSONObject usr = message.getJSONObject("user");
						
						userid = usr.getString("userId");
						
						current_step ++;
						go2Step();
						sendSMSRequest(phone);
						return;
					}else if(status == 2001){
						showAlert("手机号错误", "该手机号码未被注册！");
						
						phoneView.setText("");
					}else{
						showAlert("服务器错误", "服务器数据出错");
						phoneView.setText("");
					}					
				}catch(Exception e){
					e.printStackTrace();
					showAlert("服务器错误", "服务器数据出错");
				}				
			}			
			@Override
			public void onFailure(int arg0, Throwable arg1) {
				loading.dismiss();	
				showAlert("服务器错误", "服务器连接超时或无应答");
			}		
		});
	}
	
	/**
	 * Confirming moves current_step back by one and redraws, which returns from step 2 to the
	 * phone layout; cancel only closes the dialog.
	 */
	private void showQuestDialog(){
		View view = getLayoutInflater().inflate(R.layout.custom_dialog_quest, null);
		((TextView)view.findViewById(R.id.quest_tipInfo)).setText("短信验证码可能略有延迟，确定返回并重新开始吗？");
		Button btnOk = (Button)view.findViewById(R.id.quest_button_ok);
		Button btnCancel = (Button)view.findViewById(R.id.quest_button_cancel);
		
		final ShareDialog builder = new ShareDialog(this, SystemInfo.dip2px(getApplicationContext(),260), SystemInfo.dip2px(getApplicationContext(),140), view, R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
				current_step --;
				go2Step();
			}
		});
		
		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
			}
		});		
	}
	
	/**
	 * Confirming finishes the activity without setting a result.
	 */
	private void showReturnDialog(){
		View view = getLayoutInflater().inflate(R.layout.custom_dialog_quest, null);
		((TextView)view.findViewById(R.id.quest_tipInfo)).setText("是否确定退出密码重置？");
		Button btnOk = (Button)view.findViewById(R.id.quest_button_ok);
		Button btnCancel = (Button)view.findViewById(R.id.quest_button_cancel);
		
		final ShareDialog builder = new ShareDialog(this, SystemInfo.dip2px(getApplicationContext(),260), SystemInfo.dip2px(getApplicationContext(),140), view, R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
				finish();
			}
		});
		
		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
			}
		});		
	}
	
	//显示正在加载
	private void showLoading(){
		// Each call replaces loading with a new dialog; the network callbacks dismiss whichever
		// one is stored there.
		LinearLayout layout=(LinearLayout)this.getLayoutInflater().inflate(R.layout.loading, null);
		loading=new ShareDialog(this, 240, 240, layout, R.style.loading);
		loading.show();
	}
}
