/*
 * Confirmation screen for a withdrawal request. The notarize button closes it with RESULT_OK and
 * an ACTION_INCOME_CHANGE extra, while the title bar's left button closes it without a result. The
 * title bar is given an anonymous listener, so the title bar does not call the activity's own
 * empty TitleBarListener methods.
 */
package com.dorranix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;

public class ActivityWithdrawApplyForSuccess extends Activity implements TitleBar.TitleBarListener, View.OnClickListener {

	TitleBar tbTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_apply_fro);
		initView();
	}
	public final static int MSG_BENEFIT = 7;
	private int current_do;
	private Button notarize;
	private void initView(){
		notarize = (Button)findViewById(R.id.notarize);
		notarize.setOnClickListener(this);
		
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "提现", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13.0f),
				SystemInfo.dip2px(getApplicationContext(), 22f));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

			@Override
			public void onRightButtonClick() {

			}

			@Override
			public void onLeftButtonClick() {

				// Finishing here without setResult gives the caller the default RESULT_CANCELED.
				ActivityWithdrawApplyForSuccess.this.finish();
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
		case R.id.notarize:
			// setResult must come before finish for the caller to receive RESULT_OK and the ACTION
			// extra.
			Intent mIntent = new Intent();
			mIntent.putExtra("ACTION", "ACTION_INCOME_CHANGE");
			setResult(RESULT_OK, mIntent);
			finish();
			
			break;
		default:
			break;
		
		
	}
	}
	private void StartNewActiviy(Class<?> newclass, int returntype) {

		Intent mAllIntent = new Intent();
		mAllIntent.setComponent(new ComponentName(ActivityWithdrawApplyForSuccess.this, newclass));
		startActivityForResult(mAllIntent, returntype);

	}
}
