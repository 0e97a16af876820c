/*
 * Shows the list of candy-earning app promotions, keeps the count of candies still collectable
 * today, and lets the user share a promotion to social platforms for a reward. onCreate calls
 * initView. initView first polls for withdrawal-result messages, then builds the list through
 * initData and computes the daily total through initShare, going to the server only when
 * SystemSetting.mCandyListFreshTime is more than thirty minutes old. State is shared through
 * static SystemSetting fields: mCandyList, mOpenList, mInstallList, mShareList and mImmeIncome are
 * read and replaced by several methods, and candyList refers to the same list as mCandyList. A
 * broadcast receiver patches download rows and drops unlocked apps, and pull-to-refresh runs
 * getShareDetail and getActListServerUpdate side by side. The adapter hands share requests to
 * mHandler, which opens the share popup; a successful share reports income through addIncome.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.CandyListAdapter;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.AsyncSocketClient.HttpResponseHandler;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AppSignup;
import com.dorranix.pojo.FileInfo;
import com.dorranix.util.InstallInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.util.dmSecret;
import com.dorranix.widget.RefreshListView;
import com.dorranix.widget.ShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the today's-candy strip (R.id.llImme); every other listener
 * in this class is an anonymous class.
 */
public class ActivityCandyList extends Activity implements OnClickListener{
	
	/**
	 * The msg.what value given to the adapter through setMainHandler for share requests, and also
	 * the value sharetype takes for a share of a single advert.
	 */
	public static final int ACTION_CHILD_SHARE = 1;
	
	TitleBar tbTitle;
	
	RefreshListView candyListView;
	
	CandyListAdapter mAdapter;
	
	TextView tvImmeInfo;
	
	View vwBlackScreen;
	
	PopupWindow popupWindow;
	
	/**
	 * Chooses what the share popup builds: ACTION_CHILD_SHARE shares the current advert with an
	 * encrypted link, and any other value shares the app's own invite link.
	 */
	int sharetype = ACTION_CHILD_SHARE;//分享类型
	
	/**
	 * Pull-to-refresh completion flags. getShareDetail sets refreshOne when it answers and
	 * getActListServerUpdate sets refreshTwo when it succeeds. The header hides only once both are
	 * true, and onDownPullRefresh clears both before it starts the two requests.
	 */
	boolean refreshOne = false;
	boolean refreshTwo = false;
	
	/**
	 * Reset to zero in onActivityResult together with SystemSetting.mImmeIncome; the total that is
	 * displayed is kept in SystemSetting.mImmeIncome.
	 */
	int immeIncome = 0;//今日还有糖块待你收集
	
	/**
	 * Created in a field initialiser, so it is bound to the main thread's looper. The adapter
	 * sends ACTION_CHILD_SHARE here with the chosen Advert serialised under "advert" in the
	 * message's data bundle.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_CHILD_SHARE:
				Bundle bund = msg.getData();
				// Stored in the field, not in a local, because the popup's item listener,
				// mShareListener and addIncome all read it after this method has returned.
				advert = (Advert) bund.getSerializable("advert");
				if(advert != null){//如果不为空，则显示分享界面
					sharetype = ACTION_CHILD_SHARE;
					showShare();
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Assigned from SystemSetting.mCandyList in initData and points at the same list object, so
	 * clear, add and remove on it also change the shared static list.
	 */
	List<Advert> candyList;
	 /**
	  * 分享接口
	  */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	/**
	 * 当前分享的应用
	 */
	Advert advert;
	
