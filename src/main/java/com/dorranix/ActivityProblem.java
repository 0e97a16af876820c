/*
 * Displays the web page whose address arrives in the "url" intent extra, under a title bar
 * labelled 常见问题 whose left button closes the Activity.
 */
package com.dorranix;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;

public class ActivityProblem extends Activity {
	private String url;
	TitleBar tbTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);

		url = getIntent().getStringExtra("url");
		// initView has to run after url is read, because it loads the page immediately.
		initView();
	}

	public void initView() {
		WebView wv_problem = (WebView) findViewById(R.id.wv_problem);
		// The text size is set to the smallest setting before the page is loaded.
		wv_problem.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
		wv_problem.loadUrl(url);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "常见问题", 0,
				null);
		tbTitle.setLeftButtonLayout(
				SystemInfo.dip2px(getApplicationContext(), 13),
				SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				ActivityProblem.this.finish();
			}

			@Override
			public void onRightButtonClick() {
			}
		});

	}
}
