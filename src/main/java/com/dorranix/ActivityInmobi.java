/*
 * Shows one advert looked up by the "adkey" intent extra and closes at once unless its task
 * specification and web URL pass the checks in onCreate. When they pass, it records an impression
 * through NativeAdQueue, broadcasts "ACTION_INMOBI_TIME" and saves the advert back with its web
 * URL blanked. The URL is first copied into a field, so opening still works after the blanking.
 * Opening comes either from the EmobeAdvert widget posting MSG_INMOBI to mHandler or from onClick
 * on advert_open. Both paths launch a VIEW intent for the URL, report income to the server and
 * finish.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.inmobi.NativeAdQueue;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.Advert;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.EmobeAdvert;

import org.json.JSONObject;

public class ActivityInmobi extends Activity implements View.OnClickListener {

	/**
	 * The message code handed to the EmobeAdvert widget; handleMessage reacts to this value only.
	 */
	public static final int MSG_INMOBI=0;
	TitleBar tbTitle;
	String namespace,contextCode;
	
	
	/**
	 * Kept apart from the advert because initView blanks the advert's stored URL before the user
	 * can open it.
	 */
	String  inmobi_landingURL; 
	
	Advert mAdvert = null;
	EmobeAdvert mEmobi = null;
	
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.v("mHandler", msg.what+"");	
			switch(msg.what)
			{
				case MSG_INMOBI:					
					openUrl();
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String key = getIntent().getStringExtra("adkey");
		AdvertDAO aDao  =  new AdvertDAO(this);
		// Each failed check below calls finish and returns before setContentView, so no views are
		// looked up for a rejected advert.
		mAdvert = aDao.getAdvertById(key);	
		if(mAdvert == null){
			finish();
			return;
		} 
		if(mAdvert.getAdvert_candy_task_specification() == null)
		{
			finish();
			return;
		}		
		// task specification has the form "namespace|contextCode"
		namespace = mAdvert.getAdvert_candy_task_specification().split("\\|")[0] ;
		
		inmobi_landingURL =  mAdvert.getAdvert_weburl();
		
		if(inmobi_landingURL == null)
		{
			finish();
			return;
		}
		if(inmobi_landingURL.equals("") || inmobi_landingURL.indexOf("http") == -1)
		{
			finish();
			return;
		}
		
		
		Log.i("namespace", namespace);
		if(namespace.equals(""))
		{
			finish();
			return;
		}
			
		
		setContentView(R.layout.activity_advert_inmobi_detail);
		initView();
	}

	private void initView() {
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "神秘糖果盒", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13), SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {			
			@Override
			public void onRightButtonClick() {
				
			}
			
			@Override
			public void onLeftButtonClick() {
				finish();
							
			}
		});
		
		
		mEmobi = (EmobeAdvert) findViewById(R.id.advert_inmobi);		
		mEmobi.initAdvertBaseInfo(mAdvert);			
		mEmobi.setMainHandler(mHandler, MSG_INMOBI);		
		// The part after the pipe, or "" when there is none; Java's split drops trailing empties,
		// so "ns|" gives ["ns"] and an empty contextCode, which skips the impression below.
		String[] specParts = mAdvert.getAdvert_candy_task_specification().split("\\|");
		contextCode = specParts.length > 1 ? specParts[1] : "";	
		
		Log.i("namespace", namespace);
		Log.i("contextCode", contextCode);	
		
		// The shared queue is initialised with the application context before any record call.
		NativeAdQueue.sharedQueue().initialize(getApplicationContext());
		if( ! namespace.equals("") && !contextCode.equals(""))
			NativeAdQueue.recordImpression(namespace, contextCode, null);
		
		Intent intent  = new Intent("ACTION_INMOBI_TIME");
		sendBroadcast(intent);
		
		// The row is saved with an empty web URL; if it is loaded again with that value, the URL
		// check in onCreate closes the screen.
		mAdvert.setAdvert_weburl("");
		AdvertDAO aDAO  =  new AdvertDAO(this);
		aDAO.updateAdvert(mAdvert);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {	
			case R.id.advert_open:	
				// The click is recorded first because openUrl finishes the activity.
				NativeAdQueue.recordClick(namespace, contextCode, null);	
				openUrl();			
				break;			
			default:
				break;
		}
	}
	
	private void openUrl() {
		Uri uri = Uri.parse(inmobi_landingURL);			
		Intent intent= new Intent(Intent.ACTION_VIEW, uri);	
		
		startActivity(intent);	
		// Income is reported only after the VIEW intent has been started; the reply may arrive
		// after finish.
		addIncome(mAdvert);
		
		finish();
		
	}
	
	private void addIncome(Advert current_advert) {
		AsyncSocketClient client = new AsyncSocketClient();
		
		// Single-quoted JSON-like text built by concatenation: with USERID "u1", income 5 and id
		// "a9" the entry reads 'userid':'u1', 'type':10, 'income':5, 'keyword':'a9'.
		String message = "{'t':3011,'c':[{'userid':'"+SystemSetting.USERID+"', 'type':10, 'income':"+current_advert.getAdvert_download_income()+
			", 'keyword':'" +current_advert.getAdvert_id()+"', 'devid':'"+SystemSetting.IMID+"', 'infrom':2}]}";
		client.execute("comapi", message);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String responseString) {
				try {
					JSONObject json = new JSONObject(responseString);
					// Only status 0 with message "succeed" sets SystemSetting.haschanged; other
					// replies and parse errors leave it as it was, the error being printed.
					if (json.getInt("status") == 0) {
						String msg_ret = json.getString("message");
						Log.v("Message", msg_ret);
						if (msg_ret.equals("succeed")) {
							SystemSetting.haschanged =true;
						} 
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int arg0, Throwable arg1) {
				// Uses the application context, which stays valid after this activity has
				// finished.
				Toast.makeText(ActivityInmobi.this.getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
