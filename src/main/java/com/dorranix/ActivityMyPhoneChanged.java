/*
 * Runs a two-step flow for binding or changing the user's phone number. In step 0 the MD5 digest
 * of the entered password goes to the server, and on success step becomes 1 and the SMS section is
 * revealed. In step 1 the user requests a code for the new number through SMSSDK while a countdown
 * keeps the request button disabled, and the entered code is also submitted through SMSSDK. SMSSDK
 * results reach the Activity through an EventHandler that forwards them into handler. A completed
 * code submission calls doChangePhone, which sends the new number to the server and finishes with
 * RESULT_OK.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class ActivityMyPhoneChanged extends Activity implements
		TitleBar.TitleBarListener, View.OnClickListener {

	TitleBar tbTitle;
	CustomeEditer newphone;
	CustomeEditer sms;
	CustomeEditer password;
	Button getsms;
	/**
	 * 0 while the password still has to be checked, 1 once the server accepted it; the nextstep
	 * branch of onClick uses it to choose which action to run.
	 */
	private int step = 0;
	/**
	 * Seconds left before a code can be requested again. It starts at 60, but the runnable resets
	 * it to 10, so later resends count down from 10.
	 */
	private int sendmessageSecond = 60;
	/**
	 * The whole input must be 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more digits.
	 * "13812345678" matches; "12812345678" and "1381234567" do not.
	 */
	String telRegex = "[1][34578]\\d{9}";

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;

			Log.e("event", "event=" + event);
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功

					Toast.makeText(getApplicationContext(), "提交验证码成功", Toast.LENGTH_SHORT)
							.show();
					// The number is read from the field when the code is confirmed, so it is
					// whatever the field holds at that moment.
					String mobilePhone = newphone.getText().toString();
					doChangePhone(mobilePhone);
				} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {// 验证码已发送
					Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT).show();
				}
			} else {
				((Throwable) data).printStackTrace();
				// Looks up the SMSSDK network-error string by name; a value of 0 or less means it
				// was not found, and only the generic message is shown.
				int resId = cn.smssdk.framework.utils.R.getStringRes(ActivityMyPhoneChanged.this,
						"smssdk_network_error");
				Toast.makeText(ActivityMyPhoneChanged.this, "验证码错误", Toast.LENGTH_SHORT).show();
				if (resId > 0) {
					Toast.makeText(ActivityMyPhoneChanged.this, resId, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info_change_phone);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		// A user who is not logged in gets the bind-phone title, otherwise the change-phone title;
		// the layout is the same in both cases.
		if (!SystemSetting.loginStatus) {
			tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null,
					"绑定手机", 0, null);
		} else {
			tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null,
					"更换手机", 0, null);
		}

		tbTitle.setTitleBarListener(this);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),
				13), SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				ActivityMyPhoneChanged.this.finish();
			}

			@Override
			public void onRightButtonClick() {
			}
		});

		password = (CustomeEditer) findViewById(R.id.password);
		newphone = (CustomeEditer) findViewById(R.id.newphone);
		sms = (CustomeEditer) findViewById(R.id.sms);
		getsms = (Button) findViewById(R.id.getsms);
		
		// The SDK is initialised before the event handler is registered and before any code
		// request; the handler registered here is removed in onDestroy.
		SMSSDK.initSDK(this, SystemSetting.SMSAPPKEY, SystemSetting.SMSAPPSECRET);
		//注册短信验证监听器
		EventHandler eh = new EventHandler() {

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
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getsms: {
			String mobilePhone = newphone.getText().toString();
			// The user's current number is rejected before the format check, so an unchanged
			// number never starts the countdown.
			if(mobilePhone.equals(SystemSetting.CURRENT_USER.getUserPhone())){
				Toast.makeText(this, "不能更换为相同的手机号", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!TextUtils.isEmpty(mobilePhone) && mobilePhone.matches(telRegex)) {
				this.sendSMSRequest(mobilePhone, 0);
			} else {
				Toast.makeText(this, "请选输入正确地手机号码", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.nextstep: {
			// Step 0 only verifies the password; the SMS code is read only after checkpassword has
			// moved step to 1.
			if (step == 0) {
				String inpassword = password.getText().toString();
				if (TextUtils.isEmpty(inpassword)) {
					Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
					break;
				}
				checkpassword(inpassword);
			} else {
				String smscode = sms.getText().toString();
				String mobilePhone = newphone.getText().toString();
				if (TextUtils.isEmpty(smscode)) {
					Toast.makeText(this, "短信不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				//通过SMSSDK进行短信验证
				cn.smssdk.SMSSDK.submitVerificationCode("86", mobilePhone,smscode);
			}
			break;
		}

		}
	}

	// 校验密码
	private void checkpassword(String checkpassword) {
		// Only the MD5 digest of the password is sent, together with the current phone and the
		// device id, in a type 2007 request.
		String newpassword = Decode.md5(checkpassword);
		String[] params = new String[2];
		params[0] = "comapi";
		params[1] = "{'t':2007,'c':[{'mobile':'"
				+ SystemSetting.CURRENT_USER.getUserPhone()
				+ "', 'passwd':'"
				+ newpassword
				+ "', 'devid':'" + SystemSetting.IMID + "'}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable throwable) {
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Status 0 means the password matched: step moves to 1 and the password field
					// gives way to the step_two section, so the next click submits the SMS code.
					// Any other status keeps step at 0.
					if (jsonObj.getInt("status") == 0) {
						step = 1;
						password.setVisibility(View.GONE);
						findViewById(R.id.step_two).setVisibility(
								View.VISIBLE);
					} else {
						Toast.makeText(ActivityMyPhoneChanged.this,
								"密码验证失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void sendSMSRequest(String tel, int type) {
		// The first tick runs after one second, and the button stays unclickable until the
		// countdown reaches 0.
		this.handler.postDelayed(runnable, 1000);
		getsms.setClickable(false);
		// Country code 86 is fixed, the same code used when the entered code is submitted.
		cn.smssdk.SMSSDK.getVerificationCode("86", tel);

	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// The counter is decremented before it is shown, so starting from 60 the first label
			// is "59s". When it reaches 0, the resend text replaces the label in the same run.
			sendmessageSecond--;
			getsms.setText(sendmessageSecond + "s");
			if (sendmessageSecond > 0) {
				handler.postDelayed(this, 1000);
			} else {
				getsms.setText("点击重发");
				sendmessageSecond = 10;
				getsms.setClickable(true);
			}
		}
	};

	@Override
	public void onLeftButtonClick() {
		this.finish();
	}

	@Override
	public void onRightButtonClick() {
	}

	//销毁短信验证回调接口
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterAllEventHandler();
		// Removes the pending countdown runnable and any queued SMSSDK messages, so none of them
		// touches the views after the Activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}
	@SuppressLint("SimpleDateFormat")
	private void doChangePhone(String phone){
		// 提交新手机号
		String[] params;
		String send;
		params = new String[2];
		params[0] = "comapi";
		// A type 2004 request that carries only the userid and the new mobile number; every other
		// profile field is sent as an empty string.
		send = "{'t':2004,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'mobile':'" + phone + "', 'username':'', "
				+ "'avatar':'','passwd':'', 'imei':'', 'accountid':'', 'ummobile':'', "
				+ "'thirdkey':'', 'sex':'', 'interest':'', 'occupation':'', 'birthday':''"
				+ "}]}";
		params[1] = send;
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable throwable) {
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject jsonObj = new JSONObject(result);
                    // Status 0 stores the number from the field in the cached user and returns
                    // RESULT_OK to the caller. Status 4001 means the number is already registered.
                    // Any other status shows nothing.
                    if(jsonObj.getInt("status") == 0){
                    	Toast.makeText(getApplicationContext(), "重新绑定手机成功",
                    			Toast.LENGTH_SHORT).show();
                    	String newMobile = newphone.getText().toString();
                    	SystemSetting.CURRENT_USER.setUserPhone(newMobile);
                    	ActivityMyPhoneChanged.this.setResult(Activity.RESULT_OK);
                    	finish();
                    }
                    else if(jsonObj.getInt("status") == 4001)
                    	showAlert("绑定失败", "新绑定的手机号已经被注册");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void showAlert(String title, String msg)
	{
        View view = ActivityMyPhoneChanged.this.getLayoutInflater().inflate(R.layout.custom_regiter_alert, null);
        TextView alert_title = (TextView) view.findViewById(R.id.alert_title);
		TextView alert_info = (TextView) view.findViewById(R.id.alert_info);
		alert_title.setText(title);
		alert_info.setText(msg);
        Button btnOk = (Button) view.findViewById(R.id.button_ok);
        // The dialog is 260 by 140 dp, converted to pixels for the device.
        final ShareDialog builder = new ShareDialog(ActivityMyPhoneChanged.this,SystemInfo.dip2px(getApplicationContext(), 260),SystemInfo.dip2px(getApplicationContext(), 140),view,R.style.dialog); 
               
        // Runs from a server response, so the dialog is shown only while the Activity is not
        // finishing; the OK listener is attached only in that case.
        if(!ActivityMyPhoneChanged.this.isFinishing()){
    	builder.show();
        
        
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        }
	}
}
