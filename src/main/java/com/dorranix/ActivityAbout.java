/*
 * Shows an about screen: a label with the installed app's version name, a title bar whose left
 * button closes the screen, and two clickable items. One item opens the feedback activity; the
 * other shows a thank-you dialog that a handler dismisses two seconds later. The dialog and its
 * pending runnable are fields, so onDestroy can cancel and close them.
 */
package com.dorranix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.widget.ShareDialog;

public class ActivityAbout extends Activity implements View.OnClickListener,
		TitleBar.TitleBarListener {
	TextView versionView;
	TitleBar tbTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initView();
	}

	private void initView() {
		String qikuaita_version = "7块糖：";
		versionView = (TextView) findViewById(R.id.about_version);
		versionView.setText(qikuaita_version + getVersion());
		findViewById(R.id.about_tc).setOnClickListener(this);
		findViewById(R.id.about_dz).setOnClickListener(this);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "关于我们",
				0, null);
		// Sizes of 13 and 22 dp are converted to pixels for the current screen density before they
		// are applied.
		tbTitle.setLeftButtonLayout(
				SystemInfo.dip2px(this.getApplicationContext(), 13),
				SystemInfo.dip2px(this.getApplicationContext(), 22));
		// Clicks on the title bar go to this anonymous listener, and its left button ends the
		// activity.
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

	/**
	 * Looks up this app's own package. If the lookup throws NameNotFoundException, the empty
	 * initial value is returned and the label shows only its prefix.
	 */
	private String getVersion() {
		PackageManager pm = this.getPackageManager();
		String mVersion = "";
		try {
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			mVersion= pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return mVersion;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_tc:
			Intent intentfeed = new Intent();
			intentfeed.setComponent(new ComponentName(this,
					ActivityFeedback.class));
			startActivity(intentfeed);
			break;

		case R.id.about_dz:
			showQuestDialog();

			break;
		}
	}

	ShareDialog dialog;

	private void showQuestDialog() {
		View view = getLayoutInflater()
				.inflate(R.layout.custom_dialog_tipinfo, null);
		TextView tvInfo = (TextView) view.findViewById(R.id.quest_tipInfo);
		tvInfo.setText("感谢您对7块糖的肯定，我们会更努力的");
		dialog = new ShareDialog(this,
				SystemInfo.dip2px(this.getApplicationContext(), 260),
				SystemInfo.dip2px(this.getApplicationContext(), 140), view,
				R.style.dialog);
		dialog.show();
		// After 2000 ms the runnable dismisses whichever dialog the field holds at that moment.
		doNextHandler.postDelayed(doNextRunnable, 2000);
	}

	Handler doNextHandler = new Handler();
	// Closes the thank-you dialog after the delay
	Runnable doNextRunnable = new Runnable() {

		@Override
		public void run() {
			dialog.dismiss();
		}
	};

	@Override
	protected void onDestroy() {
		// Cancelling the pending runnable stops it from firing after the activity is gone.
		// Dismissing an open dialog keeps it from outliving the activity's window.
		doNextHandler.removeCallbacks(doNextRunnable);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onLeftButtonClick() {
		finish();
	}

	@Override
	public void onRightButtonClick() {

	}
}
