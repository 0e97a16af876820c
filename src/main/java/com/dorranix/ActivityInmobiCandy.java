/*
 * Runs the same impression, broadcast and open flow as ActivityInmobi, but the advert comes from
 * getInmobiAdvert and the namespace, contextCode and landing URL come from ConfigDAO entries
 * instead of from the advert. The advert must still have a non-null task specification, though its
 * content is not read here. When the namespace is non-empty and the URL contains "http", the
 * layout is shown with the namespace and contextCode in two text views. Every other outcome
 * finishes the activity without setting a layout.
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
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.inmobi.NativeAdQueue;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.Advert;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.EmobeAdvert;

import org.json.JSONObject;

public class ActivityInmobiCandy extends Activity implements View.OnClickListener {

	/**
	 * Code the EmobeAdvert widget posts to mHandler; only this value leads to openUrl.
	 */
	public static final int MSG_INMOBI=0;
	TitleBar tbTitle;
	String namespace,contextCode;
	/**
	 * Read from configuration, so blanking the advert's web URL in initView does not change the
	 * link opened.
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
		
		AdvertDAO aDao  =  new AdvertDAO(this);
		// No intent key is read; the advert is whichever one this DAO query returns.
		mAdvert = aDao.getInmobiAdvert();
		
		if(mAdvert != null)
		{
			// Only checked for null; the pipe-separated content is not parsed in this class.
			if(mAdvert.getAdvert_candy_task_specification() == null)
			{
				finish();		
				return;
			}
			
			ConfigDAO config = new ConfigDAO(this);
			
			namespace = config.getValue("inmobi_namespace");
			contextCode = config.getValue("inmobi_contextCode");
			inmobi_landingURL = config.getValue("inmobi_landingURL");
			
			Toast.makeText(getApplicationContext(), namespace, Toast.LENGTH_LONG).show();
				
			Log.i("namespace", namespace);
			// With an empty namespace there is no offer to show, so the screen closes.
			if(!namespace.equals(""))	
			{
				// Same test as in ActivityInmobi: "http" anywhere in the string is enough.
				if(inmobi_landingURL.equals("") || inmobi_landingURL.indexOf("http") == -1)
				{
					finish();
					return;
				}
				
				setContentView(R.layout.activity_advert_inmobi_detail);
				// The two views show the configuration values unchanged.
				TextView nametv = (TextView)this.findViewById(R.id.namespace);
				nametv.setText(namespace);
				TextView contet = (TextView)this.findViewById(R.id.contet);
				contet.setText(contextCode);				
				initView();
			}			
			else
			{
				finish();
			}
		}
		else
		{
			finish();
		}
		
		
		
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
		
		NativeAdQueue.sharedQueue().initialize(getApplicationContext());
		// The namespace is already known to be non-empty here, so an empty contextCode alone
		// suppresses the impression.
		if( ! namespace.equals("") && !contextCode.equals(""))
			NativeAdQueue.recordImpression(namespace, contextCode, null);
		
		Intent intent  = new Intent("ACTION_INMOBI_TIME");
		sendBroadcast(intent);
		
		// The advert is saved with an empty web URL even though this screen opens the configured
		// landing URL.
		mAdvert.setAdvert_weburl("");
		AdvertDAO aDAO  =  new AdvertDAO(this);
		aDAO.updateAdvert(mAdvert);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {	
			case R.id.advert_open:	
				// The click is recorded before openUrl, because openUrl ends the activity.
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
		// Income uses the advert's download income and id, not the configuration values.
		addIncome(mAdvert);
		
		finish();
		
	}
	
	private void addIncome(Advert current_advert) {
		AsyncSocketClient client = new AsyncSocketClient();
		
		// Same 3011 message as in ActivityInmobi, built by string concatenation with single
		// quotes.
		String message = "{'t':3011,'c':[{'userid':'"+SystemSetting.USERID+"', 'type':10, 'income':"+current_advert.getAdvert_download_income()+
			", 'keyword':'" +current_advert.getAdvert_id()+"', 'devid':'"+SystemSetting.IMID+"', 'infrom':2}]}";
		client.execute("comapi", message);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String responseString) {
				try {
					JSONObject json = new JSONObject(responseString);
					// Only status 0 and "succeed" set haschanged; failures are printed and
					// otherwise ignored.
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
				// Application context, so the toast can still be shown after finish.
				Toast.makeText(ActivityInmobiCandy.this.getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
