/*
 * Shows a fixed web page in a WebView under an old-style title bar whose left button, labelled 返回,
 * only finishes the activity; the right-side callbacks do nothing.
 */
package com.dorranix;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.dorranix.widget.TitleBarOld;

public class ActivityXieyi extends Activity implements TitleBarOld.IXTitleBarListener{

	TitleBarOld  title;
	WebView xieyiweb;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xieyi);
		title = (TitleBarOld)findViewById(R.id.layout_titlebar);
		title.showLeftButton("返回", R.drawable.title_return, 1);
		title.setXTitleBarListener(this);
		initView();
	}
	private void initView(){
		xieyiweb =(WebView)findViewById(R.id.xieyiweb);
		xieyiweb.loadUrl("http://www.sweetapp.example/xieyi.html");
	}
	@Override
	public void onRightViewClick() {
		
	}
	@Override
	public void onLeftButtonClick() {
		finish();
	}
	@Override
	public void onRightButtonClick() {
		
	}
}
