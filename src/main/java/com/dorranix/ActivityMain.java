/*
 * Hosts a three-tab home screen whose tabs each embed a separate activity, with a custom bottom
 * bar whose clicks all go through showTab. showTab restyles the bar and records currentTabIndex,
 * which onResume and onNewIntent use to restore or switch the tab. onCreate also asks the server
 * whether the user has messages, runs an update check once per process when on Wi-Fi, and on API
 * 21+ opens the usage-access settings screen when no usage stats can be read; onResume checks this
 * again and warns. A broadcast receiver adds shared ids to a global list and saves it as one
 * comma-joined string, and the back key must be pressed twice within two seconds to exit.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.app.usage.UsageStats;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.ConfigDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ActivityMain extends TabActivity implements View.OnClickListener {
	public TabHost mTabHost;
	/**
	 * Index i pairs each title with mIcon[i] and with the activity chosen in init, so both arrays
	 * must keep the same order and length.
	 */
	String[] mTitle = { "糖列", "糖果学院", "糖主" };
	/**
	 * Unselected icons for the tab indicators built by getTabItemView; showTab resets the bottom
	 * bar to these same drawables.
	 */
	int[] mIcon = { R.drawable.icon_home_my_credit_n,
			R.drawable.icon_home_partener_n, R.drawable.icon_home_my_n };
	private ImageView incomeImageView;
	private TextView incomeTextView;
	private ImageView umbrellaImageView;
	private TextView umbrellaTextView;
	private ImageView myImageView;
	private TextView myTextView;
	private ImageView ivMsgRead;
	Context context;
	private static int LOGIN_REQUEST = 10;

	private String status;

	SharedPreferences mySharedPreferences;
	LayoutInflater minflater;

	/**
	 * Starts at 0, so the first back press always finds more than 2000 ms elapsed and only shows
	 * the toast.
	 */
	private long mkeyTime;// 两次点击判断的记录时间
	TabWidget mTabWidget;

	protected AlertDialog quitDialog;
	protected AlertDialog.Builder quitDialogBuild;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_main);
		// getTabItemView uses this inflater, so it must be set before init runs.
		minflater = (LayoutInflater) this.getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		mTabHost = getTabHost();
		// setup() has to run before init adds any tab.
		mTabHost.setup();
		init();

		// currentTabIndex is initialised to 0 before onCreate runs, so a fresh launch opens the
		// first tab.
		showTab(currentTabIndex);

		getMessageInfo();
		
		if(SystemInfo.isWifiConnected(this)){
			// updateshow is a static flag, so the update check runs at most once per process, even
			// when this activity is created again.
			if(!SystemSetting.updateshow){
				UmengUpdateAgent.update(this);
				SystemSetting.updateshow = true;
			}
			
		}
		if(Build.VERSION.SDK_INT >= 21){
			List<UsageStats> lists = SystemInfo.getUsageStatsList(this);
			// An empty list means usage access has not been granted to the app.
			if(lists.isEmpty()){
				if(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS != null){
					Intent mIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
					List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);     

					// The settings screen is started only if some activity handles the action;
					// usage_setting records that it was offered, and onResume reads that value.
					if (list.size() > 0) {
						SystemSetting.usage_setting = true;
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    startActivity(mIntent);
					}else{
						SystemSetting.usage_setting = false;
					}
				}else{
					SystemSetting.usage_enable = true;
				}
			}
			
		}
	}
	
	@Override  
	protected void onPause() {  
	    super.onPause();
		 Log.i("QIKETANG", "baseActivity pause");
	    MobclickAgent.onPause(this);  
	}    
	
	@Override
	protected void onStop() {
		super.onStop();
		 Log.i("QIKETANG", "baseActivity stop");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would keep returning the intent that first launched the
		// activity.
		setIntent(intent);
		// A new intent carrying an "ul" extra selects the first tab; any other new intent selects
		// the third.
		String withdraw = getIntent().getStringExtra("ul");
		if(withdraw != null){
			currentTabIndex = 0;
	    	showTab(0);
		}else{
			currentTabIndex = 2;
	    	showTab(2);
		}
			
	}

	@SuppressLint("InlinedApi")
	@Override  
	protected void onResume() {  
	    super.onResume();
	    Log.i("QIKETANG", "mainActivity Resume,reloadInfo");
		if(SystemInfo.isNetworkConnected(this)){
			if(SystemSetting.loginStatus)
				getUserInfoServer();
		}else{
			Toast.makeText(this, "当前网络不可用", Toast.LENGTH_LONG).show();
		}
			
		// Restores the tab saved by showTab or onNewIntent; the bottom-bar styling is left as
		// showTab last set it.
		mTabHost.setCurrentTab(currentTabIndex);
		
		MobclickAgent.onResume(this);
		
		if(Build.VERSION.SDK_INT >= 21){
			List<UsageStats> lists = SystemInfo.getUsageStatsList(this);
			// The list is still empty after returning from the settings screen: warn if that
			// screen was offered, otherwise clear usage_enable.
			if(lists.isEmpty()){
				if(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS != null){
					if(SystemSetting.usage_setting)
						Toast.makeText(getApplicationContext(), "您没有设置足够的权限，可能导致安装应用后无法获取收益", Toast.LENGTH_LONG).show();
					else
						SystemSetting.usage_enable = false;
				}else{
					SystemSetting.usage_enable = true;
				}
			}
		}
	} 

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mInfoChangedReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that exception is caught and logged here.
			try {
				unregisterReceiver(mInfoChangedReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each tab's tag is its title, and its content is an activity intent with
	 * FLAG_ACTIVITY_CLEAR_TOP. The receiver registered at the end is unregistered in onDestroy.
	 */
	public void init() {
		TabHost.TabSpec ts;
		for (int i = 0; i < mTitle.length; i++) {
			if (i == 0) {
				ts = mTabHost
						.newTabSpec(mTitle[i])
						.setIndicator(getTabItemView(i))
						.setContent(
								new Intent(this, ActivityCandyList.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} else if (i == 1) {
				ts = mTabHost
						.newTabSpec(mTitle[i])
						.setIndicator(getTabItemView(i))
						.setContent(
								new Intent(this, ActivityCandyCollege.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} else {
				ts = mTabHost
						.newTabSpec(mTitle[i])
						.setIndicator(getTabItemView(i))
						.setContent(
								new Intent(this, ActivityMyspace.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

			}
			mTabHost.addTab(ts);
		}
		mTabWidget = mTabHost.getTabWidget();

		// These bottom-bar views come from activity_main, not from the TabWidget indicators, and
		// showTab restyles only these views.
		incomeImageView = (ImageView) findViewById(R.id.radio_income_image);
		umbrellaImageView = (ImageView) findViewById(R.id.radio_umbrella_image);
		myImageView = (ImageView) findViewById(R.id.radio_my_image);
		incomeTextView = (TextView) findViewById(R.id.radio_income_text);
		umbrellaTextView = (TextView) findViewById(R.id.radio_umbrella_text);
		myTextView = (TextView) findViewById(R.id.radio_my_text);
		ivMsgRead = (ImageView) findViewById(R.id.ivMsgRead);

		// onClick maps radio_match to tab 0, radio_club to tab 1 and radio_my to tab 2.
		findViewById(R.id.radio_club).setOnClickListener(this);
		findViewById(R.id.radio_match).setOnClickListener(this);
		findViewById(R.id.radio_my).setOnClickListener(this);
		IntentFilter mUpdateFilter = new IntentFilter();
        mUpdateFilter.addAction(SHARE_INFO_CHANGED);
        
        registerReceiver(mInfoChangedReceiver, mUpdateFilter);
	}
	
	/**
	 * Ignores ids already in the global list. Otherwise it appends the id and rewrites the whole
	 * list to config with a trailing comma. Example: with list [a], receiving b saves "a,b,".
	 */
	private BroadcastReceiver mInfoChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		if(action.equals(SHARE_INFO_CHANGED)){
    			String ad_id = intent.getStringExtra("shareid");
    			if(SystemSetting.mShareList.contains(ad_id)){
    				return;
    			}else{
    				SystemSetting.mShareList.add(ad_id);
    				String sharestring = "";
    				for(String str : SystemSetting.mShareList){
    					sharestring += str + ",";
    				}
    				new ConfigDAO(getApplicationContext()).saveValue("mShareList", sharestring);
    			}
    		}
        }
    };
    /**
     * Senders must broadcast this exact action, or the receiver ignores the intent.
     */
    public static final String SHARE_INFO_CHANGED = "SHARE_INFO_CHANGED";

	public View getTabItemView(int i) {
		// Inflated with no parent because TabHost attaches it as the indicator.
		View view = minflater.inflate(R.layout.tabitem_layout, null);

		ImageView imageView = (ImageView) view
				.findViewById(R.id.baseView_tabItem_imgView);
		imageView.setImageResource(mIcon[i]);

		TextView textView = (TextView) view
				.findViewById(R.id.baseView_tabItem_textView);
		textView.setText(mTitle[i]);

		return view;
	}



	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) { // 主要在此处拦截返回键监听
		switch (event.getKeyCode()) {
		// -----------点击返回键
		case KeyEvent.KEYCODE_BACK:
			// Only the first ACTION_DOWN is acted on, yet every back event returns true, so the
			// default back handling never finishes the activity.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				// Example: a press at t and another at t+1500 ms exits; a second press at t+2500
				// ms shows the toast again and restarts the window.
				if ((System.currentTimeMillis() - this.mkeyTime) > 2000L) {
					this.mkeyTime = System.currentTimeMillis();
					Toast.makeText(ActivityMain.this, "再按一次退出程序",
							Toast.LENGTH_LONG).show();
				}else{
					// Ends the whole process rather than only finishing this activity.
					System.exit(0);
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_match:
			showTab(0);
			break;
		case R.id.radio_club:
			showTab(1);
			break;
		case R.id.radio_my:
			showTab(2);
			break;
		}
	}

	private int currentTabIndex = 0;

	/**
	 * Resets all three items to gray, then highlights the chosen one. An index outside 0 to 2
	 * leaves all three gray but is still passed to setCurrentTab and stored.
	 */
	private void showTab(int index) {
		incomeImageView.setImageResource(R.drawable.icon_home_my_credit_n);
		umbrellaImageView.setImageResource(R.drawable.icon_home_partener_n);
		myImageView.setImageResource(R.drawable.icon_home_my_n);
		incomeTextView.setTextColor(Color.rgb(122, 122, 122));
		umbrellaTextView.setTextColor(Color.rgb(122, 122, 122));
		myTextView.setTextColor(Color.rgb(122, 122, 122));

		if (index == 0) {
			incomeImageView.setImageResource(R.drawable.icon_home_my_credit_s);
			incomeTextView.setTextColor(Color.rgb(0, 194, 184));
		}
		if (index == 1) {
			umbrellaImageView.setImageResource(R.drawable.icon_home_partener_s);
			// Opening the second tab hides the unread-message badge.
			ivMsgRead.setVisibility(View.INVISIBLE);
			umbrellaTextView.setTextColor(Color.rgb(0, 194, 184));
		}
		if (index == 2) {
			myImageView.setImageResource(R.drawable.icon_home_my_s);
			myTextView.setTextColor(Color.rgb(0, 194, 184));
		}
		mTabHost.setCurrentTab(index);
		// Read back by onResume to restore the tab.
		currentTabIndex = index;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("resultCode", resultCode + "");
	}

	private void getUserInfoServer() {
	}



	private void getMessageInfo() {

		// Two strings go to AsyncSocketClient.execute: "comapi" and a single-quoted JSON-like body
		// holding the current user id.
		String[] params = new String[]{"comapi", ""};
		params[1] = "{'t':2010,'c':[{'userid':'" + SystemSetting.USERID + "', 'status':0}]}";

		AsyncSocketClient httpLoad = new AsyncSocketClient();
		httpLoad.execute(params);
		httpLoad.setResponseHandler(new AsyncSocketClient.HttpResponseHandler(){
			@Override
			public void onSuccess(int status, String result) {
				try {

					JSONObject jsonObject = new JSONObject(result);
					// Only a reply with status 0 is read, and any non-empty usermessage array sets
					// the global hasNewMessage flag. Parse errors are only printed, and the
					// failure callback does nothing.
					if (jsonObject.getInt("status") == 0) {

						JSONObject message = jsonObject.getJSONObject("message");
						JSONArray messagearray = message.getJSONArray("usermessage");
						if(messagearray.length()>0){
							SystemSetting.hasNewMessage = true;
						}

					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int status, Throwable error) {

			}
		});
	}

}