	/**
	 * addincomevalue holds the share income of the last successful share so that addIncome's
	 * callback can save it to the local user record; addtype records the income type code sent
	 * with it.
	 */
	private int addtype = 0;
	private int addincomevalue = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_candylist);
        // initView starts the network work, so it runs only after setContentView has created the
        // views it looks up.
        initView();
    }
    
    /**
     * Order matters here. initData(false) compares the clock with
     * SystemSetting.mCandyListFreshTime before the end of this method stamps it, so a stale list
     * is fetched from the server. Stamping first would make initData skip that fetch.
     */
    private void initView(){
    	// Starts the withdrawal-message poll first; its callback can open a result dialog at any
    	// point while the rest of the setup continues.
    	initMessageData();//接收消息
    	SystemSetting.mImmeIncome = 0;
    	
    	tvImmeInfo = (TextView) findViewById(R.id.tvImmeInfo);
    	
    	tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
    	
    	vwBlackScreen = findViewById(R.id.vwBlackScreen);
    	
    	tbTitle.showTitleInfo(R.drawable.bg_button_message_top, null, "7块糖", R.drawable.bg_button_share_top, null);
    	tbTitle.setRightButtonLayout(SystemInfo.dip2px(getApplicationContext(), 22), SystemInfo.dip2px(getApplicationContext(), 22));
    	// Both title-bar buttons start activities with request code 10; when they return,
    	// onActivityResult recomputes the total only if resultCode is -1.
    	tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			
			@Override
			public void onRightButtonClick() {
				Intent intent = new Intent();
	 			intent.setComponent(new ComponentName(ActivityCandyList.this, ActivityInventFriends.class));
	 			startActivityForResult(intent, 10);
			}
			
			@Override
			public void onLeftButtonClick() {
				Intent intent = new Intent();
	 			intent.setComponent(new ComponentName(ActivityCandyList.this, ActivityMessageHome.class));
	 			startActivityForResult(intent, 10);
			}
		});
    	// Reflects the static unread flag at creation time; the callback of getShareDetail
    	// refreshes it after each list fetch.
    	if (SystemSetting.hasNewMessage) {
    		tbTitle.setUnreadMsg(true);
		}else {
			tbTitle.setUnreadMsg(false);
		}
    	
    	findViewById(R.id.llImme).setOnClickListener(this);
    	
    	candyListView = (RefreshListView) findViewById(R.id.lvCandyList);
    	// Hidden until a total is known; the fresh branch at the end of this method, or a server
    	// callback, decides whether the strip is shown.
    	findViewById(R.id.llImme).setVisibility(View.GONE);
    	initData(false);
    	//初始化，友盟分享的各项参数
    	this.initSocialSDK();
    	
    	// Created and registered only once per instance; onDestroy unregisters it.
    	if (mReceiver == null) {
    		mReceiver = new BroadcastReceiver() {
        		
    			@Override
    			public void onReceive(Context arg0, Intent intent) {
    				// Until initData has built an adapter, download and install events have
    				// nothing to update and are dropped. ACTION_APP_OPEN still gets through
    				// because it edits the static lists and then rebuilds the list through
    				// initData.
    				if (mAdapter == null && !"ACTION_APP_OPEN".equals(intent.getAction())) {
    					return;
    				}
    				if("COM.DORRANIX.ACTION.ACTION_UPDATE".equals(intent.getAction())){
    					int id = intent.getIntExtra("id", 0);//更新状态
        				int finished = intent.getIntExtra("finished", 0);
        				int speed = intent.getIntExtra("speed", 0);
        				
        				// Maps the download id, passed as a string, to the adapter row that shows
        				// it.
        				int postition = mAdapter.getPostition(id + "");//位置标识
    					
    					// Only rows currently on screen are patched in place; off-screen rows take
    					// their state from the adapter when they are next bound.
    					if (postition >= candyListView.getFirstVisiblePosition() && postition < candyListView.getLastVisiblePosition()) {//如果postition不在可视范围内则不重绘
    						//执行对应更新，记住位置要+1，因为上面有个headview
    						int newPotision = postition - candyListView.getFirstVisiblePosition();
    						// The list has a header view at child index 0, so a row's child index
    						// is its offset from the first visible position plus one. With first
    						// visible position 3 and row 5, newPotision is 2 and child 3 is
    						// fetched.
    						View mView = candyListView.getChildAt(newPotision + 1);
    						CandyListAdapter.ViewHolderApp viewApp = (CandyListAdapter.ViewHolderApp) mView.getTag();
    						
    						viewApp.tvAdvertSize.setVisibility(View.GONE);
    						viewApp.tvSpeed.setVisibility(View.VISIBLE);
    						viewApp.pbProgress_download.setVisibility(View.VISIBLE);
    						viewApp.pbProgress_download.setProgress(finished);
    						viewApp.tvButtonText.setText("暂停");
    						viewApp.ivIcon.setVisibility(View.GONE);
    						
    						// The speed is shown as a raw number with a unit suffix: 120 becomes
    						// "120K/S".
    						viewApp.tvSpeed.setText(new StringBuilder().append(speed).append("K/S").toString());
    					}
    				}else if ("COM.DORRANIX.ACTION.ACTION_PAUSE".equals(intent.getAction())) {//停止下载
						int id = intent.getIntExtra("id", 0);
                        // Pause and failure pass identical arguments to updateProgress; a finished
                        // download passes progress 100 and 3 as the last argument.
                        mAdapter.updateProgress(id,-1,0,2);
					}else if ("COM.DORRANIX.ACTION.ACTION_FINISH".equals(intent.getAction())) {//完成下载
						// ACTION_FINISH and ACTION_FAILED carry a serialised FileInfo instead of a
						// plain "id" extra.
						FileInfo newfileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
						mAdapter.updateProgress(newfileInfo.getId(),100,0,3);
					}else if ("COM.DORRANIX.ACTION.ACTION_FAILED".equals(intent.getAction())) {//下载失败
						FileInfo newfileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
						mAdapter.updateProgress(newfileInfo.getId(),-1,0,2);
					}else if("ACTION_APP_OPEN".equals(intent.getAction())){//解锁某个应用
						Advert advert = (Advert) intent.getSerializableExtra("advert");
						// Recording the id in mOpenList makes later list builds skip this advert.
						SystemSetting.mOpenList.add(advert.getAdvert_id());
						
						// Removes only the first advert with a matching id. The break ends the
						// for-each right after the removal, because advancing its iterator over
						// the changed list would throw ConcurrentModificationException.
						for (Advert ad : SystemSetting.mCandyList) {
							if (ad.getAdvert_id().equals(advert.getAdvert_id())) {
								System.out.println(ad.getAdvert_name());
								SystemSetting.mCandyList.remove(ad);
								break;
							}
						}
						
						
						// force=true makes initData fetch the server list regardless of the
						// thirty-minute freshness check.
						initData(true);
					}else if("COM.DORRANIX.ACTION.ACTION_INSTALL".equals(intent.getAction())){//安装应用的广播
						String ad_id  = intent.getStringExtra("adid");
						// Install events carry the advert id under "adid", not a download id.
						mAdapter.updateDownloadProgress(ad_id);
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("COM.DORRANIX.ACTION.ACTION_UPDATE");
			filter.addAction("COM.DORRANIX.ACTION.ACTION_FINISH");
			filter.addAction("COM.DORRANIX.ACTION.ACTION_FAILED");
			filter.addAction("COM.DORRANIX.ACTION.ACTION_PAUSE");
			filter.addAction("COM.DORRANIX.ACTION.ACTION_INSTALL");
			filter.addAction("ACTION_APP_OPEN");
			// From API 33 a receiver registered at runtime must state whether it is exported;
			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mReceiver, filter);
			}
		}
    	
    	//刷新初始化数据
		if (System.currentTimeMillis() - SystemSetting.mCandyListFreshTime > 30 * 60 * 1000) {// 当大于半个小时后，刷新服务器列表的数据
			// Stale branch: more than 1,800,000 ms (30 × 60 × 1000) have passed since the last
			// refresh, so the total comes from the server and the freshness time is stamped
			// afterwards.
			SystemSetting.mImmeIncome = 0;
			initShare(false);
			SystemSetting.mCandyListFreshTime = System.currentTimeMillis();
		}else{
			// Fresh branch: initShare(true) recomputes the total from local config and the
			// database without waiting on the network, so the strip can be shown or hidden right
			// away.
			SystemSetting.mImmeIncome = 0;
			initShare(true);
			if (SystemSetting.mImmeIncome == 0) {
				findViewById(R.id.llImme).setVisibility(View.GONE);
			}else {
				findViewById(R.id.llImme).setVisibility(View.VISIBLE);
				tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集");
			}
			System.out.println("--初始化数据糖块---55555---"+SystemSetting.mImmeIncome);
			
			
		}
		 
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mReceiver != null) {
    		try {
    			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    			// registered; the try keeps that from interrupting teardown.
    			unregisterReceiver(mReceiver);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
    	
    }
    
    /**
     * Builds a new adapter on every call, wires item clicks and pull-to-refresh, and shows
     * whatever SystemSetting.mCandyList holds at that moment. A server fetch through
     * getShareDetail follows when force is true or the cached list is more than thirty minutes
     * old.
     */
    private void initData(boolean force) {
    	List<String> openList = SystemSetting.mOpenList;//待解锁列表
    	
    	AdvertDAO aDao = new AdvertDAO(getApplicationContext());
		// The local adverts only decide whether the offline placeholder is needed; the adapter
		// itself shows candyList.
		List<Advert> adverts = aDao.getLockAdverts(openList);//本地数据库解锁广告列表
    	
    	candyList = SystemSetting.mCandyList;
    	
    	// The placeholder appears only when there is no network and also no local data; with
    	// either of the two the list is shown.
    	if (!SystemInfo.isNetworkConnected(getApplicationContext()) && adverts.size() == 0) {//没网，并且是本地数据也没有
    		findViewById(R.id.nowifi).setVisibility(View.VISIBLE);
    		findViewById(R.id.downfresh).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Retry does nothing while still offline; once connected it forces both the
					// list and the total to reload.
					if (SystemInfo.isNetworkConnected(getApplicationContext())) {
						initData(true);
						initShare(true);
					}
				}
			});
		}else {
			findViewById(R.id.nowifi).setVisibility(View.GONE);
			
			// Each call replaces the previous adapter. Passing mHandler lets rows ask for a share.
			mAdapter = new CandyListAdapter(this, this);
	    	mAdapter.setCandyList(candyList);
			
			candyListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			mAdapter.setMainHandler(mHandler, ACTION_CHILD_SHARE);
			candyListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
					// Taps are ignored while the list's hasmove flag is true, so a movement
					// gesture is not also taken as an item click.
					if(candyListView.hasmove){
						return ;
					}
					// Position 0 is the header, so the adapter index is position - 1. An index
					// outside candyList, such as -1 for the header or one past the end for the
					// footer, is ignored.
					int i = position-1;
					if(i < 0 || i > candyList.size() -1){
						return ;
					}
					Advert advert = (Advert) mAdapter.getItem(i);
					if(advert != null){
						// Advert types go to different screens: 1 to the web detail, 2 to the
						// install page with from=0, and 3 to a separate screen that receives only
						// the advert id.
						if(advert.getAdvert_type() == 1){
							Intent intent = new Intent();
							intent.putExtra("advert", advert);
							intent.setComponent(new ComponentName(ActivityCandyList.this, ActivityAdvertUrlDetail.class));
							startActivity(intent);
						}else if(advert.getAdvert_type() == 2){
							Intent intent = new Intent();
							intent.putExtra("advert", advert);
							intent.putExtra("from", 0);
				 			intent.setComponent(new ComponentName(ActivityCandyList.this, ActivityAdvertNewInstall.class));
				 			startActivity(intent);
						}else if(advert.getAdvert_type() == 3){
							Intent intent = new Intent();
							intent.putExtra("adkey", advert.getAdvert_id());
				 			intent.setComponent(new ComponentName(ActivityCandyList.this, ActivityInmobiCandy.class));
				 			startActivity(intent);
				 			// Type 3 adverts leave the list as soon as they are opened; because
				 			// candyList is SystemSetting.mCandyList, the removal lasts across
				 			// rebuilds.
				 			candyList.remove(advert);//移除
			    			//刷新应用解锁列表
			    			mAdapter.setCandyList(candyList);
			    			mAdapter.notifyDataSetChanged();
						}
					}
				}
		    });
			candyListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

				@Override
				public void onLoadingMore() {
					// No paging takes place: loading more only redraws the list and hides the
					// footer.
					mAdapter.notifyDataSetChanged();
					candyListView.hideFooterView();
				}

				@Override
				public void onDownPullRefresh() {
					// Both flags are cleared before the two requests start, so the header stays
					// until each request has answered.
					refreshOne = false;refreshTwo = false;
					getShareDetail();//刷新应用带来的糖块
					getActListServerUpdate();//今日还有糖块待你收集刷新
				}
			});
			// Without force, the same thirty-minute rule as initView decides whether the server
			// list is fetched.
			if (force) {
				getShareDetail();//刷新应用带来的糖块
			}else{
				if (System.currentTimeMillis() - SystemSetting.mCandyListFreshTime > 30 * 60 * 1000) {//当大于半个小时后，刷新服务器列表的数据
					getShareDetail();//刷新应用带来的糖块
				}
			}
			
		}
    	
    }
    
    /**
     * 刷新应用带来的糖块
     */
    private void getShareDetail() {//应用解锁列表
		// Sends request type 1003 keyed by the device id SystemSetting.IMID. The reply's
		// message.adlist is turned into Advert objects, which are filtered and sorted into
		// candyList.
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = new String[]{"comapi",""};
		params[1] = "{'t':1003,'c':[{'keyid':'" + SystemSetting.IMID + "','pages':0}]}";
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
			
			@Override
			public void onSuccess(int code, String result) {
				try {
					// Updated here so the unread badge follows SystemSetting.hasNewMessage after
					// every list fetch, whatever the reply contains.
					tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
					
					JSONObject json = new JSONObject(result);
					if(json.getInt("status") == 0){
						JSONObject message = json.getJSONObject("message");
						
						JSONArray adlist = message.getJSONArray("adlist");
						
						
						List<Advert> serverAdvert = new ArrayList<Advert>();
						for (int i = 0; i < adlist.length(); i++) {
							JSONObject jsonAd = (JSONObject) adlist.getJSONObject(i);
							Advert ad = new Advert();
							String adlogo = jsonAd.getString("adLogo");
							// Keeps only the file name of the logo URL, so "a/b/c.png" becomes
							// "c.png".
							adlogo = adlogo.substring(adlogo.lastIndexOf("/") + 1);
							ad.setAdvert_id(jsonAd.getString("adId"));
							ad.setAdvert_logo(adlogo);
							ad.setAdvert_name(jsonAd.getString("adTitle"));
							ad.setAdvert_weburl(jsonAd.getString("adUrl"));
							ad.setAdvert_packagename(jsonAd.getString("adPackname"));
							String imags = jsonAd.getString("adImages");
							imags.split(",");
							ad.setAdvert_imagelist(imags);
							String adFscreen = jsonAd.getString("adFscreen");
							ad.setAdvert_cover_logo(adFscreen);
							ad.setAdvert_tuijian(jsonAd.getString("adSubtitle"));
							ad.setAdvert_introduction(jsonAd.getString("adDisc"));
							// Numeric fields arrive as JSON strings and go through
							// Integer.parseInt. A non-numeric value throws, and the catch below
							// abandons the whole reply before candyList is cleared, so the list on
							// screen stays as it was.
							ad.setAdvert_income(Integer.parseInt(jsonAd.getString("adIncome")));
							ad.setAdvert_download_income(Integer.parseInt(jsonAd.getString("adInsIncome")));
							ad.setAdvert_share_income(Integer.parseInt(jsonAd.getString("adSIncome")));
							// Share-click income is stored as a total: income per click times the
							// allowed number of clicks, for example 2 × 5 = 10.
							ad.setAdvert_share_click_income(Integer.parseInt(jsonAd.getString("adSCIncome")) * Integer.parseInt(jsonAd.getString("adSCTimes")) );
							ad.setAdvert_type(Integer.parseInt(jsonAd.getString("adType")));
								
							ad.setAdvert_signup_count(Integer.parseInt(jsonAd.getString("adSignTimes")));
							
							ad.setAdvert_signup_income(Integer.parseInt(jsonAd.getString("adSignIncome")));
							ad.setAdvert_signup_taks_income(Integer.parseInt(jsonAd.getString("adSignIncomeUm")));
							ad.setAdver_task(0);
							
							String adLockRulls = jsonAd.getString("adLockRulls");
							adLockRulls.split("\\|");
							ad.setAdvert_download_task_specification(adLockRulls);
							
							String adUmRulls = jsonAd.getString("adUmRulls");
							adUmRulls.split("\\|");
							ad.setAdvert_candy_task_specification(adUmRulls);
							ad.setAdvert_using_time(Integer.parseInt(jsonAd.getString("adUsingTime")));
							ad.setAdvert_size(Float.parseFloat(jsonAd.getString("adPkgSize")));
							
							int adYusuanDailyUsed = Integer.parseInt(jsonAd.getString("adYusuanDailyUsed"));//已用预算
							int adYusuanDaily = Integer.parseInt(jsonAd.getString("adYusuanDaily"));//每日预算
							
							ad.setAdvert_yusuan_daily(adYusuanDaily);
							ad.setAdvert_yusuan_used(adYusuanDailyUsed);
							
							serverAdvert.add(ad);
						}
						List<String> openList = SystemSetting.mOpenList;
						// Cleared only after every advert has parsed. Because candyList and
						// SystemSetting.mCandyList are the same list, this empties the shared list
						// too.
						candyList.clear();
						
						//获取任务应用
						AdvertDAO adao = new AdvertDAO(getApplicationContext());//读取当前任务应用
						// The current task advert is read from the database so it can be kept out
						// of the candy list.
						Advert ad = adao.getTaskAdvert();
						String taskAdvertId = "";
						if (ad != null) {
							taskAdvertId = ad.getAdvert_id();
						}
						
						InstallInfo install = new InstallInfo();
						// Logged-in users who have a level see all kinds of adverts; everyone else
						// goes through the second loop, which also drops some high-income small
						// adverts.
						if (SystemSetting.loginStatus && !SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {//有账号，并且有等级，则
							for (Advert advert : serverAdvert) {
								if(advert.getAdvert_id().equals(taskAdvertId)){//如果该应用是任务应用，则不在糖果列表显示
									continue;
								}
								if(openList.contains(advert.getAdvert_id())){//如果解锁列表包含此应用，则不显示
									continue;
								}
								// Type 2 (install) adverts appear when the app is not installed,
								// or when it is installed and its id is in mInstallList, which
								// comes from the server's install records.
								if (advert.getAdvert_type() == 2) {
									//判断是否安装，如果没安装，则添加
									if(!(install.appHasInstall(getPackageManager(), advert.getAdvert_name(), advert.getAdvert_packagename()))){
										candyList.add(advert);
									}else {//如果安装，此应用则在安装列表中，则可正常添加
										if (SystemSetting.mInstallList.contains(advert.getAdvert_id())) {
											candyList.add(advert);
										}
									}
								}
								if (advert.getAdvert_type() == 1) {
									candyList.add(advert);
								}
								// Type 3 adverts are shown from their local database copy, not
								// from the server object, and only when that copy exists and has a
								// non-empty web URL.
								if (advert.getAdvert_type() == 3) {
									AdvertDAO aDAO = new AdvertDAO(getApplicationContext());
									Advert inmobi = aDAO.getAdvertById("" + advert.getAdvert_id());
									if (inmobi != null && !inmobi.getAdvert_weburl().equals("")) {
										candyList.add(inmobi);
									}
								}
							}
						}else {//当前没有等级用户或者没有用户登录时
							for (Advert advert : serverAdvert) {
								if(advert.getAdvert_id().equals(taskAdvertId)){//如果该应用是任务应用，则不在糖果列表显示
									continue;
								}
								if(openList.contains(advert.getAdvert_id())){//如果解锁列表包含此应用，则不显示
									continue;
								}
								// Drops an advert only when both conditions hold: income 150 with
								// size 20 is dropped, while income 150 with size 40, or income 80
								// with size 20, stays.
								if (advert.getAdvert_income() > 100 && advert.getAdvert_size() <= 30) {//去除收入大于100且大小不超过30的
									continue;
								}
								if (advert.getAdvert_type() == 2) {
									//判断是否安装，如果没安装，则添加
									if(!(install.appHasInstall(getPackageManager(), advert.getAdvert_name(), advert.getAdvert_packagename()))){
										candyList.add(advert);
									}else {//如果安装，此应用则在安装列表中，则可正常添加
										if (SystemSetting.mInstallList.contains(advert.getAdvert_id())) {
											candyList.add(advert);
										}
									}
								}
								if (advert.getAdvert_type() == 1) {
									candyList.add(advert);
								}
								if (advert.getAdvert_type() == 3) {
									AdvertDAO aDAO = new AdvertDAO(getApplicationContext());
									Advert inmobi = aDAO.getAdvertById("" + advert.getAdvert_id());
									if (inmobi != null && !inmobi.getAdvert_weburl().equals("")) {
										candyList.add(inmobi);
									}
								}
							}
						}
						// Collections.sort uses Advert's own compareTo, so the display order is
						// set by that class.
						Collections.sort(candyList);//对应用进行排序
						for (Advert student : candyList) {
							System.out.println(student.getAdvert_name() + " / " + student.getAdvert_income());
						}
						
						// Assigning the same object back keeps SystemSetting.mCandyList and
						// candyList pointing at one list.
						SystemSetting.mCandyList = candyList;
						mAdapter.setCandyList(candyList);
						
						mAdapter.notifyDataSetChanged();
					}else {
						mAdapter.notifyDataSetChanged();
						// A non-zero status leaves the list unchanged and hides the pull header at
						// once.
						candyListView.hideHeaderView();
					}
					
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Set after the try, so a parse failure still counts as an answer; the header
				// hides only when refreshTwo is also true.
				refreshOne = true;
				if (refreshOne && refreshTwo) {
					candyListView.hideHeaderView();
				}
			}
			
			@Override
			public void onFailure(int code, Throwable arg0) {
				// On a network failure the list is unchanged; refreshOne is still set so that a
				// pull can complete.
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
				
				refreshOne = true;
				if (refreshOne && refreshTwo) {
					candyListView.hideHeaderView();
				}
			}
			
		});
    	
	}
    
    /**
     * 糖块刷新
     */
    private void initShare(boolean loadlocal) {//计算今日剩余糖块
    	// Local path: rebuilds SystemSetting.mImmeIncome from the account state, the stored opened
    	// list and the stored sign-ups, all without network access.
    	if (loadlocal) {//读取本地的分享信息，并作处理
    		//初始化今日剩余的糖块
    		
    		SystemSetting.mImmeIncome = 0;
    		// Account bonuses: reduce_income while the user is not introduced, exam_income while
    		// the exam is not done, and a fixed 75 while the level is empty. If, say,
    		// reduce_income were 20 and exam_income 10, a user with all three pending would start
    		// at 105.
    		if (SystemSetting.loginStatus && SystemSetting.CURRENT_USER != null && !SystemSetting.CURRENT_USER.getUserName().equals("")) {
    			if (!SystemSetting.CURRENT_USER.isUserIntroduce()) {
    				SystemSetting.mImmeIncome += SystemSetting.reduce_income;//入会
				}
				if (!SystemSetting.CURRENT_USER.isUserDoExam()) {
					SystemSetting.mImmeIncome += SystemSetting.exam_income;//答题
				}
				if (SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {
					SystemSetting.mImmeIncome += 75;//升等级
				}
			}
    		//下载，打开，分享糖块换为本地处理
    		AdvertDAO aDAO = new AdvertDAO(getApplicationContext());
    		ConfigDAO ccDao = new ConfigDAO(ActivityCandyList.this);
			// Reloads the opened list from the config string that the server handlers saved under
			// "openstring".
			SystemSetting.mOpenList = ccDao.getOpenList("openstring");//刷新已解锁列表
			
			
			AppInfoDAO appOpen = new AppInfoDAO(getApplicationContext());
			for (int i = 0; i < SystemSetting.mOpenList.size(); i++) {
				String id = SystemSetting.mOpenList.get(i);
				// Each opened advert not yet in mShareList adds its share income plus its total
				// click income. If mShareList is null nothing is counted, and ids missing from the
				// database add nothing.
				if (SystemSetting.mShareList != null && !SystemSetting.mShareList.contains(id)) {
					Advert advert = aDAO.getAdvertById(id);
					if (advert != null) {
						SystemSetting.mImmeIncome += advert.getAdvert_share_income() + advert.getAdvert_share_click_income();//今日可下载额
					}
				}
			}
			Map<String, AppSignup> signuplist = appOpen.getSignupList();//从上期报名列表读取信息
			
			//读取今天的任务
			Iterator<Map.Entry<String, AppSignup>> iter = signuplist.entrySet().iterator();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);    
			String today = sdf.format(new Date()); 
			while (iter.hasNext()) {
				Map.Entry<String, AppSignup> entry = iter.next();
				AppSignup signup = entry.getValue();
				// A sign-up whose income date is today counts as collected and is skipped. Others
				// add adsignincome when signfrom is 2 and adsignincomeum when it is 1; any other
				// value adds nothing.
				if (signup.getIncome_date().equals(today)) {
					continue;
				}
			
				if(signup.getSignfrom() == 2){
					SystemSetting.mImmeIncome += Integer.parseInt(signup.getAdsignincome());
				}else if(entry.getValue().getSignfrom() == 1){
					SystemSetting.mImmeIncome += Integer.parseInt(signup.getAdsignincomeum());
				}
			}	
		}else {//从服务器更新获取
			// The server path is asynchronous, so the text set below shows only the account
			// bonuses for now; the callback overwrites it when the reply arrives.
			getActListServer();
		}
    	tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集");
    }
    
    /**
     * 从服务器获取列表信息，并作处理
     */
    private void getActListServer() {//从服务端读取下载列表
    	// Starts from the account bonuses and adds the server-derived amounts in the callback. The
    	// loading view shown here is hidden again in both callbacks.
    	SystemSetting.mImmeIncome = 0;
    	if (SystemSetting.loginStatus && SystemSetting.CURRENT_USER != null && !SystemSetting.CURRENT_USER.getUserName().equals("")) {
			if (!SystemSetting.CURRENT_USER.isUserIntroduce()) {
				SystemSetting.mImmeIncome += SystemSetting.reduce_income;//入会
			}
			if (!SystemSetting.CURRENT_USER.isUserDoExam()) {
				SystemSetting.mImmeIncome += SystemSetting.exam_income;//答题
			}
			if (SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {
				SystemSetting.mImmeIncome += 75;//升等级
			}
		}
    	showLoading();
    	String[] params = new String[]{"comapi",""};
		// Request type 3013 for this user and device with acttype 0. In the reply, actlist holds
		// activity records and signlist holds sign-ups.
		params[1] = "{'t':3013,'c':[{'userid':'" + SystemSetting.USERID + "','devid':'" + SystemSetting.IMID + "', 'acttype':0}]}";
    	
    	//参数设置完成，与服务器连接
    	AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
    		
    		@Override
    		public void onSuccess(int code, String result) {
    			try {
					JSONObject json = new JSONObject(result);
					if(json.getInt("status") == 0){
						JSONObject message = json.getJSONObject("message");
						
						JSONArray actlist = message.getJSONArray("actlist");
						System.out.println("界面刷新message:" + message);
						List<String> openList = new ArrayList<String>();//已解锁应用
						String openstring = "";
						String installstring = "";
						String sharestring = "";
						List<String> adList = new ArrayList<String>();
						List<String> installList = new ArrayList<String>();
						List<String> typeList = new ArrayList<String>();
						// Replaced before the loop, so a reply with no type "6" records leaves the
						// share list empty rather than holding old entries.
						SystemSetting.mShareList = new ArrayList<String>();
						for (int i = 0; i < actlist.length(); i++) {
							JSONObject act = (JSONObject) actlist.getJSONObject(i);
							adList.add(act.getString("adid"));
							typeList.add(act.getString("type"));
							// Activity type "2" is an opened app, "1" an install and "6" a share.
							// Opened ids get the suffix D when infrom is "1" and L otherwise: ids
							// 5 (infrom 1) and 7 (infrom 0) give "5D,7L,".
							if (act.getString("type").equals("2")) {
								openList.add(act.getString("adid"));
								if (act.getString("infrom").equals("1")) {
									openstring += act.getString("adid") + "D" + ",";
								}else{
									openstring += act.getString("adid") + "L" + ",";
								}
								
							}else if(act.getString("type").equals("1")){
								installList.add(act.getString("adid"));
								installstring += act.getString("adid") + ",";
								Log.i("安装", "安装了：" + act.getString("adid"));
							}else if(act.getString("type").equals("6")){
								Log.i("安装", "分享了：" + act.getString("adid"));
								SystemSetting.mShareList.add(act.getString("adid"));
								sharestring += act.getString("adid") + ",";
							}
							
						}
						
						ConfigDAO config = new ConfigDAO(getApplicationContext());
						// Saving comma-terminated strings lets initShare(true) and later launches
						// rebuild these lists without the network.
						config.saveValue("mShareList", sharestring);//保存分享列表
						
						config.saveValue("openstring", openstring);
						config.saveValue("installstring", installstring);
						
						// The static lists are replaced by new objects, so any earlier reference
						// to the old lists does not see these contents.
						SystemSetting.mOpenList = openList;
						SystemSetting.mInstallList = installList;
						
						AdvertDAO aDAO = new AdvertDAO(getApplicationContext());
						List<String> advertlist = aDAO.getAllAdvertIds();
						for (int i = 0; i < openList.size(); i++) {
							String id = openList.get(i);
							// Same share rule as the local path. The advertlist.contains test
							// ensures getAdvertById is called only for adverts stored locally.
							if (SystemSetting.mShareList != null && !SystemSetting.mShareList.contains(id) && advertlist.contains(id) ) {
								Advert current_advert = aDAO.getAdvertById(id);
								SystemSetting.mImmeIncome += current_advert.getAdvert_share_income() + current_advert.getAdvert_share_click_income();//今日可下载额
				    		}
				    	}
						JSONArray signlist = message.getJSONArray("signlist");//从服务器获取报名列表
						List<Integer> timesList = new ArrayList<Integer>();//sigtimes
						List<String> timeList = new ArrayList<String>();//time
						List<String> sadList = new ArrayList<String>();//adid标识
						List<String> fromList = new ArrayList<String>();//infrom
						 List<String> logoList = new ArrayList<String>();//adlogo
						List<String> incomeList = new ArrayList<String>();//adsignincome
						List<String> incomeumList = new ArrayList<String>();//adsignincomeum
						List<String> nameList = new ArrayList<String>();//adname
						List<String> packgerList = new ArrayList<String>();//adpackname
						//取出报名列表的时间，来显示当日可下载额
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);    
						String today = sdf.format(new Date());
						
						Map<String, AppSignup> signuplist = new AppInfoDAO(getApplicationContext()).getSignupList();//从上期报名列表读取信息
						AppSignup as = new AppSignup();
						for (int i = 0; i < signlist.length(); i++) {
							JSONObject act = (JSONObject) signlist.getJSONObject(i);
							String ad_id = act.getString("adid");
							String adlogo = act.getString("adlogo");
							adList.add(act.getString("adid"));
							adList.add(act.getString("adsignincome"));
							String ad_incomeum = act.getString("adsignincomeum");
							String ad_income = act.getString("adsignincome");
							String adname = act.getString("adname");
							String adpackname = act.getString("adpackname");
							adList.add(act.getString("adsignincomeum"));
							adList.add(act.getString("adname"));
							
							int adsignincomeum = Integer.parseInt(act.getString("adsignincomeum"));
							int adsignincome = Integer.parseInt(act.getString("adsignincome"));
							
							Advert current_advert = new Advert();
							current_advert.setAdvert_signup_income(adsignincome);
							current_advert.setAdvert_signup_taks_income(adsignincomeum);
							
							int sigtimes = Integer.parseInt(act.getString("sigtimes"));
							// A sign-up dated today is skipped. A local advert whose sigtimes has
							// reached its signup count is finished and skipped too: with a count
							// of 3, sigtimes 3 is skipped and sigtimes 2 is kept and counted.
							if (act.getString("time").equals(today)) {//如果是今日已经报名了则继续
								continue;
							}
							if (advertlist.contains(ad_id) && sigtimes >= aDAO.getAdvertById(ad_id).getAdvert_signup_count()) {//如果已完成任务，则继续
								continue;
							}
							// The nine lists grow together, one entry per kept sign-up, so index i
							// in every list describes the same sign-up; DataBaseOpeThread relies
							// on that alignment.
							sadList.add(ad_id);
							logoList.add(adlogo);
							incomeList.add(ad_income);
							incomeumList.add(ad_incomeum);
							nameList.add(adname);
							packgerList.add(adpackname);
							signuplist.put("" + i, as);
							timesList.add(Integer.parseInt(act.getString("sigtimes")));
							timeList.add(act.getString("time"));
							String from = act.getString("infrom");
							// The infrom value decides which amount counts: "1" adds
							// adsignincomeum, "2" adds adsignincome and "0" adds nothing. For
							// example, infrom "2" with adsignincome 30 adds 30.
							if (act.getString("infrom").equals("1")) {
								SystemSetting.mImmeIncome += adsignincomeum;//今日可下载额
							}else if(act.getString("infrom").equals("2")){
								SystemSetting.mImmeIncome += adsignincome;//今日可下载额
							}else if(act.getString("infrom").equals("0")){
							}
							fromList.add(from);
						}
						// The database insert runs on its own thread so it does not block the main
						// thread. The broadcast goes out right after the thread starts, not after
						// the insert has finished.
						new DataBaseOpeThread(ActivityCandyList.this, sadList, timesList, timeList, fromList,logoList,incomeList,incomeumList,nameList,packgerList).start();
						//发送广播，刷新本地应用列表
						Intent intent = new Intent("ACTION_RELOAD_ADVERT");
						sendBroadcast(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even after a JSONException, so the loading view goes away after any reply.
				findViewById(R.id.lvLoading).setVisibility(View.GONE);
				if (SystemSetting.mImmeIncome == 0) {
					findViewById(R.id.llImme).setVisibility(View.GONE);
				}else {
					findViewById(R.id.llImme).setVisibility(View.VISIBLE);
					tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集");
				}
				
				System.out.println("界面刷新--今日还有" + SystemSetting.mImmeIncome + "糖块待你收集--" );
			}
    		
    		@Override
    		public void onFailure(int code, Throwable arg0) {
    			// On failure the strip shows only the account bonuses computed before the request.
    			findViewById(R.id.lvLoading).setVisibility(View.GONE);
    			if (SystemSetting.mImmeIncome == 0) {
    				findViewById(R.id.llImme).setVisibility(View.GONE);
				}else {
					findViewById(R.id.llImme).setVisibility(View.VISIBLE);
					tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集");
				}
    		}
    	});
	}
    
    /**
     * 下拉刷新时，重新获取解锁和报名列表
     */
    private void getActListServerUpdate(){//服务端刷新
    //获取解锁列表，并对糖块处理
    	
		
		SystemSetting.mImmeIncome = 0;
		// Pull-to-refresh version of getActListServer: the same request and parsing, but without
		// the loading view or the local sign-up map. On success it sets refreshTwo so the pull
		// header can close.
		if (SystemSetting.loginStatus && SystemSetting.CURRENT_USER != null && !SystemSetting.CURRENT_USER.getUserName().equals("")) {
			if (!SystemSetting.CURRENT_USER.isUserIntroduce()) {
				SystemSetting.mImmeIncome += SystemSetting.reduce_income;//入会
			}
			if (!SystemSetting.CURRENT_USER.isUserDoExam()) {
				SystemSetting.mImmeIncome += SystemSetting.exam_income;//答题
			}
			if (SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {
				SystemSetting.mImmeIncome += 75;//升等级
			}
		}
		
		String[] params = new String[]{"comapi",""};
		params[1] = "{'t':3013,'c':[{'userid':'" + SystemSetting.USERID + "','devid':'" + SystemSetting.IMID +"', 'acttype':0}]}";
    	
    	//参数设置完成，与服务器连接
    	AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
    			
			@Override
			public void onFailure(int code, Throwable arg0) {
				// Failure only updates the strip from the account bonuses computed before the
				// request.
				if (SystemSetting.mImmeIncome == 0) {
					findViewById(R.id.llImme).setVisibility(View.GONE);
				}else {
					findViewById(R.id.llImme).setVisibility(View.VISIBLE);
					tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集");
					System.out.println("测试数据--------" + SystemSetting.mImmeIncome);
				}
			}
    		
    		@Override
    		public void onSuccess(int code, String result) {
    			try {
					JSONObject json = new JSONObject(result);
					if(json.getInt("status") == 0){
						JSONObject message = json.getJSONObject("message");
						
						JSONArray actlist = message.getJSONArray("actlist");
						System.out.println("下拉刷新message:" + message);
						List<String> openList = new ArrayList<String>();//已解锁应用
						String openstring = "";
						String installstring = "";
						String sharestring = "";
						List<String> adList = new ArrayList<String>();
						List<String> installList = new ArrayList<String>();
						List<String> typeList = new ArrayList<String>();
						// As in getActListServer, the share list is rebuilt from scratch from this
						// reply.
						SystemSetting.mShareList = new ArrayList<String>();
						for (int i = 0; i < actlist.length(); i++) {
							JSONObject act = (JSONObject) actlist.getJSONObject(i);
							adList.add(act.getString("adid"));
							typeList.add(act.getString("type"));
							if (act.getString("type").equals("2")) {
								openList.add(act.getString("adid"));
								if (act.getString("infrom").equals("1")) {
									openstring += act.getString("adid") + "D" + ",";
								}else{
									openstring += act.getString("adid") + "L" + ",";
								}
							}else if(act.getString("type").equals("1")){
								installList.add(act.getString("adid"));
								installstring += act.getString("adid") + ",";
								Log.i("安装", "安装了：" + act.getString("adid"));
							}else if(act.getString("type").equals("6")){
								Log.i("安装", "分享了：" + act.getString("adid"));
								SystemSetting.mShareList.add(act.getString("adid"));
								sharestring += act.getString("adid") + ",";
							}
						}
						ConfigDAO config = new ConfigDAO(getApplicationContext());
						config.saveValue("mShareList", sharestring);//保存分享列表
						config.saveValue("openstring", openstring);
						config.saveValue("installstring", installstring);
						
						SystemSetting.mOpenList = openList;
						SystemSetting.mInstallList = installList;
						
						AdvertDAO aDAO = new AdvertDAO(getApplicationContext());
						List<String> advertlist = aDAO.getAllAdvertIds();
						for (int i = 0; i < openList.size(); i++) {
							String id = openList.get(i);
							// Only ids present in the local advert table are looked up, as in
							// getActListServer.
							if (SystemSetting.mShareList != null && !SystemSetting.mShareList.contains(id) && advertlist.contains(id) ) {
								Advert current_advert = aDAO.getAdvertById(id);
								SystemSetting.mImmeIncome += current_advert.getAdvert_share_income() + current_advert.getAdvert_share_click_income();//今日可下载额
				    		}
				    	}
						
						JSONArray signlist = message.getJSONArray("signlist");
						List<Integer> timesList = new ArrayList<Integer>();//sigtimes
						List<String> timeList = new ArrayList<String>();//time
						List<String> sadList = new ArrayList<String>();//adid标识
						List<String> fromList = new ArrayList<String>();//infrom
						List<String> logoList = new ArrayList<String>();//adlogo
						List<String> incomeList = new ArrayList<String>();//adsignincome
						List<String> incomeumList = new ArrayList<String>();//adsignincomeum
						List<String> nameList = new ArrayList<String>();//adname
						List<String> packgerList = new ArrayList<String>();//adpackname
						//取出报名列表的时间，来显示当日可下载额
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);    
						String today = sdf.format(new Date());
						
						for (int i = 0; i < signlist.length(); i++) {
							JSONObject act = (JSONObject) signlist.getJSONObject(i);
							String ad_id = act.getString("adid");
							String adlogo = act.getString("adlogo");
							String ad_incomeum = act.getString("adsignincomeum");
							String ad_income = act.getString("adsignincome");
							String adname = act.getString("adname");
							String adpackname = act.getString("adpackname");
							
							int adsignincomeum = Integer.parseInt(act.getString("adsignincomeum"));
							int adsignincome = Integer.parseInt(act.getString("adsignincome"));
							
							Advert current_advert = new Advert();
							current_advert.setAdvert_signup_income(adsignincome);
							current_advert.setAdvert_signup_taks_income(adsignincomeum);
							
							int sigtimes = Integer.parseInt(act.getString("sigtimes"));
							// Same skip rules as getActListServer: sign-ups dated today, and
							// sign-ups whose local advert has reached its signup count.
							if (act.getString("time").equals(today)) {//如果是今日已经报名了则继续
								continue;
							}
							if (advertlist.contains(ad_id) && sigtimes >= aDAO.getAdvertById(ad_id).getAdvert_signup_count()) {//如果已完成任务，则继续
								continue;
							}
							sadList.add(ad_id);
							logoList.add(adlogo);
							incomeList.add(ad_income);
							incomeumList.add(ad_incomeum);
							nameList.add(adname);
							packgerList.add(adpackname);
							timesList.add(Integer.parseInt(act.getString("sigtimes")));
							timeList.add(act.getString("time"));
							String from = act.getString("infrom");
							Log.i("signup", act.getString("adname") + from);
							Log.i("signup-adlogo", adlogo);
							if (act.getString("infrom").equals("1")) {
								SystemSetting.mImmeIncome += adsignincomeum;//今日可下载额
							}else if(act.getString("infrom").equals("2")){
								SystemSetting.mImmeIncome += adsignincome;//今日可下载额
							}else if(act.getString("infrom").equals("0")){
							}
							fromList.add(from);
							System.out.println("下拉刷新-今日还有----2222------" + SystemSetting.mImmeIncome + "糖块待你收集");
						}
						// Stores the kept sign-ups off the main thread, then broadcasts
						// ACTION_RELOAD_ADVERT so that advert lists are reloaded.
						new DataBaseOpeThread(ActivityCandyList.this, sadList, timesList, timeList, fromList,logoList,incomeList,incomeumList,nameList,packgerList).start();
						//发送广播，刷新本地应用列表
						Intent intent = new Intent("ACTION_RELOAD_ADVERT");
						sendBroadcast(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Set after the catch, so a malformed reply still lets the pull header close once
				// getShareDetail has also answered.
				refreshTwo = true;
				if (refreshOne && refreshTwo) {
					 candyListView.hideHeaderView();
				}
				
				//刷新今日糖块
				if (SystemSetting.mImmeIncome == 0) {
					findViewById(R.id.llImme).setVisibility(View.GONE);
				}else {
					findViewById(R.id.llImme).setVisibility(View.VISIBLE);
					tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集");
				}
				System.out.println("下拉刷新-今日还有" + SystemSetting.mImmeIncome + "糖块待你收集");
			}
    		
    	});
    }
    
    /**
     * 跳转到糖块界面
     */
    @Override
	public void onClick(View v) {
		// Opening the today's-candy screen for a result lets onActivityResult recompute the local
		// total when that screen returns -1.
		switch (v.getId()) {
		case R.id.llImme:
			Intent intent = new Intent();
 			intent.setComponent(new ComponentName(this, ActivityImmeHome.class));
 			startActivityForResult(intent, 10);//此处要在返回后刷新下数据
			break;
		default:
			break;
		}
		
	}
    
    /**
     * 友盟分享配置信息
     */
    private void initSocialSDK() {
		// 参数1为当前Activity, 参数2为开发者在QQ互联申请的APP ID,参数3为开发者在QQ互联申请的APP kEY.
        UMQQSsoHandler qqHandler = new UMQQSsoHandler(ActivityCandyList.this, SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
        // Each platform handler is built with its keys from SystemSetting and registered with the
        // social SDK. The moments handler is a second WeChat handler switched over by setToCircle.
        qqHandler.addToSocialSDK();

        // QZone连接QQ登录
        QZoneSsoHandler qzoneHandler = new QZoneSsoHandler(ActivityCandyList.this, SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
        qzoneHandler.addToSocialSDK();
        
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(ActivityCandyList.this, SystemSetting.WXKEY , SystemSetting.WXAPPSECRET);
        wxHandler.addToSocialSDK();
        
        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(ActivityCandyList.this, SystemSetting.WXKEY, SystemSetting.WXAPPSECRET);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        
        // 设置新浪SSO handler
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        // 设置新浪的回调，用户在Web页面授权。
        mController.getConfig().setSinaCallbackUrl("http://sns.whalecloud.com");
        // Turns off the SDK's own toasts; mShareListener shows this screen's messages instead.
        mController.getConfig().closeToast();
	}
    
    // 分享内容监听器
 	SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener(){
 		// Status 200 means success and 40000 a user cancel; any other code gets no message.
 		@Override
 		public void onComplete(SHARE_MEDIA platform, int stCode,
 				SocializeEntity entity) {
 			if (stCode == 200) {// 分享成功
 				Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
 				
 				if (advert != null) {
 					// addincomevalue is kept for addIncome's callback, which saves it to the local
 					// user record. The type "6" sent with it matches the share activity type
 					// parsed from actlist.
 					addincomevalue = advert.getAdvert_share_income();
 		        	
 		        	addIncome("6", advert.getAdvert_share_income() + "");
					addtype = 6;
					LoggerDAO.InsertLog(getApplication(), advert.getAdvert_id(), 9, 2);
				}
			}
 			else if(stCode == 40000){//用户取消分享
 				Toast.makeText(getApplicationContext(), "用户取消分享", Toast.LENGTH_SHORT).show();
 			}
 		}
 		
 		@Override
 		public void onStart() {
 		}
 	};
 	
 	/**
 	 * 分享界面显示
 	 */
 	private void showShare() {
 		// Dims the screen behind the popup. The dismiss listener hides the overlay again however
 		// the popup closes: cancel, outside touch or a platform pick.
 		vwBlackScreen.setVisibility(View.VISIBLE);
 		
 		View view = getLayoutInflater().inflate(R.layout.popu_share_window, null);
 		android.widget.LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(-1, SystemInfo.dip2px(getApplicationContext(), 180));
 		view.setLayoutParams(layoutparam);
 		GridView list = (GridView) view.findViewById(R.id.gvShareList);
 		// loadSharelist rebuilds the five targets in the order the item switch below expects,
 		// positions 0 to 4.
 		loadSharelist();
 		SimpleAdapter adpater = new SimpleAdapter(this, shareList, R.layout.item_share_popu, new String [] {"logo","text"},new int[] {R.id.share_logo,R.id.share_text});
 		list.setAdapter(adpater);
 		popupWindow = new PopupWindow(view);
 		popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
 		popupWindow.setHeight(SystemInfo.dip2px(getApplicationContext(), 180));
 		// Setting a background drawable together with focus lets a touch outside dismiss the
 		// popup; on older Android versions PopupWindow ignores outside touches when it has no
 		// background.
 		popupWindow.setFocusable(true);
 		popupWindow.setOutsideTouchable(true);
 		
 		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
 		popupWindow.setBackgroundDrawable(dw);
 		popupWindow.setFocusable(true);
 		popupWindow.update();
 		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(candyListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
 		
 		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				vwBlackScreen.setVisibility(View.GONE);
			}
		});
 		view.findViewById(R.id.btcancel).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
 		
 		list.setOnItemClickListener(new OnItemClickListener() {

    		@Override
    		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
    			popupWindow.dismiss();
    			
    			String param = "";
    			String url = "";
    			
    			String title = "";
    			String content = "";
    			
    			UMImage image = null;
    			
    			
    			if (sharetype == ACTION_CHILD_SHARE) {//子页面分享
    				// For an advert share, the link's p parameter is "USERID&advertId", encrypted
    				// with dmSecret and then URL-encoded.
    				param = SystemSetting.USERID + "&" + advert.getAdvert_id();
    				if(SystemSetting.loginStatus){
    					param = SystemSetting.USERID + "&" + advert.getAdvert_id();
    				}
    				
    				String encrypt = dmSecret.encrypt(param);
			    	String encrypt_param = URLEncoder.encode(encrypt);
			    	url = SystemSetting.ADVERT_SHARE_URL + "?p=" + encrypt_param;
			    	
			    	// Only the part of the logo after the last "/" is kept and appended to
			    	// SERVICE_ALIYUN_IMAGE_URL; a name already stripped in getShareDetail is left
			    	// unchanged.
			    	String localFileName =  advert.getAdvert_logo().substring(advert.getAdvert_logo().lastIndexOf("/") + 1);
			    	image = new UMImage(getApplicationContext(), SystemSetting.SERVICE_ALIYUN_IMAGE_URL + localFileName);
			    	// Install adverts use their recommendation text as the body; other types
			    	// repeat the name.
			    	if(advert.getAdvert_type() == 2){
			    		title = advert.getAdvert_name() ;
				    	content = advert.getAdvert_tuijian() ;
			    	}else{
			    		title = advert.getAdvert_name() ;
				    	content = advert.getAdvert_name() ;
			    	}
				}else {
					// A non-advert share points to the invite page with the user id and uses the
					// launcher icon as its image.
					url = SystemSetting.BASE_SHARE_URL + "?u=" + SystemSetting.USERID;
					title = "7块糖";
	    			content = "和小伙伴玩转7块糖，让糖衣炮弹来的更猛烈些吧!";
	    			
	    			image = new UMImage(getApplicationContext(), R.drawable.ic_launcher);
				}
    			
    			// Every platform gets the same title, body, image and link in its own content
    			// type. directShare then posts without the SDK's platform chooser and reports to
    			// mShareListener.
    			SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
    			switch (position) {
    			case 0://微信好友
    				platform = SHARE_MEDIA.WEIXIN;
    				WeiXinShareContent weixinContent = new WeiXinShareContent();
    		        weixinContent.setShareContent(content);
    		        weixinContent.setTitle(title);
    		        weixinContent.setTargetUrl(url);
    		        weixinContent.setShareImage(image);
    		        mController.setShareMedia(weixinContent);
    		        mController.directShare(ActivityCandyList.this, platform, mShareListener);
    		          
    				break;
    				
    			case 1://发现朋友圈
    				platform = SHARE_MEDIA.WEIXIN_CIRCLE;
    				CircleShareContent circleMedia = new CircleShareContent();
    		        circleMedia.setShareContent(content);
    		        circleMedia.setTitle(title);
    		        circleMedia.setShareImage(image);
    		        circleMedia.setTargetUrl(url);
    		        mController.setShareMedia(circleMedia);
    		        mController.directShare(ActivityCandyList.this, platform, mShareListener);
    		        
    				break;
    				
    			case 2://QQ好友
    				platform = SHARE_MEDIA.QQ;
    				QQShareContent qqShareContent = new QQShareContent();
       	        	qqShareContent.setShareContent(content);
       	        	qqShareContent.setTitle(title);
       	        	qqShareContent.setShareImage(image);
       	        	qqShareContent.setTargetUrl(url);
       	        	mController.setShareMedia(qqShareContent);
       	        	mController.directShare(ActivityCandyList.this, platform, mShareListener);
    		        
    				break;
    				
    			case 3://QQ空间
    				platform = SHARE_MEDIA.QZONE;
    				QZoneShareContent qzone = new QZoneShareContent();
    		        qzone.setShareContent(content);
    		        qzone.setTitle(title);
    		        qzone.setShareImage(image);
    		        qzone.setTargetUrl(url);
    		        mController.setShareMedia(qzone);
    		        mController.directShare(ActivityCandyList.this, platform, mShareListener);
    			
    				break;

    			case 4://新浪微博
    				platform = SHARE_MEDIA.SINA;
    				
    				SinaShareContent sinaShareContent = new SinaShareContent();
    				// The Sina content sets no title here, so title, body and link are joined into
    				// its text.
    				sinaShareContent.setShareContent(title + " " + content + "  " + url);
    				sinaShareContent.setTargetUrl(url);
    				sinaShareContent.setShareImage(image);
    				
    				mController.setShareMedia(sinaShareContent);
    				
    				mController.directShare(ActivityCandyList.this, platform, mShareListener);
    				break;
    			default:
    				break;
    			}
    		}
    	});
 		
 	}
 	
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		// The SDK's SSO authorisation result arrives through onActivityResult and has to be handed
 		// to the matching handler, or the login does not complete.
 		super.onActivityResult(requestCode, resultCode, data);
 		/**使用SSO授权必须添加如下代码 */
 		UMSsoHandler ssoHandler = mController.getConfig()
 		                                     .getSsoHandler(requestCode);
 		if (ssoHandler != null) {
 		    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
 		}
 		
 		// -1 is Activity.RESULT_OK. Only then is the total recomputed, and that is done locally,
 		// without a request.
 		if(-1 == resultCode){//接收回复，从领糖界面回来时，界面刷新糖块数据
 			SystemSetting.mImmeIncome = 0;
 			immeIncome = 0;
 			initShare(true);
 		}
 	}
 	
 	private List<Map<String, Object>> shareList;
 	
 	/**
 	 * Each map supplies the "logo" drawable and the "text" label bound by the SimpleAdapter; the
 	 * list order is the position index that the share switch reads.
 	 */
 	private void loadSharelist() {
 		shareList  = new ArrayList<Map<String,Object>>();
 		HashMap<String, Object> hashmap = new HashMap<String,Object>();
 		hashmap.put("logo",R.drawable.bg_button_wechat);
 		hashmap.put("text", "微信好友");
 		shareList.add(hashmap);
 		HashMap<String, Object> hashmap1 = new HashMap<String,Object>();
 		hashmap1.put("logo",R.drawable.bg_button_fc);
 		hashmap1.put("text", "朋友圈");
 		shareList.add(hashmap1);
 		HashMap<String, Object> hashmap2 = new HashMap<String,Object>();
 		hashmap2.put("logo",R.drawable.bg_button_qq);
 		hashmap2.put("text", "QQ好友");
 		shareList.add(hashmap2);
 		HashMap<String, Object> hashmap3 = new HashMap<String,Object>();
 		hashmap3.put("logo",R.drawable.bg_button_qzone);
 		hashmap3.put("text", "QQ空间");
 		shareList.add(hashmap3);
 		HashMap<String, Object> hashmap4 = new HashMap<String,Object>();
 		hashmap4.put("logo",R.drawable.bg_button_weibo);
 		hashmap4.put("text", "新浪微博");
 		shareList.add(hashmap4);
	}
 	
 	/**
	 * 分享成功后上报收入
	 */
	private void addIncome(String incometype, final String incomevalue) {
		
		// Reports income of type incometype with amount incomevalue for the current advert
		// (request type 3011, infrom 2). The callback reads the advert field when the reply
		// arrives, so it uses whichever advert is current at that moment.
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = new String[]{"comapi",""};
		params[1] = "{'t':3011,'c':[{'userid':'" + SystemSetting.USERID + "', 'type':" + incometype + ", 'income':" + incomevalue + ", 'keyword':'" + advert.getAdvert_id() + "', 'devid':'" + SystemSetting.IMID + "', 'infrom':2}]}";
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
			
			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					if(json.getInt("status") == 0){
						String message = json.getString("message");
						Log.v("Message", message);
						if(message.equals("succeed")){
							// haschanged is set only when the message is exactly "succeed".
							SystemSetting.haschanged = true;
						}
						
						UserDAO uDao = new UserDAO(getApplicationContext());
			        	// The local user income is saved for any status-0 reply, even when the
			        	// message is not "succeed".
			        	uDao.saveUserIncome(1, addincomevalue, SystemSetting.CURRENT_USER);
						
						mAdapter.notifyDataSetChanged();
						// The advert is marked as shared once. The whole list is joined again and
						// saved, for example ["3","9"] becomes "3,9,", the same format the server
						// handlers save.
						if (!SystemSetting.mShareList.contains(advert.getAdvert_id())) {
							SystemSetting.mShareList.add(advert.getAdvert_id() + "");
							String sharestring = "";
			    			for (String str : SystemSetting.mShareList) {
			    				sharestring += str + ",";
			    			}
							new ConfigDAO(getApplicationContext()).saveValue("mShareList", sharestring);//保存分享列表
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int code, Throwable arg0) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();				
			}
		});
	}
	
	/**
	 * Carries the nine parallel sign-up lists built in the server callbacks and stores them with
	 * one InsertSignups call on its own thread. The callers build fresh lists for each reply and
	 * do not touch them after start.
	 */
	class DataBaseOpeThread extends Thread{
		 Context mContext;
		 List<String> AdList;
		 List<Integer> timesList;
		 List<String> timeList;
		 List<String> fromList;
		 List<String> logoList;
		 List<String> incomeList;
		 List<String> incomeumList;
		 List<String> nameList;
		 List<String> packgerList;
		 List<AppSignup> mSignupList;
		 
		/**
		 * Parameter names differ from the field names: timeslist fills timesList (the sign-up
		 * counts) and datelist fills timeList (the dates).
		 */
		public DataBaseOpeThread(Context mContext,List<String> adlist,List<Integer> timeslist,List<String> datelist,List<String> infroms,
				List<String> logoList,List<String> incomeList,
				List<String> incomeumList,List<String> nameList,List<String> packgerList) {
			this.mContext = mContext;
			AdList = adlist;
			timeList = datelist;
			fromList = infroms;
			timesList = timeslist;
			
			this.logoList = logoList;
			this.incomeList = incomeList;
			this.incomeumList = incomeumList;
			this.nameList = nameList;
			this.packgerList = packgerList;
		}
		@Override
		public void run() {
			AppInfoDAO appOpen = new AppInfoDAO(getApplicationContext());
			appOpen.InsertSignups(AdList, timesList, timeList, fromList,logoList,incomeList,incomeumList,nameList,packgerList);
		}
		
	}
	
	/**
	 * Counterpart of the hides in both getActListServer callbacks.
	 */
	private void showLoading() {
		findViewById(R.id.lvLoading).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Null until initView builds it; the null checks there and in onDestroy keep registration to
	 * one per instance.
	 */
	BroadcastReceiver mReceiver;
	
	/**
	 * Fetches the user's messages (request type 2018, status 1) and shows at most one
	 * withdrawal-result dialog, for the first message from "10000" whose content starts with 0 or
	 * 2.
	 */
	private void initMessageData() {
		String[] params = new String[] { "comapi", "" };
		params[1] = "{'t':2018,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'status':1}]}";

		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onSuccess(int code, String result) {
				Log.v("result", result);
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("status") == 0) {
						JSONObject message = obj.getJSONObject("message");
						JSONArray array = message
								.getJSONArray("usermessage");
						for (int i = 0; i < array.length(); i++) {
							JSONObject wd_message = (JSONObject) array.get(i);
							// Kept in fields, not locals, because the dialogs and their OK buttons
							// read withdr_icome, withdr_date and wd_id after this callback has
							// returned.
							msgfrom = wd_message.getString("msgfrom");
							wd_id = wd_message.getString("id");
							wd_content = wd_message.getString("content");

							if (msgfrom.equals("10000")) {
								// Content is split on "|": element 1 is the amount and element 2
								// the date, so "0|1250|…" gives amount "1250". Content with fewer
								// than three parts throws here, and the catch ends processing of
								// all messages.
								String[] strings = wd_content.split("\\|");
								withdr_icome = strings[1];
								withdr_date = strings[2];
								// The first character picks the dialog: 0 for success, 2 for
								// failure, 1 for none. The loop stops after the first dialog is
								// shown.
								if (wd_content.substring(0, 1).equals("0")) {

									showAlertsucess();
									break;
								}
								if (wd_content.substring(0, 1).equals("1")) {

								} else if (wd_content.substring(0, 1)
										.equals("2")) {
									showAlertfailure();
									break;
								}

							}

						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int code, Throwable arg0) {

			}
		});

	}
	
	private TextView tv_withdraw_income;
	private TextView tv_withdraw_date;
	private String withdr_icome;
	private String withdr_date;
	private String msgfrom;
	private String wd_id;
	private String wd_content;

	private void showAlertsucess() {
		View view = getLayoutInflater().inflate(
				R.layout.custom_dialog_returnwithdraw, null);
		tv_withdraw_income = (TextView) view.findViewById(R.id.tv_withdraw_income);
		tv_withdraw_date = (TextView) view.findViewById(R.id.tv_withdraw_date);
		// withdr_date is read by position: characters 5–6 give the month and 8–9 the day, which
		// fits a yyyy-MM-dd string.
		String month = withdr_date.substring(5, 7);
		String day = withdr_date.substring(8, 10);
		tv_withdraw_date.setText("您在" + month + "月" + day + "日申请的 ");
		// The amount is divided by 100, so "1250" is shown as 12.5元.
		float withdraw_income = Float.parseFloat(withdr_icome) / 100;
		tv_withdraw_income.setText(withdraw_income + "元 ");
		Button btnOk = (Button) view.findViewById(R.id.quest_button_ok);

		// Fixed dialog size of 270 × 230 dp, converted to pixels for the current screen density.
		final ShareDialog builder = new ShareDialog(this, SystemInfo.dip2px(getApplicationContext(), 270), SystemInfo.dip2px(getApplicationContext(), 230), view,
				R.style.dialog);
		builder.show();

		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The id sent is the one held in the field when the button is pressed. That is the
				// message that opened this dialog, because the poll loop stopped after showing it.
				setwithdrawMessage(wd_id);
				builder.dismiss();
			}

		});

	}

	private TextView tv_withdraw_failure;

	private void showAlertfailure() {
		View view = getLayoutInflater().inflate(
				R.layout.custom_dialog_returnwithdraw_failure, null);

		tv_withdraw_date = (TextView) view.findViewById(R.id.tv_withdraw_date);
		String month = withdr_date.substring(5, 7);
		String day = withdr_date.substring(8, 10);
		tv_withdraw_date.setText("您在" + month + "月" + day + "日申请的 ");
		tv_withdraw_failure = (TextView) view
				.findViewById(R.id.tv_withdraw_failure);
		float withdraw_income = Float.parseFloat(withdr_icome) / 100;
		tv_withdraw_failure.setText(withdraw_income + "元 ");
		Button btnOk = (Button) view.findViewById(R.id.quest_button_ok);

		// The failure layout gets a taller dialog, 270 × 280 dp.
		final ShareDialog builder = new ShareDialog(this, SystemInfo.dip2px(getApplicationContext(), 270), SystemInfo.dip2px(getApplicationContext(), 280), view,
				R.style.dialog);
		builder.show();

		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setwithdrawMessage(wd_id);
				builder.dismiss();
			}

		});

	}

	/**
	 * Sends request type 2011 with the given message ids and status 1. The reply is parsed only as
	 * far as reading status, and nothing on screen or in SystemSetting changes from it.
	 */
	private void setwithdrawMessage(String msdids) {
		String[] params = new String[] { "comapi", "" };
		params[1] = "{'t':2011,'c':[{'msgids':'" + msdids + "', 'status':1}]}";

		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					json.getInt("status");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int code, Throwable arg0) {

			}
		});
	}

	
}
