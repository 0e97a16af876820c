/*
 * Login screen that checks a phone number and password on the device, hashes the password with MD5
 * and sends it with the device id to the server through AsyncSocketClient. On a success reply it
 * fills the current user from the returned JSON and saves it through UserDAO. It saves the login
 * state through ConfigDAO, sets the global SystemSetting fields, broadcasts an update and finishes
 * with RESULT_OK. The change-password link passes the typed phone to ActivityLoginPhone. onClick
 * must fill the phone and password_md fields before doCheck runs, because the request and its
 * callback read them.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.AsyncSocketClient.HttpResponseHandler;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomeEditer;
import com.dorranix.widget.ShareDialog;

import org.json.JSONObject;

public class ActivityLogin extends Activity implements OnClickListener {

	private CustomeEditer passwordView;
	private CustomeEditer phoneView;

	public static int DO_LOGIN = 0;
	public static int DO_GETINFO = 1;
	/**
	 * current_do is not assigned in this class, so it keeps its default 0, which equals DO_LOGIN,
	 * and both login branches below can run.
	 */
	private int current_do;
	private TextView changeView;

	String alipay = "";

	String password_md;

	String phone = "";

	/**
	 * Accepts only ASCII letters and digits, one or more; length limits are checked separately in
	 * onClick.
	 */
	String passRegex = "^[a-z0-9A-Z]+$";
	/**
	 * String.matches tests the whole string, so this accepts exactly 11 digits: a 1, then 3, 4, 5,
	 * 7 or 8, then nine more digits. For example "13812345678" passes and "12812345678" fails.
	 */
	String telRegex = "[1][34578]\\d{9}";
	TitleBar tbTitle;
	private int logintype = 0;
	String current_phone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		// Defaults to -1 when the launching intent has no "logintype" extra; onActivityResult
		// treats that like any non-zero value.
		logintype = getIntent().getIntExtra("logintype", -1);
		phone = getIntent().getStringExtra("phone");
		// With no "phone" extra the field is left empty.
		if (phone != null){
			phoneView.setText(phone);
		}
	}

	private void initView() {

		phoneView = (CustomeEditer) findViewById(R.id.login_phone);
		passwordView = (CustomeEditer) findViewById(R.id.login_password);
		changeView = (TextView) findViewById(R.id.login_change_password);
		changeView.setOnClickListener(this);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "登录", 0,
				null);
		tbTitle.setLeftButtonLayout(
				SystemInfo.dip2px(getApplicationContext(), 13),
				SystemInfo.dip2px(getApplicationContext(), 22));
		// The left arrow closes the screen; the right button does nothing.
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				finish();
			}

			@Override
			public void onRightButtonClick() {
			}
		});
	}
	
	private void changedAlias(){
		// Reads the current text without validation, so whatever is typed is forwarded, even an
		// invalid number.
		phone = phoneView.getText().toString();
		Intent intent = new Intent();
		ComponentName comp = new ComponentName(this,
				ActivityLoginPhone.class);
		intent.setComponent(comp);
		intent.putExtra("phone", phone);
		startActivity(intent);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_login:
			phone = phoneView.getText().toString();
			// An invalid number shows an alert, clears the field and stops without sending
			// anything.
			if (TextUtils.isEmpty(phone) || !phone.matches(telRegex)) {
				showAlert("手机号错误", "您输入的是一个无效的手机号");
				phoneView.setText("");
				break;
			}
			String password = passwordView.getText().toString();
			// An empty password is ignored without any alert.
			if (password.equals("")) {
				break;
			}
			// Length is checked before the character set. For example "abc12" has valid characters
			// but only 5 of them, so it gets the minimum-length alert.
			if (password.length() < 6) {
				showAlert("密码错误", "密码最少6位");
				break;
			}
			if (password.length() > 16) {
				showAlert("密码错误", "密码最多16位");
				break;
			}

			if (!password.matches(passRegex)) {
				showAlert("密码错误", "密码中又非法的字符");
				passwordView.setText("");
				break;
			}

			// Only the MD5 digest is kept; doCheck reads it from password_md.
			password_md = Decode.md5(password);
			doCheck();
			break;
		case R.id.login_change_password:
			changedAlias();
		}

	}

	private void showAlert(String title, String msg) {
		LayoutInflater inflater = getLayoutInflater();
		final View view = inflater.inflate(R.layout.custom_regiter_alert, null);

		TextView alert_title = (TextView) view.findViewById(R.id.alert_title);
		TextView alert_info = (TextView) view.findViewById(R.id.alert_info);

		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnOk = (Button) view.findViewById(R.id.button_ok);
		// The dialog is 260 by 140 dp converted to pixels, and its OK button dismisses it.
		final ShareDialog builder = new ShareDialog(ActivityLogin.this,
				SystemInfo.dip2px(getApplicationContext(), 260),
				SystemInfo.dip2px(getApplicationContext(), 140), view,
				R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				builder.dismiss();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 向服务器提交登录请求，成功后保存用户信息
	 */
	@SuppressLint("SimpleDateFormat")
	private void doCheck() {
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = new String[] { "comapi", "" };

		// The body is built by joining phone, password hash and SystemSetting.IMID into a
		// JSON-like string with single quotes.
		params[1] = "{'t':2007,'c':[{'mobile':'" + phone + "', 'passwd':'"
				+ password_md + "', 'devid':'" + SystemSetting.IMID + "'}]}";
		client.execute(params);

		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable error) {
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onSuccess(int code, String result) {

				try {
					Log.i("result", result);

					JSONObject jsonObj = new JSONObject(result);
					if (current_do == DO_LOGIN) {
						// Status 0 means success; any other status reads "message" as a string and
						// shows it as the failure alert.
						if (jsonObj.getInt("status") == 0) {
							JSONObject message = jsonObj
									.getJSONObject("message");
							Log.v("message", message.toString());
							JSONObject user = message.getJSONObject("user");
							UserDAO userDao = new UserDAO(ActivityLogin.this);
							// Loads the local record for the returned userId, then overwrites its
							// fields with the server's values.
							SystemSetting.CURRENT_USER = userDao
									.getUserInfo(user.getString("userId"));

							SystemSetting.CURRENT_USER.setUserUmmobile(user
									.getString("umtelephone"));
							SystemSetting.CURRENT_USER.setUserPhone(user
									.getString("userMobile"));
							String userPayid = user.getString("userPayid");
							// Splits "account(alias)" so that "abc(xyz)" gives aliPay "abc" and
							// alias "xyz". The "(" must come after position 0. If ")" is missing,
							// substring throws and the catch below shows the failure toast.
							if (userPayid.indexOf("(") > 0) {
								String aplipay = userPayid.substring(0,
										userPayid.indexOf("("));
								String useralias = userPayid.substring(
										userPayid.indexOf("(") + 1,
										userPayid.indexOf(")"));
								SystemSetting.CURRENT_USER
										.setUserAliPay(aplipay);
								SystemSetting.CURRENT_USER.setUserAlias(useralias);
							}
							SystemSetting.CURRENT_USER.setUserBirth(user
									.getString("birthday"));
							// Occupation is parsed only when birthday is non-empty; a non-numeric
							// occupation throws NumberFormatException, which the catch below
							// handles.
							if(!user.getString("birthday").equals("")){
								SystemSetting.CURRENT_USER.setUserOccupation(Integer.parseInt(user.getString("occupation")));
							}
							
							SystemSetting.CURRENT_USER.setUserLogo(user
									.getString("userImages"));
							SystemSetting.CURRENT_USER.setUserName(user
									.getString("userName"));
							SystemSetting.CURRENT_USER
									.setUserDoExam(user.getString("doExam")
											.equals("1"));
							SystemSetting.CURRENT_USER
									.setUserIntroduce(user.getString("readRule")
											.equals("1"));

							// Step is 3 when level is non-empty. Otherwise it is 2 when doExam is
							// "1", 1 when readRule is "1", else 0. For example level "", doExam
							// "0", readRule "1" gives step 1.
							if (!user.getString("level").equals("")) {
								SystemSetting.CURRENT_USER.setUserUlevel(user
										.getString("level"));

								SystemSetting.CURRENT_USER.setUserStep(3);

							} else {
								if (user.getString("doExam").equals("1")) {
									SystemSetting.CURRENT_USER.setUserStep(2);
								} else {
									if (user.getString("readRule").equals("1")) {
										SystemSetting.CURRENT_USER.setUserStep(1);
									} else {
										SystemSetting.CURRENT_USER.setUserStep(0);
									}
								}
							}

							// The user is saved first, then the login flag and user id are set in
							// SystemSetting and written through ConfigDAO.
							userDao.saveUser(SystemSetting.CURRENT_USER);
							SystemSetting.loginStatus = true;
							SystemSetting.USERID = SystemSetting.CURRENT_USER
									.getUserId();
							ConfigDAO config = new ConfigDAO(ActivityLogin.this);
							config.saveValue("loginstatus", "true");
							config.saveValue("user_id", SystemSetting.USERID);
							SystemSetting.haschanged = true;
							// Broadcasts the user id so receivers can refresh, then returns
							// ACTION_INCOME_CHANGE to the caller and closes.
							Intent intent = new Intent("ACTION_UPDATE_INFO");
							intent.putExtra("userid", SystemSetting.USERID);
							sendBroadcast(intent);
							Intent acintent = new Intent();
							acintent.putExtra("ACTION", "ACTION_INCOME_CHANGE");
							setResult(RESULT_OK, acintent);
							finish();
						} else {
							String error = jsonObj.getString("message");
							showAlert("登录失败", error);
						}
					}

				} catch (Exception e) {
					// Any JSON or parsing error, including a missing key, ends here with a short
					// failure toast.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "登录失败",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For an OK result from an activity launched from here, logintype 0 opens ActivityMainNew.
		// Any other value saves the login flag again with the current SystemSetting.USERID and
		// returns LOGIN_STATUS_CHANGE.
		if (RESULT_OK == resultCode) {
			if (current_do == DO_LOGIN) {
				if (logintype == 0) {
					Intent intent = new Intent();
					ComponentName comp = new ComponentName(this,
							ActivityMainNew.class);
					intent.setComponent(comp);
					startActivity(intent);
					finish();
				} else {
					SystemSetting.loginStatus = true;
					SystemSetting.haschanged = true;
					ConfigDAO config = new ConfigDAO(this);
					config.saveValue("loginstatus", "true");
					config.saveValue("user_id", SystemSetting.USERID);
					Intent acintent = new Intent();
					acintent.putExtra("ACTION", "LOGIN_STATUS_CHANGE");
					setResult(RESULT_OK, acintent);
					finish();
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
