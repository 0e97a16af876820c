/*
 * Changes the signed-in user's password in two chained server requests. A tap on the change button
 * validates the inputs, hashes the old and new passwords with Decode.md5, and sends the old hash
 * to be verified. The shared current_do field tells doCheck's response handler which stage a reply
 * belongs to. Once the check succeeds, the handler switches to the update stage and sends the new
 * hash. A successful update returns RESULT_OK with an ACTION extra and closes the screen.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomeEditer;
import com.dorranix.widget.ShareDialog;

import org.json.JSONObject;

public class ActivityMyInfoChanged extends Activity implements TitleBar.TitleBarListener,View.OnClickListener
{
	private CustomeEditer oldpasswordView;
	private CustomeEditer newpasswordView;
	private CustomeEditer newpasswordrView;
	private CustomeEditer alipayView;
	private Button userinfo_change_button;
	private LinearLayout passwordLayout;
	private LinearLayout alipayLayout;
	TitleBar tbTitle;
	/**
	 * Accepts only ASCII letters and digits, one or more.
	 */
	String passRegex = "^[a-z0-9A-Z]+$";
	public static final int   DO_CHECK_PASS = 0;
	public static final int   DO_UPDATE_PASS= 1;
	/**
	 * Stage of the request in flight: DO_CHECK_PASS while the old password is being verified,
	 * DO_UPDATE_PASS while the new one is being saved.
	 */
	private int current_do;
	String newpassword_md;
	String oldpassword_md;
	String alipay = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_my_info_changed);
	    initView();
	    tbTitle = (TitleBar)this.findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "更改密码", 0, null);
		tbTitle.setTitleBarListener(this);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),13),SystemInfo.dip2px(getApplicationContext(),22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener(){

		@Override
		public void onLeftButtonClick() 
		{
			finish();
		}
	
		@Override
		public void onRightButtonClick() 
		{
		
		}
	
		});
	}

	private void initView() {

		oldpasswordView = (CustomeEditer) findViewById(R.id.userinfo_change_password);
		newpasswordView = (CustomeEditer) findViewById(R.id.userinfo_change_newppassword);
		passwordLayout = (LinearLayout) findViewById(R.id.userinfo_change_password_layout);
		
		userinfo_change_button = (Button) findViewById(R.id.userinfo_change_button);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.userinfo_change_button:
			// Every tap restarts at the verification stage, whatever state an earlier attempt left
			// behind.
			current_do = 0;
			String password = oldpasswordView.getText().toString();
			String newpassword = newpasswordView.getText().toString();
			// Checks run in this order, and only the first failing one is reported: current
			// password empty, new password empty, length under 6 or over 16, then characters
			// outside the regex.
			if(password.equals("")) {
				showAlert("您还没输现在的密码", "请输入密码");
			}else if(newpassword.equals("")) {
				showAlert("您还没输新的密码", "请输入密码");
			}
			else if(newpassword.length() < 6)
			{
				showAlert("密码错误", "密码最少6位");
			}
			else if(newpassword.length() > 16)
			{
				showAlert("密码错误", "密码最多16位");
			}
			else if(!newpassword.matches(passRegex)) 
			{
				showAlert("密码错误","密码中又非法的字符");			
				newpasswordView.setText("");
			}
			
			else {
				// Only hashes leave the device; the new hash is kept in a field because it is sent
				// from the response handler after verification.
				newpassword_md = Decode.md5(newpassword);
				oldpassword_md = Decode.md5(password);
				
				String[] params = new String[2];
				params[0] = "comapi";
				params[1] = "{'t':2007,'c':[{'mobile':'"+SystemSetting.CURRENT_USER.getUserPhone()+"', 'passwd':'"+oldpassword_md+"', 'devid':'"+SystemSetting.IMID+"'}]}";
				doCheck(params);
			}
			break;

		default:
			break;
		}
	}

	private void checkpassword()
	{
		Toast.makeText(this, "设置密码成功", Toast.LENGTH_LONG).show();
		Intent intent = new Intent();
		intent.putExtra("ACTION", "LOGIN_STATUS_CHANGE");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onLeftButtonClick() 
	{
		finish();
	}

	@Override
	public void onRightButtonClick() 
	{
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("SimpleDateFormat") 
	private void doCheck(String[] params)
	{
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler(){

			public void onFailure(int code, Throwable error) 
			{
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) 
			{
				try
				{
					JSONObject jsonObj = new JSONObject(result);
					// The same handler serves both requests, so the stage field decides whether a
					// status of 0 means the old password was accepted or the new one was saved.
					if(current_do == DO_CHECK_PASS)
					{
						if(jsonObj.getInt("status") == 0)
						{
							String[] params = new String[2];
							params[0] = "comapi";
							params[1] = "{'t':2004,'c':[{'userid':'"+SystemSetting.USERID+"', 'mobile':'', 'username':'', 'avatar':'','passwd':'"+newpassword_md+"', 'imei':'', 'accountid':'', 'ummobile':'', 'thirdkey':'', 'sex':'', 'interest':'', 'occupation':'', 'birthday':''}]}";
							// The stage is switched before the second request is sent, so that
							// request's reply is read as the update result.
							current_do = DO_UPDATE_PASS;
							doCheck(params);
						}
						else
						{
							Toast.makeText(ActivityMyInfoChanged.this, "密码验证失败", Toast.LENGTH_LONG).show();
						}
					}
					else if(current_do == DO_UPDATE_PASS && jsonObj.getInt("status") == 0)
					{
						Toast.makeText(getApplicationContext(), "修改密码成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra("ACTION", "LOGIN_STATUS_CHANGE");
						setResult(RESULT_OK, intent);
						finish();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * Shows a 260x140 dp dialog with the given title and message; its OK button closes it.
	 */
	private void showAlert(String title, String msg)
	{
		View view = getLayoutInflater().inflate(R.layout.custom_regiter_alert, null);
		TextView alert_title = (TextView) view.findViewById(R.id.alert_title);
		TextView alert_info = (TextView) view.findViewById(R.id.alert_info);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnOk = (Button) view.findViewById(R.id.button_ok);
		final ShareDialog builder = new ShareDialog(this, SystemInfo.dip2px(getApplicationContext(),260), SystemInfo.dip2px(getApplicationContext(),140), view, R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) 
			{
				builder.dismiss();
			}
		});
	}
}
