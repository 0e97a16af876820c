package com.dorranix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.HttpImageCache;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CircleImageView;

/**
 * Settings, opened from FragmentOwnInfo's title bar while logged in: avatar and name, change
 * phone, change password, add the inviter later, the lock-screen switch and log out.
 */
public class ActivitySettingHome extends Activity implements
		TitleBar.TitleBarListener, View.OnClickListener {

	TitleBar tbTitle;
	private TextView tv_head;
	private CircleImageView civ_head;
	private TextView myinfo_phone;
	private TextView myinfo_tv_inviter;
	private View view_myinfo_inviter;
	private ToggleButton bt_lock_screen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
	}

	private void initView() {
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "设置", 0,
				null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(
				getApplicationContext(), 13), SystemInfo.dip2px(
				getApplicationContext(), 22));
		tbTitle.setTitleBarListener(this);

		tv_head = (TextView) findViewById(R.id.tv_head);
		civ_head = (CircleImageView) findViewById(R.id.civ_head);
		myinfo_phone = (TextView) findViewById(R.id.myinfo_phone);
		myinfo_tv_inviter = (TextView) findViewById(R.id.myinfo_tv_inviter);
		view_myinfo_inviter = findViewById(R.id.view_myinfo_inviter);
		bt_lock_screen = (ToggleButton) findViewById(R.id.bt_lock_screen);

		// BaiLockService shows no lock screen while "lockunable" is "1"
		String lockunable = (new ConfigDAO(this)).getValue("lockunable");
		bt_lock_screen.setChecked(!lockunable.equals("1"));
		bt_lock_screen
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						(new ConfigDAO(ActivitySettingHome.this)).saveValue(
								"lockunable", isChecked ? "0" : "1");
					}
				});
	}

	/**
	 * Shown again on every return, so a phone or inviter changed in the screens opened from here
	 * appears at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		tv_head.setText(SystemSetting.CURRENT_USER.getUserName());
		myinfo_phone.setText(SystemSetting.CURRENT_USER.getUserPhone());
		if (!SystemSetting.CURRENT_USER.getUserLogo().equals("")) {
			HttpImageCache image = new HttpImageCache(this,
					SystemSetting.SERVICE_ALIYUN_IMAGE_URL
							+ SystemSetting.CURRENT_USER.getUserLogo());
			image.into(civ_head);
		}
		// The inviter can be added once: with one set, the row only shows it
		if (SystemSetting.CURRENT_USER.getUserUmmobile().equals("")) {
			myinfo_tv_inviter.setText("");
			view_myinfo_inviter.setVisibility(View.VISIBLE);
		} else {
			myinfo_tv_inviter.setText(SystemSetting.CURRENT_USER
					.getUserUmmobile());
			view_myinfo_inviter.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myinfo_phone_layout:
			startActivity(new Intent(this, ActivityMyPhoneChanged.class));
			break;
		case R.id.myinfo_password_layout:
			startActivity(new Intent(this, ActivityMyInfoChanged.class));
			break;
		case R.id.myinfo_inviter:
			if (SystemSetting.CURRENT_USER.getUserUmmobile().equals("")) {
				startActivity(new Intent(this, ActivityInventPhone.class));
			}
			break;
		case R.id.myinfo_lock_screen:
			bt_lock_screen.toggle();
			break;
		case R.id.myinfo_unlogin:
			logout(this);
			// FragmentOwnInfo rebuilds its view for the logged-out user
			Intent acintent = new Intent();
			acintent.putExtra("ACTION", "LOGIN_STATUS_CHANGE");
			setResult(RESULT_OK, acintent);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 退出登录: undoes what ActivityLogin/ActivityRegister save on login. The device user the
	 * splash registered (IMID) becomes the current user again, as before the login.
	 */
	public static void logout(Context context) {
		SystemSetting.loginStatus = false;
		SystemSetting.USERID = SystemSetting.IMID;
		UserDAO userDao = new UserDAO(context);
		SystemSetting.CURRENT_USER = userDao.getUserInfo(SystemSetting.USERID);
		ConfigDAO config = new ConfigDAO(context);
		config.saveValue("loginstatus", "false");
		config.saveValue("user_id", SystemSetting.USERID);
		// BaiLockService hands the id on to AdUpdateService
		Intent intent = new Intent("ACTION_UPDATE_INFO");
		intent.putExtra("userid", SystemSetting.USERID);
		context.sendBroadcast(intent);
	}

	@Override
	public void onLeftButtonClick() {
		finish();
	}

	@Override
	public void onRightButtonClick() {

	}
}
