/*
 * Shows the detail screen for one advert, or a fixed web page when the intent's "adkey" extra is
 * empty. In advert mode the advert is loaded from AdvertDAO, and initInstall sets the main button
 * to download, install or open from the installed apps, the local APK file and
 * SystemSetting.mInstallList. Clicks send start or stop requests to DownloadService, whose
 * progress, finish, failure, pause and install broadcasts come back through mReceiver. Sharing
 * uses a popup grid whose position picks the target, and mShareListener credits income through
 * addIncome in advert mode. The fields current_op, isDownaload, addtype and addincomevalue are
 * shared by click handlers, the receiver and the network callback.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.FileInfo;
import com.dorranix.service.AppMonitorService;
import com.dorranix.service.DownloadService;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.util.dmSecret;
import com.dorranix.widget.AdvertTopTitleItem;
import com.dorranix.widget.CustomButton;
import com.dorranix.widget.CustomProgressBar;
import com.dorranix.widget.DownloadAdvert;
import com.dorranix.widget.ShareDialog;
import com.dorranix.widget.TitleBarOld;
import com.umeng.analytics.MobclickAgent;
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

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//应用详情页
public class ActivityAdvertDetail extends Activity implements TitleBarOld.IXTitleBarListener,View.OnClickListener {
	private static final String TAG = ActivityAdvertDetail.class.getName();
	
	/**
	 * Set at the end of onCreate, and cleared in onDestroy only while it still points at that
	 * activity, so an older instance being destroyed never clears a newer one.
	 */
	public static ActivityAdvertDetail instance = null;
	
	/**
	 * Stays null in web-page mode, and advert mode finishes the activity when the lookup returns
	 * null; the share handler uses this null check to choose default share content.
	 */
	Advert advert;
	
	AdvertTopTitleItem advertTop; 
	
	TitleBar tbTitle;
	CustomButton sharebutton,downloadbutton;
	
	CustomProgressBar donwloadProgressbar;
	
	/**
	 * Built only by initInstall; mReceiver compares broadcast ids against its id, and the start
	 * and stop intents carry it to DownloadService.
	 */
	FileInfo fileInfo = null;
	
	PopupWindow popupWindow;
	
	private List<Map<String,Object>> shareList;
	/**
	 * initSocialSDK registers the platform handlers on this controller, showShare sends content
	 * through it, and onActivityResult forwards SSO results to it.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	String localFileName = ""; //本地apk文件名
	/**
	 * Filled by initInstall; getAPKInfo parses the archive at this path and the install intent
	 * points at it.
	 */
	String savePathString = ""; //本地apk存储路径
	
	WebView advertweb;
	View vwBlackScreen;
	
	/**
	 * Written only as a side effect of getAPKInfo when the archive parses.
	 */
	String current_apkName = "";
	public static final int OP_DOWNLOAD = 0; //下载操作
	public static final int OP_INSTALL = 1;  //安装操作
	public static final int OP_OPEN = 2; //打开操作
	
	/**
	 * Decides what a tap on the download button does; initInstall sets it first, then onClick,
	 * mReceiver and hadInstalled change it as the download and install progress.
	 */
	private int current_op = OP_DOWNLOAD;    //操作标示
	
	/**
	 * Read later in addIncome's asynchronous success callback, so a second credit sent before the
	 * first reply arrives overwrites the value that reply will see.
	 */
	private int addtype = 0;        //回调加币类型，2打开，6分享
	private int addincomevalue = 0; //加币数值
	
	/**
	 * mShareListener credits a share only when this is 0, so shares from the web page earn
	 * nothing.
	 */
	private int showtype = 0;     //显示模式 0 app , 1 NU 
	
	DownloadAdvert downlaodadvert;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String adkey = this.getIntent().getStringExtra("adkey");
		
		// An empty key selects the web-page layout; any other key is looked up as an advert id.
		if(adkey.equals("")){
			setContentView(R.layout.activity_advert_detail_qkt);
			
			// 自定义的titbar
			tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
			tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "7块糖", 0, null);
			tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 15), SystemInfo.dip2px(getApplicationContext(), 25));
			tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

				@Override
				public void onLeftButtonClick() {
					ActivityAdvertDetail.this.finish();
				}

				@Override
				public void onRightButtonClick() {
				}

			});
			
			initViewNu();
			
			showtype = 1;
		}
		else
		{
			setContentView(R.layout.activity_advert_app_detail);
			
			AdvertDAO aDao = new AdvertDAO(ActivityAdvertDetail.this);
			// A null result finishes the activity, but the rest of onCreate still runs, so
			// instance is set and the page start is still recorded.
			advert = aDao.getAdvertById(adkey);
			
			if(advert != null){
				// Same LoggerDAO.InsertLog call this class uses for every event, with a different
				// first code per action: 3 on viewing, 4 on starting a download, 7 on a credited
				// open, 9 on a credited share and 10 on choosing a share target.
				LoggerDAO.InsertLog(ActivityAdvertDetail.this, advert.getAdvert_id(), 3, 1);
				
				// 自定义的titbar
				tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
				tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, advert.getAdvert_name(), 0, null);
				tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13), SystemInfo.dip2px(getApplicationContext(), 22));
				tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
					
					@Override
					public void onLeftButtonClick() {
						ActivityAdvertDetail.this.finish();
					}
					
					@Override
					public void onRightButtonClick() {
					}
					
				});
					
				// Runs after the title bar is set up and needs advert to be non-null, which the
				// surrounding check guarantees.
				initView();
				
				showtype = 0;
			}else{
				finish();
			}
		}
		
		instance = this;
		
		//统计
		MobclickAgent.onPageStart("AppDetail");
	}

	/**
	 * The download button must be found and styled here before initInstall runs, because
	 * initInstall overwrites its text and image according to the install state.
	 */
	private void initView(){
		vwBlackScreen = findViewById(R.id.vwBlackScreen);
		
		advertTop = (AdvertTopTitleItem)findViewById(R.id.income_getincome);
		advertTop.setshareIncome("分享得" + advert.getAdvert_share_income() + "块糖");
		advertTop.setViewIncome("浏览得" + advert.getAdvert_share_click_income() + "块糖");
		advertTop.setDownloadIncome("下载得" + advert.getAdvert_download_income() + "块糖");
		
		donwloadProgressbar = (CustomProgressBar)findViewById(R.id.advert_download_progressbar);
		donwloadProgressbar.setOnClickListener(this);
		
		sharebutton = (CustomButton)findViewById(R.id.advert_share);
		sharebutton.setButtonText("分享");
		sharebutton.setButtonImage(R.drawable.icon_advert_share);
		sharebutton.setButtonImageStyle(18, 15);
		sharebutton.setBackgroundResource(R.drawable.bg_button_blue);
		
		downloadbutton = (CustomButton)findViewById(R.id.advert_download);
		downloadbutton.setButtonText("立即下载");
		downloadbutton.setButtonImage(R.drawable.icon_advert_download);
		downloadbutton.setButtonImageStyle(18, 17);
		downloadbutton.setBackgroundResource(R.drawable.bg_button_red);
		
		downlaodadvert = (DownloadAdvert)findViewById(R.id.advert_download_layout);
		// Only adverts of type 2 show the extra DownloadAdvert block; for others it keeps its
		// layout visibility.
		if(advert.getAdvert_type() == 2){
			downlaodadvert.setVisibility(View.VISIBLE);
			downlaodadvert.initAdvertBaseInfo(advert);
			downlaodadvert.setMainHandler(mHandler);
		}
		
		initSocialSDK();
		
		initInstall();
	}
	
	/**
	 * Web-page mode has no download button, no install check and no receiver registration; only
	 * the share button and the social handlers are set up.
	 */
	private void initViewNu(){
		advertweb = (WebView)findViewById(R.id.advertweb);
		
		vwBlackScreen = findViewById(R.id.vwBlackScreen);
		
		sharebutton = (CustomButton)findViewById(R.id.advert_share);
		sharebutton.setButtonText("分享");
		sharebutton.setButtonImage(R.drawable.ico_advert_share_button);
		sharebutton.setButtonImageStyle(18, 15);
		sharebutton.setBackgroundResource(R.drawable.bg_button_blue);
		
		advertweb.setVisibility(View.VISIBLE);
		advertweb.loadUrl(SystemSetting.BASE_SHARE_URL_NU);
		
		//社会化组件
		initSocialSDK();
	}
	
	/**
	 * Worked example: an advert weburl ending in "/dir/game.apk" gives the file name "game.apk",
	 * the download URL SERVICE_ALIYUN_APK_URL plus "game.apk", and the save path BaseLocalPath
	 * plus "/download/game.apk".
	 */
	private void initInstall(){
		//获取文件名称
		String localFileName = advert.getAdvert_weburl().substring(advert.getAdvert_weburl().lastIndexOf("/") + 1);
		String urlString = SystemSetting.SERVICE_ALIYUN_APK_URL + localFileName;
		Log.i("urlString", urlString);
		
		// 文件地址
		savePathString = SystemSetting.BaseLocalPath + "/download/" + localFileName;
		
		File file = new File(savePathString);
		
		// 临时信息,当作广播返回的文件载体
		fileInfo = new FileInfo(Integer.parseInt(advert.getAdvert_id()), urlString, localFileName, advert.getAdvert_name(), 1, 0, 0);
		
		fileInfo.setFrom(advert.getIncometype());
		fileInfo.setmAdvert(advert);
		
		//加入是否已经安装应用判断
		String apkName = SystemInfo.hadApp(ActivityAdvertDetail.this, advert.getAdvert_name(), advert.getAdvert_packagename());
		if(!apkName.equals("")){
			if(advert.getAdvert_packagename().equals("")){
				advert.setAdvert_packagename(apkName);
			}
			
			downloadbutton.setButtonText(getString(R.string.app_advert_open));
			downloadbutton.setButtonImage(R.drawable.ico_advert_open_button);
			current_op = OP_OPEN;
		}else{
			// When the file is missing neither branch runs, so the button keeps the "立即下载" text
			// from initView and current_op keeps its OP_DOWNLOAD default.
			if(file.exists()){
				// An empty package name means the archive could not be parsed, as with a partial
				// download, so it is downloaded again.
				if(getAPKInfo().equals("")){  //文件存在，但是安装包有错误
					downloadbutton.setButtonText("下载");
					downloadbutton.setButtonImage(R.drawable.ico_advert_download_button);
					current_op = OP_DOWNLOAD;
				}else{
					// mInstallList holds advert ids as strings, added by the finish broadcast; an
					// existing file whose id is not listed is not treated as a finished download
					// and is fetched again.
					if(SystemSetting.mInstallList.contains(advert.getAdvert_id())){ //已经下载但是没有安装成功
						downloadbutton.setButtonText("安装");
						downloadbutton.setButtonImage(R.drawable.ico_advert_install_button);
						current_op = OP_INSTALL;
					}else{
						downloadbutton.setButtonText("下载");
						downloadbutton.setButtonImage(R.drawable.ico_advert_download_button);
						current_op = OP_DOWNLOAD;
					}
				}
			}
		}
   			
		// The receiver is registered only on this advert-mode path.
		IntentFilter filter = new IntentFilter();

		filter.addAction("COM.DORRANIX.ACTION.ACTION_UPDATE");
		filter.addAction("COM.DORRANIX.ACTION.ACTION_FINISH");
		filter.addAction("COM.DORRANIX.ACTION.ACTION_FAILED");
		filter.addAction("COM.DORRANIX.ACTION.ACTION_PAUSE");
		//install
		filter.addAction("COM.DORRANIX.ACTION.ACTION_INSTALL");
		filter.addAction("ACTION_APP_OPEN");

		registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Called when an install broadcast carries this advert's id; switches the button to the open
	 * state so the next tap launches the app.
	 */
	private void hadInstalled(String adid){
		downloadbutton.setButtonText(getString(R.string.app_advert_open));
		downloadbutton.setButtonImage(R.drawable.ico_advert_open_button);
		current_op = OP_OPEN;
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.advert_share:
				showShare(findViewById(R.id.advert_share));
				
				break;
				
			case R.id.advert_download:
				if(current_op == OP_DOWNLOAD){
					// Wi-Fi starts the download at once, any other connection asks for
					// confirmation in showQuestDialog, and no connection only shows a toast.
					if(SystemInfo.isWifiConnected(ActivityAdvertDetail.this)){
						// Guards against starting a second download of the same file while one is
						// running; pause and failure broadcasts set it back to false.
						if(!isDownaload){
							downloadbutton.setVisibility(View.GONE);
							donwloadProgressbar.setVisibility(View.VISIBLE);
							donwloadProgressbar.setProgress(0);
							
							Intent intent = new Intent(this, DownloadService.class);
							intent.setAction("COM.DORRANIX.ACTION.ACTION_START");
							// Overrides the source that initInstall copied from the advert's
							// income type.
							fileInfo.setFrom(1);
							intent.putExtra("fileInfo", fileInfo);
							startService(intent);
							isDownaload = true;
							
							LoggerDAO.InsertLog(ActivityAdvertDetail.this, advert.getAdvert_id(), 4, 1);
						}
					}else{
						if(SystemInfo.isNetworkConnected(ActivityAdvertDetail.this))
						{
							showQuestDialog();
						}else{
							Toast.makeText(ActivityAdvertDetail.this, "当前没有网络", Toast.LENGTH_LONG).show();
						}
					}
				}else if(current_op == OP_INSTALL){ //安装操作
					// The archive is checked again at tap time because the file may have been
					// damaged or replaced since the finish broadcast; an unreadable file puts the
					// screen back into the download state.
					if(getAPKInfo().equals("")){ //文件存在，但是安装包有错误
						current_op = OP_DOWNLOAD;
						downloadbutton.setVisibility(View.VISIBLE);
						donwloadProgressbar.setVisibility(View.INVISIBLE);
						downloadbutton.setButtonText("下载");
						downloadbutton.setButtonImage(R.drawable.ico_advert_download_button);
						downloadbutton.setEnabled(true);
					}else{
						Intent downintent = new Intent(this,DownloadService.class);
						this.startService(downintent);
						
						Intent install = new Intent(Intent.ACTION_VIEW);
						// The install is handed to the system package installer through an
						// ACTION_VIEW intent with the APK MIME type.
						install.setDataAndType(Uri.fromFile(new File(savePathString)), "application/vnd.android.package-archive");
						startActivity(install);
					}
				}
				else if(current_op == OP_OPEN){   //打开操作
					PackageManager packageManager = getPackageManager();
					Intent intent=new Intent();
			        intent=packageManager.getLaunchIntentForPackage(advert.getAdvert_packagename());
			        
			        // Installation is checked again because the app may have been removed since
			        // initInstall; when it is gone, nothing happens and the button stays in the
			        // open state.
			        if(!SystemInfo.hadApp(ActivityAdvertDetail.this, advert.getAdvert_name(), advert.getAdvert_packagename()).equals("")){
			        	if (intent == null)
			            {
			                System.out.println("APP not found!");
			            }else{
			            	startActivity(intent);
			            	
			            	// On SDK 21 or later with both usage flags false, the open is credited
			            	// at once with type "2"; otherwise, and always below SDK 21, the
			            	// advert goes to AppMonitorService with income type 2.
			            	if(Build.VERSION.SDK_INT >= 21){
				            	if(!SystemSetting.usage_enable && !SystemSetting.usage_setting){
				            		//加币
									addincomevalue = advert.getAdvert_download_income();
									addIncome("2", String.valueOf(addincomevalue));
									addtype = 2;
				            		
									//记录
									LoggerDAO.InsertLog(ActivityAdvertDetail.this, advert.getAdvert_id(), 7, 1);
				            	}else{
				            		Intent monitorintent = new Intent(ActivityAdvertDetail.this,AppMonitorService.class);
			    	            	monitorintent.setAction("MONITOR_ACTION_START");
			    	            	
			    	            	advert.setIncometype(2);
			    	            	
			    	            	monitorintent.putExtra("advert", advert);
			    	            	monitorintent.putExtra("userid", SystemSetting.USERID);
			    	            	monitorintent.putExtra("imeiid", SystemSetting.IMID); 
			    	            	monitorintent.putExtra("from", 1);
			    	            	
			    	            	startService(monitorintent);
				            	}
			            	}else{
				            	//监视使用时间
			            		Intent monitorintent = new Intent(ActivityAdvertDetail.this,AppMonitorService.class);
		    	            	monitorintent.setAction("MONITOR_ACTION_START");
		    	            	
		    	            	advert.setIncometype(2);
		    	            	
		    	            	monitorintent.putExtra("userid", SystemSetting.USERID);
		    	            	monitorintent.putExtra("imeiid", SystemSetting.IMID); 
		    	            	monitorintent.putExtra("advert", advert);
		    	            	monitorintent.putExtra("from", 1);
		    	            	
		    	            	startService(monitorintent);
			            	}
			            	
							Toast.makeText(getApplicationContext(), advert.getAdvert_name() + "正在打开", Toast.LENGTH_LONG).show();
			            }
			        }
				}
				break;
				
			// Tapping the progress bar pauses: a stop request is sent, "继续" is shown and
			// current_op stays OP_DOWNLOAD, so the next button tap sends a new start request.
			case R.id.advert_download_progressbar:
				if (current_op == OP_DOWNLOAD) {
					if (isDownaload) {
						Intent intent = new Intent(this, DownloadService.class);
						intent.setAction("COM.DORRANIX.ACTION.ACTION_STOP");
						intent.putExtra("fileInfo", fileInfo);
						Log.i(TAG, fileInfo.getName());
						startService(intent);
						isDownaload = false;
						downloadbutton.setVisibility(View.VISIBLE);
						donwloadProgressbar.setVisibility(View.INVISIBLE);
						downloadbutton.setButtonText("继续");
						isDownaload = false;
					}
				}
				break;
		}
	}
	
	/**
	 * The OK handler repeats the Wi-Fi start path but also passes the extra "input" as 1 and
	 * writes no download log entry.
	 */
	private void showQuestDialog(){
		View view = getLayoutInflater().inflate(R.layout.custom_dialog_quest,null);
		TextView title = (TextView)view.findViewById(R.id.quest_tipInfo);
		title.setText("3G下载会消耗你的流量，是否确认下载！");
		Button btnOk = (Button)view.findViewById(R.id.quest_button_ok);
		Button btnCancel = (Button)view.findViewById(R.id.quest_button_cancel);
		
		final ShareDialog builder = new ShareDialog(ActivityAdvertDetail.this,SystemInfo.dip2px(getApplicationContext(), 260),
				SystemInfo.dip2px(getApplicationContext(), 140), view, R.style.dialog);
		
		builder.show();
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
				
				donwloadProgressbar.setVisibility(View.VISIBLE);
				donwloadProgressbar.setProgress(0);
				
				downloadbutton.setVisibility(View.GONE);
				isDownaload = true;
				Intent intent = new Intent(ActivityAdvertDetail.this, DownloadService.class);
				intent.setAction("COM.DORRANIX.ACTION.ACTION_START");
				fileInfo.setFrom(1);
				intent.putExtra("fileInfo", fileInfo);
				intent.putExtra("input", 1);
				Log.i(TAG, fileInfo.getName());
				startService(intent);
			}
		  });
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
			}
		  });
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws when the receiver was never registered, as in web-page mode or
		// when the advert lookup failed, so the exception is caught and only printed.
		if (mReceiver != null) {
			try{
				unregisterReceiver(mReceiver);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//统计
		MobclickAgent.onPageEnd("AppDetail");
		
		if (instance == this) {
			instance = null;
		}
	}
	
	/**
	 * Progress and finish broadcasts are filtered by fileInfo's id; failure and pause broadcasts
	 * are applied without an id check, and install broadcasts are matched by advert id string.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if ("COM.DORRANIX.ACTION.ACTION_UPDATE".equals(intent.getAction())) {
				int id = intent.getIntExtra("id", 0);  //收到更新状态的广播，这里进行进度条的更新
				// 改变应用内容进度条
				if (id == fileInfo.getId()) { //不是监听同一个应用去掉
					// When the screen was reopened during a running download, the first progress
					// broadcast swaps the button for the progress bar.
					if(donwloadProgressbar.getVisibility() == View.INVISIBLE || donwloadProgressbar.getVisibility() == View.GONE){
						downloadbutton.setVisibility(View.GONE);
						donwloadProgressbar.setVisibility(View.VISIBLE);
					}
					
					// The "finished" extra is passed straight to the progress bar, with 0 when it
					// is absent.
					int finished = intent.getIntExtra("finished", 0);
					donwloadProgressbar.setVisibility(View.VISIBLE);
					donwloadProgressbar.setProgress(finished);
				}
			} else if ("COM.DORRANIX.ACTION.ACTION_FINISH".equals(intent.getAction())) {  //收到完成广播，切换为安装按钮
				FileInfo newfileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
				if (newfileInfo.getId() == fileInfo.getId()) { //不是监听同一个应用去掉
					
					// The check keeps mInstallList free of duplicate ids when the same download
					// finishes again.
					if(!SystemSetting.mInstallList.contains(fileInfo.getId() + "")){
						SystemSetting.mInstallList.add(fileInfo.getId() + "");
					}
					
					current_op = OP_INSTALL;
					downloadbutton.setVisibility(View.VISIBLE);
					donwloadProgressbar.setVisibility(View.INVISIBLE);
					downloadbutton.setButtonText("安装");
					downloadbutton.setButtonImage(R.drawable.ico_advert_install_button);
					downloadbutton.setEnabled(true);
				}
			} else if ("COM.DORRANIX.ACTION.ACTION_FAILED".equals(intent.getAction())) { //收到失败广播，恢复下载按钮
					isDownaload = false;
					downloadbutton.setVisibility(View.VISIBLE);
					donwloadProgressbar.setVisibility(View.INVISIBLE);
					downloadbutton.setButtonText("下载");
					current_op = OP_DOWNLOAD;
					downloadbutton.setEnabled(true); 
			} else if ("COM.DORRANIX.ACTION.ACTION_PAUSE".equals(intent.getAction())) { //收到暂停广播，显示继续按钮
				isDownaload = false;
				downloadbutton.setVisibility(View.VISIBLE);
				donwloadProgressbar.setVisibility(View.INVISIBLE);
				downloadbutton.setButtonText("继续");
				current_op = OP_DOWNLOAD;
				downloadbutton.setEnabled(true); 
			} else if ("COM.DORRANIX.ACTION.ACTION_INSTALL".equals(intent.getAction())) {
				String adid = intent.getStringExtra("adid");
				// Compares the broadcast's advert id string with this screen's advert, so installs
				// of other adverts are ignored.
				if(adid.equals(advert.getAdvert_id())){
					hadInstalled(adid);	
				}
			}
		} 
	};
	
	@SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {  
        public void handleMessage(Message msg) {
        	
        }
    };                                                                                                                                      
    
    /**
     * vwBlackScreen dims the page while the popup is up, and the dismiss listener hides it again,
     * whether the popup closes through cancel, a pick or an outside touch.
     */
    private void showShare(View v){
    	vwBlackScreen.setVisibility(View.VISIBLE);
    	View view = getLayoutInflater().inflate(R.layout.popu_share_window, null);
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,SystemInfo.dip2px(getApplicationContext(), 180));
		view.setLayoutParams(layoutparam);
		
		GridView list = (GridView)view.findViewById(R.id.gvShareList);
		// The grid positions follow the order of loadSharelist, which the switch in the item click
		// handler relies on.
		loadSharelist();
		SimpleAdapter adpater = new SimpleAdapter(this,shareList,R.layout.item_share_popu,new String[] {"logo","text"},new int[] {R.id.share_logo,R.id.share_text});
		list.setAdapter(adpater);
    	
    	//创建并显示popWindow 
    	popupWindow = new PopupWindow(view); 
    	popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT); 
    	popupWindow.setHeight(SystemInfo.dip2px(getApplicationContext(), 180)); 
    	popupWindow.setFocusable(true);
    	popupWindow.setOutsideTouchable(true);
    	
    	ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));    
    	popupWindow.setBackgroundDrawable(dw);  
    	popupWindow.setFocusable(true);  
    	popupWindow.update(); 
    	popupWindow.setAnimationStyle(R.style.PopupAnimation);
    	
    	popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    	
    	popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() { 
    	    @Override
    	    public void onDismiss() { 
    	    	vwBlackScreen.setVisibility(View.GONE);
    	    } 
    	});

		//取消按钮
		view.findViewById(R.id.btcancel).setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) { 
				popupWindow.dismiss(); 
			}
		});
		
		//点击列表中的分享项
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				popupWindow.dismiss();
				
				String url; //分享超链接
				UMImage image; //分享图标
				String title;   //分享标题
				String content; //分享描述
				
				if(advert != null){
					// The user id and advert id are joined with "&", passed through
					// dmSecret.encrypt and URL-encoded, then sent as the "p" query parameter of
					// the share link.
					String param = SystemSetting.USERID + "&" + advert.getAdvert_id(); //作为参数串
					String encrypt = dmSecret.encrypt(param);  //将参数加密，以此标记不同用户来源的好友点击了广告
					String encrypt_param = URLEncoder.encode(encrypt);  //URLEncoder编码
					
					url = SystemSetting.ADVERT_SHARE_URL + "?p=" + encrypt_param; //完整的超链接
					
					//截取文件名称
					String filename = advert.getAdvert_logo().substring(advert.getAdvert_logo().lastIndexOf("/") + 1);
					image = new UMImage(ActivityAdvertDetail.this, SystemSetting.SERVICE_ALIYUN_IMAGE_URL + filename); //分享图标
					title = advert.getAdvert_name();  //分享标题
					content = advert.getAdvert_tuijian();  //分享内容
				}else{
					// advert is null only in web-page mode, so the home share page, the launcher
					// icon and fixed text are shared instead.
					url = SystemSetting.WEB_HOME_URL + "/dorranix_share.html"; //完整的超链接
					
					image = new UMImage(ActivityAdvertDetail.this,R.drawable.ic_launcher);
					title = "7块糖";
					content = "让糖衣炮弹来的更猛烈些吧";
				}
				
				//分享记录
				if(advert != null){
					LoggerDAO.InsertLog(ActivityAdvertDetail.this.getApplication(), advert.getAdvert_id(), 10, 1);
				}
				
				CircleShareContent circleMedia;
				WeiXinShareContent weixinContent;
				switch (position) {
				case 0: //微信
					SHARE_MEDIA platform0 = SHARE_MEDIA.WEIXIN;

			    	weixinContent = new WeiXinShareContent();
			    	weixinContent.setShareContent(content);
			    	weixinContent.setTitle(title);
			    	weixinContent.setTargetUrl(url);
			    	weixinContent.setShareImage(image);
			    	mController.setShareMedia(weixinContent);
			    	mController.directShare(ActivityAdvertDetail.this, platform0, mShareListener);
			    	
					break;
					
				case 1:  //朋友圈
					SHARE_MEDIA platform1 = SHARE_MEDIA.WEIXIN_CIRCLE;

			    	circleMedia = new CircleShareContent();
			    	circleMedia.setShareContent(content);
			    	circleMedia.setTitle(title);
			    	circleMedia.setShareImage(image);
			    	circleMedia.setTargetUrl(url);
			    	mController.setShareMedia(circleMedia);
			    	mController.directShare(ActivityAdvertDetail.this, platform1, mShareListener);
			    	
					break;
					
				case 2:   //QQ
					SHARE_MEDIA platform2 = SHARE_MEDIA.QQ;
			    	 
			    	QQShareContent qqShareContent = new QQShareContent();
			    	qqShareContent.setShareContent(content);
			    	qqShareContent.setTitle(title);
			    	qqShareContent.setShareImage(image);
			    	qqShareContent.setTargetUrl(url);
			    	mController.setShareMedia(qqShareContent);
			    	mController.directShare(ActivityAdvertDetail.this, platform2, mShareListener);
			    	
					break;
					
				case 3:   //QQ空间
					SHARE_MEDIA platform3 = SHARE_MEDIA.QZONE;

			    	QZoneShareContent qzone = new QZoneShareContent();
			    	qzone.setShareContent(content);
			    	qzone.setTitle(title);
			    	qzone.setShareImage(image);
			    	qzone.setTargetUrl(url);
			    	
			    	mController.setShareMedia(qzone);
			    	mController.directShare(ActivityAdvertDetail.this, platform3, mShareListener);
					
					break;
					
				case 4:   //新浪微博
					SHARE_MEDIA platform4 = SHARE_MEDIA.SINA;

			    	SinaShareContent sinaShareContent = new SinaShareContent();
			    	
			    	// This target gets the title, description and link joined into the text
			    	// itself, while the other targets set the title and link as separate fields.
			    	String sinacontent = title + " " + content + "  " + url;
			    	sinaShareContent.setShareContent(sinacontent);
			    	sinaShareContent.setTargetUrl(url);
			    	sinaShareContent.setShareImage(image);
			    	mController.setShareMedia(sinaShareContent);
			    	mController.directShare(ActivityAdvertDetail.this, platform4, mShareListener);
			    	
					break;
				}
			}
		});
    }
    
    //分享回调监听器
    SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,SocializeEntity entity) {
			if (stCode == 200) {
				Toast.makeText(ActivityAdvertDetail.this, "分享成功", Toast.LENGTH_SHORT).show();
				
				// Only advert mode credits a share, with type "6" and the advert's share income.
				if(showtype == 0){
					addincomevalue = advert.getAdvert_share_income();
					addIncome("6", String.valueOf(advert.getAdvert_share_income()));
					addtype = 6;
					
					//记录
					LoggerDAO.InsertLog(ActivityAdvertDetail.this.getApplication(), advert.getAdvert_id(), 9, 1);
				}
			} else if (stCode == 40000) {
				Toast.makeText(getApplicationContext(), "用户取消分享", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	//SSO授权回调
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
        Log.v(TAG, "|" + (ssoHandler != null));
        if(ssoHandler != null){
           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
           Log.v(TAG, resultCode + "|" + data);
        }
    }
	
  //适配器列表
	private void loadSharelist(){
		shareList = new ArrayList<Map<String,Object>>();
		
		Map<String,Object> hashmap = new HashMap<String, Object>();
		hashmap.put("logo", R.drawable.bg_button_wechat);
		hashmap.put("text", "微信好友信");
		shareList.add(hashmap);
		
		Map<String,Object> hashmap1 = new HashMap<String, Object>();
		hashmap1.put("logo", R.drawable.bg_button_fc);
		hashmap1.put("text", "朋友圈");
		shareList.add(hashmap1);
		
		Map<String,Object> hashmap2 = new HashMap<String, Object>();
		hashmap2.put("logo", R.drawable.bg_button_qq);
		hashmap2.put("text", "QQ好友");
		shareList.add(hashmap2);
		
		Map<String,Object> hashmap3 = new HashMap<String, Object>();
		hashmap3.put("logo", R.drawable.bg_button_qzone);
		hashmap3.put("text", "QQ空间");
		shareList.add(hashmap3);
		
		Map<String,Object> hashmap4 = new HashMap<String, Object>();
		hashmap4.put("logo", R.drawable.bg_button_weibo);
		hashmap4.put("text", "新浪微博");
		shareList.add(hashmap4);
	}
	
	/**
	 * Volume keys are consumed and do nothing, back finishes the activity, and all other keys go
	 * to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int keyCodeE = event.getKeyCode();
        switch (keyCodeE) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            	break;
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
	
	/**
	 * Returns the package name read from the archive at savePathString, or an empty string when
	 * the file is missing or cannot be parsed; callers use the empty result as a sign of a bad
	 * download.
	 */
	private String getAPKInfo() {
		PackageManager pm = getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(savePathString,
				PackageManager.GET_ACTIVITIES);
		String packageName = "";
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			packageName = appInfo.packageName; // 得到安装包名称
			current_apkName = packageName;
		}

		return packageName;
	}
	
	/**
	 * desc:将完整的url地址，截取fileName
	 * 
	 * @param url
	 * @return
	 */
	private String convertUrlToFileName(String url) {
		if (url.contains("/") && url.contains("http")) {
			int position = url.lastIndexOf("/");
			return url.substring(position + 1, url.length());
		} else {
			return null;
		}
	}
	
	
	/**
	 * True from a start request until a pause or failure broadcast, or until the progress bar is
	 * tapped to pause.
	 */
	private boolean isDownaload = false;
	
	int lasetRate = 0;
	int changeTimes = 0;
	
	/**设置分享内容，并初始化分享组件
	 * 
	 */
	private void initSocialSDK(){
	    UMQQSsoHandler qqHandler = new UMQQSsoHandler(this,SystemSetting.QQKEY,SystemSetting.QQAPPSECRET);
	    qqHandler.addToSocialSDK();
	    
	    QZoneSsoHandler qzoneHandler = new QZoneSsoHandler(this, SystemSetting.QQKEY,SystemSetting.QQAPPSECRET);
	    qzoneHandler.addToSocialSDK();
	    
	    UMWXHandler wxHandler = new UMWXHandler(ActivityAdvertDetail.this,SystemSetting.WXKEY,SystemSetting.WXAPPSECRET);
	    wxHandler.addToSocialSDK();
	    
	    UMWXHandler wxCircleHandler = new UMWXHandler(ActivityAdvertDetail.this,SystemSetting.WXKEY,SystemSetting.WXAPPSECRET);
	    wxCircleHandler.setToCircle(true);
	    wxCircleHandler.addToSocialSDK();
	    
	    mController.getConfig().setSsoHandler( new SinaSsoHandler() );
	    
	    mController.getConfig().setSinaCallbackUrl( "http://sns.whalecloud.com" );
		mController.getConfig().closeToast();   //关闭友盟分享提示
	}
	
	//加币操作
	private void addIncome(String incometype, String incomevalue){
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = {"comapi",""};
		params[1] = "{'t':3011,'c':[{" + "'userid':'" + SystemSetting.USERID + 
				"', 'type':" + incometype + ", 'income':" + incomevalue + ", 'keyword':'" + advert.getAdvert_id() + "', 'devid':'" 
				+ SystemSetting.IMID+"', 'infrom':2}]}";
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			
			@Override
			public void onSuccess(int code,String result) {
				try {
					JSONObject json = new JSONObject(result);
					// Local records change only when status is 0 and message is "succeed"; any
					// other reply, or a parse error, leaves them unchanged.
					if(json.getInt("status") == 0){
						String message = json.getString("message"); 
						Log.v("Message",message);
						
						if(message.equals("succeed")){
							// An open credit appends the advert id plus "L," to the stored
							// "openstring", so "5L," becomes "5L,12L," for advert 12, and then
							// saves the income under user income kind 1.
							if(addtype == 2){
								ConfigDAO config = new ConfigDAO(ActivityAdvertDetail.this);
								String openList = config.getValue("openstring");
								openList += (advert.getAdvert_id() + "L,");
								
								config.saveValue("openstring", openList);
								
								UserDAO uDao = new UserDAO(ActivityAdvertDetail.this);
								uDao.saveUserIncome(1,addincomevalue,SystemSetting.CURRENT_USER);
							}
							
							// A share credit saves the income under kind 3 and broadcasts
							// SHARE_INFO_CHANGED with the advert id.
							if(addtype == 6){
								UserDAO uDao = new UserDAO(ActivityAdvertDetail.this);
								uDao.saveUserIncome(3,addincomevalue,SystemSetting.CURRENT_USER);
								
								Intent intent = new Intent("SHARE_INFO_CHANGED");
								intent.putExtra("shareid", advert.getAdvert_id());
								ActivityAdvertDetail.this.sendBroadcast(intent);
							}
						}
					}
				} catch (Exception e) {
					
					e.printStackTrace();
				} 
			}
			
			@Override
			public void onFailure(int code,Throwable arg0) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
