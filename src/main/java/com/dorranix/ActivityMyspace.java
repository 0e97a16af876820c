package com.dorranix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemSetting;

/**
 * Third tab of ActivityMain: the account (name, phone, Alipay), with entries to change the phone
 * and the password, and log out.
 */
public class ActivityMyspace extends Activity implements View.OnClickListener {

	TitleBar tbTitle;
	private TextView myinfo_username;
	private TextView myinfo_phone;
	private TextView myinfo_alipay;
	private TextView myinfo_alipay_id;
	private View myinfo_unlogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(0, null, "我的账户", 0, null);
		myinfo_username = (TextView) findViewById(R.id.myinfo_username);
		myinfo_phone = (TextView) findViewById(R.id.myinfo_phone);
		myinfo_alipay = (TextView) findViewById(R.id.myinfo_alipay);
		myinfo_alipay_id = (TextView) findViewById(R.id.myinfo_alipay_id);
		myinfo_unlogin = findViewById(R.id.myinfo_unlogin);
	}

	/**
	 * Shown again on every return, so a phone changed in ActivityMyPhoneChanged or a logout
	 * appears at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showInfo();
	}

	private void showInfo() {
		myinfo_username.setText(SystemSetting.CURRENT_USER.getUserName());
		myinfo_phone.setText(SystemSetting.CURRENT_USER.getUserPhone());
		if (SystemSetting.CURRENT_USER.getUserAliPay().equals("")) {
			myinfo_alipay.setText("");
			myinfo_alipay_id.setText("未绑定");
		} else {
			myinfo_alipay.setText(SystemSetting.CURRENT_USER.getUserAlias());
			myinfo_alipay_id.setText(SystemSetting.CURRENT_USER.getUserAliPay());
		}
		myinfo_unlogin.setVisibility(SystemSetting.loginStatus ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myinfo_phone_layout:
			startActivity(new Intent(this, ActivityMyPhoneChanged.class));
			break;
		case R.id.myinfo_password_layout:
			// The old password is checked against the logged-in user's phone
			if (SystemSetting.loginStatus) {
				startActivity(new Intent(this, ActivityMyInfoChanged.class));
			} else {
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.myinfo_unlogin:
			ActivitySettingHome.logout(this);
			showInfo();
			break;

		default:
			break;
		}
	}
}
