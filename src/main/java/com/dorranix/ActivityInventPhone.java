/*
 * Screen where the signed-in user enters the phone number of the person who invited them. A finish
 * click strips spaces from the input and checks it against telRegex and against the user's own
 * phone. checkIventPhone then queries the server with a type 2001 request, and only when the reply
 * shows a non-empty level does doChangeInventPhone send a type 2004 update. On success the number
 * is stored on SystemSetting.CURRENT_USER, saved through UserDAO, and the activity finishes with
 * RESULT_OK; every error goes through showAlert.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomeEditer;
import com.dorranix.widget.ShareDialog;

import org.json.JSONObject;

public class ActivityInventPhone extends Activity implements
		TitleBar.TitleBarListener, View.OnClickListener {

	/**
	 * Set on each finish click; checkIventPhone reads it both in its request and in its success
	 * callback.
	 */
	private String iventPhone;// 邀请人的电话
	private CustomeEditer et_invent_phone;
	private Button bt_finish;
	TitleBar tbTitle;
	private TextView tv_skip;
	private String mobilePhone;
	// 判断手机合法性的正则表达式
	String telRegex = "[1][34578]\\d{9}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invent_phone);
		initView();
	}

	private void initView() {

		et_invent_phone = (CustomeEditer) findViewById(R.id.et_invent_phone);
		bt_finish = (Button) findViewById(R.id.bt_finish);
		bt_finish.setOnClickListener(this);
		tv_skip = (TextView) findViewById(R.id.tv_skip);
		tv_skip.setOnClickListener(this);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		// 绑定返回按钮为箭头
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "邀请人", 0,
				null);
		// Sizes the left arrow button to 13 by 22 dp, converted to pixels for the current screen
		// density.
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(
				getApplicationContext(), 13), SystemInfo.dip2px(
				getApplicationContext(), 22));
		// The back arrow is handled here rather than by this activity's own TitleBarListener
		// methods; finishing without setResult returns RESULT_CANCELED to the caller.
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

			@Override
			public void onRightButtonClick() {

			}

			@Override
			public void onLeftButtonClick() {
				finish();
			}
		});
	}

	@Override
	public void onLeftButtonClick() {

	}

	@Override
	public void onRightButtonClick() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_finish:
			// Inner spaces are removed as well, so "138 0013 8000" becomes "13800138000", which
			// matches telRegex: a 1, then 3, then nine more digits.
			iventPhone = et_invent_phone.getText().toString().trim()
					.replace(" ", "");
			// 检测输入的电话的合法性
			if (iventPhone.equals("") || !iventPhone.matches(telRegex)) {
				showAlert("手机号错误", "您输入的是一个无效的手机号");
				et_invent_phone.setText("");
			} else {
				// Assumes CURRENT_USER is set; an inviter equal to the user's own phone is
				// rejected before any network call.
				if (iventPhone.equals(SystemSetting.CURRENT_USER.getUserPhone())) {
					showAlert("手机号错误","【邀请者】和【被邀请者】的手机号不能相同");
					et_invent_phone.setText("");
				} else {
					checkIventPhone();
				}
			}
			break;
		// Skipping closes the screen with no result, just like the back arrow.
		case R.id.tv_skip:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 请求网络，检测邀请人的手机号是否有效
	 */
	private void checkIventPhone() {
		String[] requestPar = { "comapi", "" };
		// The number goes into the request text by plain concatenation; only digits reach here,
		// because the regex check passed first.
		requestPar[1] = ("{'t':2001,'c':[{'userkey':'" + iventPhone + "'}]}"
				.toString());
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(requestPar);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONObject json = new JSONObject(response);
					// Submit only when status is 0 and the user's level is non-empty. A missing
					// key throws, and the catch shows a server data alert.
					if (json.getInt("status") == 0) {
						if (!json.getJSONObject("message").getJSONObject("user")
								.getString("level").equals("")) {
							doChangeInventPhone(iventPhone);
						} else {
							showAlert("邀请人错误", "该邀请人尚未加入糖果学院");
						}
					} else if (json.getInt("status") == 2001) {
						showAlert("手机号错误", " 该邀请人的手机号尚未注册");
						et_invent_phone.setText("");
					} else {
						showAlert("服务器错误", "服务器数据出错");
						et_invent_phone.setText("");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showAlert("服务器错误", "服务器数据出错");
				}
			}//end onSuccess

			@Override
			public void onFailure(int statusCode, Throwable error) {
				showAlert("服务器错误", "服务器连接超时或无应答");
			}
		});
	}

	/**
	 * 提交邀请人的手机号
	 */
	@SuppressLint("SimpleDateFormat")
	private void doChangeInventPhone(final String iventPhone) {
		String[] requestPar = { "comapi", "" };
		// Only userid and ummobile carry values; every other field is sent as an empty string.
		requestPar[1] = "{'t':2004,'c':[{'userid':'"
				+ SystemSetting.USERID
				+ "', 'mobile':'', 'username':'', 'avatar':'',"
				+ "'passwd':'', 'imei':'', 'accountid':'', "
				+ "'ummobile':'"
				+ iventPhone
				+ "', 'thirdkey':'', 'sex':'', 'interest':'', 'occupation':'', 'birthday':''}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(requestPar);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONObject json = new JSONObject(response);
					// A non-zero status shows nothing and leaves the screen open.
					if (json.getInt("status") == 0) {
						Toast.makeText(getApplicationContext(),
								"恭喜您，邀请人成功。", Toast.LENGTH_SHORT).show();
						// 保存邀请人到当前用户
						SystemSetting.CURRENT_USER
								.setUserUmmobile(iventPhone);
						// Persists the updated user so the inviter number is kept in local
						// storage, not only in memory.
						UserDAO userDao = new UserDAO(ActivityInventPhone.this);
						userDao.saveUser(SystemSetting.CURRENT_USER);
						// 通过intent返回该页面通知页面View变化
						Intent acintent = new Intent();
						// The caller receives RESULT_OK with ACTION set to LOGIN_STATUS_CHANGE.
						acintent.putExtra("ACTION", "LOGIN_STATUS_CHANGE");
						setResult(RESULT_OK, acintent);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showAlert("服务器错误", "服务器数据出错");
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				// Connection failure on submit only shows a toast, unlike the dialog used when
				// checking.
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Each call inflates a new layout and opens a new 260 by 140 dp dialog; its OK button
	 * dismisses only that dialog.
	 */
	private void showAlert(String title, String msg) {
		View view = getLayoutInflater().inflate(
				R.layout.custom_regiter_alert, null);
		TextView alert_title = (TextView) view.findViewById(R.id.alert_title);
		TextView alert_info = (TextView) view.findViewById(R.id.alert_info);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnOk = (Button) view.findViewById(R.id.button_ok);
		final ShareDialog builder = new ShareDialog(this,
				SystemInfo.dip2px(getApplicationContext(), 260), // 设置宽度
				SystemInfo.dip2px(getApplicationContext(), 140), // 设置高度
				view, R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}
}
