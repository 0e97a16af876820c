/*
 * Shows a web page whose address arrives in the url extra, and offers a button that opens
 * ActivityBenefitIncome for a result. Pressing the button sets this activity's own result to OK
 * and records the pending action in current_do. When the child returns OK while that action is
 * recorded, this activity finishes too, so the OK result goes back to its caller. current_do is
 * saved and restored, so the OK result is set again after the activity is recreated.
 */
package com.dorranix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;

public class ActivityPublicBenefit  extends Activity implements TitleBar.TitleBarListener, View.OnClickListener{
	TitleBar tbTitle;
	private String url;
	private Button income_public;
	/**
	 * Holds the last action started from this screen; MSG_WITHDRAW_INCOME is the only value ever
	 * assigned, and the default 0 means no action is pending.
	 */
	private int current_do;
	public static final int MSG_WITHDRAW_INCOME = 6;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_benefit);
		url = getIntent().getStringExtra("url");
		if (savedInstanceState != null) {
			current_do = savedInstanceState.getInt("current_do");
			// Sets the OK result again on recreation when the withdraw action was pending,
			// matching what onClick set before the activity was destroyed.
			if (current_do == MSG_WITHDRAW_INCOME)
				setResult(RESULT_OK);
		}
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_do", current_do);
	}
	
	private void initView(){
		income_public = (Button) findViewById(R.id.income_public);
		income_public.setOnClickListener(this);
		WebView  wv_benefit = (WebView)findViewById(R.id.wv_benefit);
		wv_benefit.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
		wv_benefit.loadUrl(url);
		
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null,
				"7块糖公益", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13),
				SystemInfo.dip2px(getApplicationContext(), 22));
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

	@Override
	public void onLeftButtonClick() {
		
	}

	@Override
	public void onRightButtonClick() {
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.income_public:
			setResult(RESULT_OK);
			current_do = MSG_WITHDRAW_INCOME;
			// Request code 11 is never checked on return; onActivityResult decides what to do from
			// current_do instead.
			StartNewActiviy(ActivityBenefitIncome.class,11);
			break;
		}
	}
	
	private void StartNewActiviy(Class<?> newclass, int returntype){
		Intent intent = new Intent();
  		intent.setComponent(new ComponentName(
  				ActivityPublicBenefit.this, newclass));
  		startActivityForResult(intent, returntype);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
			switch (current_do) {
			case MSG_WITHDRAW_INCOME:
				this.finish();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
