/*
 * Shows the user one download task at a time and moves it through download, install and open, then
 * reports the open to the server. initView binds the views and calls initHanlder. While the user's
 * level is empty and fewer than five tasks are recorded, initHanlder registers a receiver for
 * DownloadService progress broadcasts and calls init to pick an advert. Otherwise it asks the
 * server to upgrade the user and finishes once the refreshed user is saved. current_op,
 * isDownaload, fileInfo and mAdvert are shared by the receiver, init and onClick, and they decide
 * what the single control button does next.
 */
package com.dorranix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.HttpImageCache;
import com.dorranix.layout.LayoutProgressNormal;
import com.dorranix.layout.LayoutStudentUnionHome;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.FileInfo;
import com.dorranix.pojo.UserInfo;
import com.dorranix.service.AppMonitorService;
import com.dorranix.service.DownloadService;
import com.dorranix.util.InstallInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTask extends Activity implements View.OnClickListener{
	
	public static String TAG = LayoutStudentUnionHome.class.getName();
	
	public static final String ACTIOIN_GO_TEAM_MANAGER = "ACTIOIN_GO_TEAM_MANAGER";
	public static final String ACTIOIN_SHOW_MESSGE = "ACTIOIN_SHOW_MESSGE";
	
	RelativeLayout llTask;
	LinearLayout llSuTask;
	LinearLayout llGoNext;
	TextView tvButtonText;
	TextView tvInfo;
	TextView tvSpeed;
	TextView tvFileName;
	ImageView item_logo;
	BroadcastReceiver mReceiver;
	LayoutProgressNormal rlProgress;
	ProgressBar pbProgress_download;	
	Button btNewRast;
	
	TitleBar tbTitle;
	UserInfo mUser;
	public Advert mAdvert;
	LinearLayout llAdvertReduce;
	TextView advert_reduce;
	public FileInfo fileInfo;
	private String savePathString;
	/**
	 * current_op holds one of these three values, and onClick branches on it. It normally advances
	 * from OP_DOWNLOAD to OP_INSTALL (setToInstall) to OP_OPEN (setToOpen), but init can jump
	 * straight to a later state when the file or app is already present.
	 */
	public static final int OP_DOWNLOAD=	0,OP_INSTALL=1,OP_OPEN=2;//当前的下载状态
	private int current_op=0;
	private int MSG;
	private Handler mainHandler=null;
	/**
	 * True while a download started from this screen is running. In the OP_DOWNLOAD state it makes
	 * the same button tap mean either start or stop.
	 */
	private boolean isDownaload=false;
	
	int screenWidth;
	int screenHeight;
	/**
	 * Width in pixels passed to rlProgress; initView sets it to the screen width minus 24dp.
	 */
	int progresswidth;

	private int inventTask=0;
	/**
	 * Number of completed-task records returned by UserDAO.getUserToast, refreshed on each init
	 * call.
	 */
	private int currentTaskCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invente);
		initView();
	}
	
	/**
	 * Binds the views, hides the speed text and progress bar until a download begins, and wires
	 * the title bar's left button to the message screen. It must finish before initHanlder,
	 * because init writes into these views.
	 */
	private void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		
		llTask = (RelativeLayout) findViewById(R.id.llTask);

		llGoNext = (LinearLayout) findViewById(R.id.llGoNext);
		llSuTask = (LinearLayout) findViewById(R.id.llSuTask);
		llAdvertReduce = (LinearLayout) findViewById(R.id.llAdvertReduce);
		tvButtonText = (TextView) findViewById(R.id.tvButtonText);
		
		advert_reduce = (TextView) findViewById(R.id.advert_reduce);
		tvFileName = (TextView) findViewById(R.id.tvFileName);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvSpeed.setVisibility(View.GONE);
		pbProgress_download = (ProgressBar) findViewById(R.id.pbProgress_download);
		pbProgress_download.setVisibility(View.GONE);
		item_logo = (ImageView) findViewById(R.id.item_logo);
		
		rlProgress = (LayoutProgressNormal) findViewById(R.id.rlProgress);
		
		findViewById(R.id.btDownloadControl).setOnClickListener(this);
		tbTitle = (TitleBar) findViewById(R.id.tbTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_message_top, null, "7块糖", 0, null);
		tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onRightButtonClick() {
			}
			@Override
			public void onLeftButtonClick() {
				showMessage();
			}
		});
		
		// For example, a 1080px-wide screen at density 3 gives 1080 - 72 = 1008px.
		progresswidth = screenWidth - SystemInfo.dip2px(this, 24.0F);
		
		initHanlder();
	}
	
	/**
	 * Only acts when the current user's level is an empty string. Below five recorded tasks it
	 * listens for download broadcasts and shows a task. At five or more it calls
	 * appendStudentUnion. With a non-empty level it does nothing further.
	 */
	private void initHanlder(){
		
		UserDAO uDAO = new UserDAO(getApplicationContext());
		List<String> toast = uDAO.getUserToast(SystemSetting.USERID);

		int currentTaskCount = toast.size();		
		
		Log.i("initStudentUnion", "initStudentUnion");

		if(SystemSetting.CURRENT_USER.getUserUlevel().equals("")){	
			if (currentTaskCount < 5)
			{
				
				// Every branch is skipped until init has built fileInfo, so broadcasts that arrive
				// while no advert is shown are dropped.
				mReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						if (fileInfo != null) {
							if ("COM.DORRANIX.ACTION.ACTION_UPDATE".equals(intent
									.getAction())) {
								int id = intent.getIntExtra("id", 0);
								// Update broadcasts can come for any file, so only the one whose
								// id matches the current advert moves this screen's progress bar.
								if (id == fileInfo.getId()) {
									int finished = intent.getIntExtra(
											"finished", 0);
									int speed = intent.getIntExtra("speed", 0);
									setDownLoadProgressInfo(finished, speed);
								}
							} else if ("COM.DORRANIX.ACTION.ACTION_FINISH"
									.equals(intent.getAction())) {
								FileInfo newfileInfo = (FileInfo) intent
										.getSerializableExtra("fileInfo");
								if (fileInfo != null
										&& newfileInfo.getId() == fileInfo
												.getId()) {
									// Ids are stored as strings, and the contains check keeps
									// duplicates out. init later checks this list to restore the
									// install button when the screen reopens.
									if (!SystemSetting.mInstallList
											.contains(fileInfo.getId() + "")) {
										SystemSetting.mInstallList
												.add(fileInfo.getId() + "");
									}
									setToInstall();
								}
							} else if ("COM.DORRANIX.ACTION.ACTION_FAILED"
									.equals(intent.getAction())) {
								// 下载失败
								setPause();
							} else if ("COM.DORRANIX.ACTION.ACTION_PAUSE"
									.equals(intent.getAction())) {
								// 暂停下载
								setPause();
							} else if ("ACTION_APP_OPEN"
									.equals(intent.getAction())) {
								// Sent by addIncome after the server accepts an open. The advert
								// id is remembered as opened, and the task count is re-read. At
								// five tasks with an empty level the user is upgraded; otherwise
								// init picks the next task.
								Advert ad = (Advert) intent.getSerializableExtra("advert");
								if(ad!=null){
									SystemSetting.mOpenList.add(ad.getAdvert_id());								
								}
								UserDAO uDAO = new UserDAO(getApplicationContext());
								List<String> toast = uDAO.getUserToast(SystemSetting.USERID);
								if(toast.size()>=5){
									if(SystemSetting.CURRENT_USER.getUserUlevel().equals("")){
										appendStudentUnion();
									}else{
										init(SystemSetting.CURRENT_USER);
									}
								}else{
									init(SystemSetting.CURRENT_USER);
								}
							} else if ("COM.DORRANIX.ACTION.ACTION_INSTALL"
									.equals(intent.getAction())) {
								// The install broadcast carries the advert id as a string, and
								// only the current advert switches to the open state.
								String adid = intent.getStringExtra("adid");
								if(mAdvert!=null&&adid.equals(mAdvert.getAdvert_id())){
									setToOpen();
								}
							}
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
	
				// On API 33 and above the receiver is registered as not exported, so other apps
				// cannot reach it. Broadcasts sent by this app's own components still arrive.
				if (Build.VERSION.SDK_INT >= 33) {
					registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(mReceiver, filter);
				}

				// Called after registration so that progress broadcasts for the advert chosen here
				// are not missed.
				init(SystemSetting.CURRENT_USER);
			}
			else if(currentTaskCount >= 5)
			{
				
				if(SystemSetting.CURRENT_USER.getUserUlevel().equals("")){
					
					appendStudentUnion();
				}
				else
				{
					getTaskInfo();
				}
			}
		}	
	
	}
	
	/**
	 * Refreshes the task count and fills the screen. A user with a level sees a full bar and the
	 * next-step panel. Otherwise the advert comes from AdvertDAO.getTaskAdvert. If there is none,
	 * the first advert from getLockAdverts that is not installed, has an income above 100 and is
	 * at most 30MB is marked as the task with setAdver_task(1) and saved. Then the download file,
	 * the button state and the step list are prepared.
	 */
	public void init(UserInfo user){	
		mUser=user;
		
		UserDAO uDAO=new UserDAO(this);		
		
		List<String> toast = uDAO.getUserToast(SystemSetting.USERID);

		currentTaskCount = toast.size();
		
		if(!user.getUserUlevel().equals("")){
			rlProgress.setProgress(5, 5, progresswidth);
			llSuTask.setVisibility(View.GONE);
			llGoNext.setVisibility(View.VISIBLE);
		}else{
			// For example, three recorded tasks draw the bar at 3 of 5.
			rlProgress.setProgress(currentTaskCount, 5, progresswidth);
			AdvertDAO aDao = new AdvertDAO(this);	
			mAdvert = aDao.getTaskAdvert();	
			if(mAdvert==null){

					List<String> openList =SystemSetting.mOpenList;
					InstallInfo install = new InstallInfo();

				List<Advert> advertlist = aDao.getLockAdverts(openList);
				for(Advert advert : advertlist){		
					if(!install.appHasInstall(getPackageManager(), advert.getAdvert_name(), advert.getAdvert_packagename())){
						// The first advert that qualifies wins, because of the break further down.
						// Size is in MB, as tvInfo shows.
						if(advert.getAdvert_income()>100&&advert.getAdvert_size()<=30){
							advert.setAdver_task(1);
							mAdvert=advert;
							aDao.updateAdvert(advert);
							// The break right after remove stops the for-each loop before it
							// advances, so the list is never iterated after being changed.
							for(Advert tadvert:SystemSetting.mCandyList){
								if(tadvert.getAdvert_id().equals(advert.getAdvert_id())){
									SystemSetting.mCandyList.remove(tadvert);
									break;
								}
							}
							break;
						}
					}						
				}
				
			}
			if(mAdvert != null){
				// Repeats the removal for the case where the advert came from getTaskAdvert, so
				// the chosen task never also appears in mCandyList.
				for(Advert tadvert:SystemSetting.mCandyList){
					if(tadvert.getAdvert_id().equals(mAdvert.getAdvert_id())){
						SystemSetting.mCandyList.remove(tadvert);
						break;
					}
				}
		
				LoggerDAO.InsertLog(this, mAdvert.getAdvert_id(), 3, 3);	
				String logo = mAdvert.getAdvert_logo();
				tvFileName.setText(mAdvert.getAdvert_name());
				tvInfo.setText(mAdvert.getAdvert_size()+"MB");
				
				if(!TextUtils.isEmpty(logo)){
					// Takes the text after the last slash, so ".../img/a.png" gives "a.png", which
					// is loaded from the image base URL. A logo with no slash is used whole.
					String logofile=logo.substring(logo.lastIndexOf("/")+1);
					HttpImageCache image=new HttpImageCache(this, SystemSetting.SERVICE_ALIYUN_IMAGE_URL+ logofile);
					image.into(item_logo);
				}
				
				advert_reduce.setText(mAdvert.getAdvert_tuijian());
				
				// The APK name is the last path segment of the advert's web URL. It is downloaded
				// from the APK base URL and saved under BaseLocalPath/download with the same name.
				String localFileName=mAdvert.getAdvert_weburl().substring(mAdvert.getAdvert_weburl().lastIndexOf("/")+1);
				String urlString=SystemSetting.SERVICE_ALIYUN_APK_URL+localFileName;
				Log.i("urlString",urlString);
				
				savePathString=SystemSetting.BaseLocalPath+"/download/"+localFileName;
				// The numeric advert id becomes the FileInfo id, which the receiver matches
				// against broadcast ids. A non-numeric id makes parseInt throw a
				// NumberFormatException.
				fileInfo=new FileInfo(Integer.parseInt(mAdvert.getAdvert_id()), urlString, localFileName, mAdvert.getAdvert_name(), 1, 0, 0);
				fileInfo.setmAdvert(mAdvert);
				current_op=OP_DOWNLOAD;
				File file=new File(savePathString);
				
				current_op=OP_DOWNLOAD;
				findViewById(R.id.ivIcon).setVisibility(View.VISIBLE);
				tvButtonText.setText("下载");
				
				// The install state needs all three checks: the file exists, it parses as an APK
				// (an incomplete file returns an empty package name), and its id is in
				// mInstallList.
				if(file.exists()){
					if(!getAPKInfo().equals("")){						
						if(SystemSetting.mInstallList.contains(mAdvert.getAdvert_id())){
							current_op=OP_INSTALL;						
							findViewById(R.id.ivIcon).setVisibility(View.GONE);
							tvButtonText.setText("安装");
						}
					}
				}
				
				// "installstring" is a comma-separated id list. Putting a comma in front of both
				// sides prevents partial matches: with "12,34," and id "4", ",4," is not found in
				// ",12,34,", while id "34" matches. The last id matches only if the list ends with
				// a comma.
				String InstallList = new ConfigDAO(this).getValue("installstring");
				if(("," + InstallList).indexOf("," + mAdvert.getAdvert_id() + ",")<0){
				}
				else{
					// If the app is also still present on the device, the open state overrides
					// download or install.
					if(!SystemInfo.hadApp(this,mAdvert.getAdvert_name(), mAdvert.getAdvert_packagename()).equals("")){
						current_op=OP_OPEN;
						findViewById(R.id.ivIcon).setVisibility(View.GONE);
						tvButtonText.setText(getString(R.string.app_advert_open));						
					}
				}	
				// Steps are separated by "|", which must be escaped because split takes a regex.
				// For example, "a|b" becomes the rows "1、a" and "2、b".
				if(mAdvert.getAdvert_candy_task_specification()!=null){
					String spe = mAdvert.getAdvert_candy_task_specification();
					String[] strs = spe.split("\\|");
					initspecification(strs);
				}
				
				findViewById(R.id.btDownloadControl).setVisibility(View.VISIBLE);
				
				Intent intent = new Intent("ACTION_SET_TASK_ADVERT");
				intent.putExtra("taskid", mAdvert.getAdvert_id());
				sendBroadcast(intent);
				
			}else{
				findViewById(R.id.vwAcNotask).setVisibility(View.VISIBLE);
			}		
		
		}
	}
	
	/**
	 * Sends request 3013 with the user and device ids. On status 0 it keeps the adid of each
	 * activity whose memberid is this user and whose infrom is "1", stores them as task records,
	 * sets hasgetTask and re-runs init. mShareList is replaced with an empty list first. A failure
	 * leaves the screen as it was.
	 */
	private void getTaskInfo(){
		String[] params = {"comapi", ""};
		StringBuilder sb = new StringBuilder();
		sb.append("{'t':3013,'c':[{'userid':'");
		sb.append(SystemSetting.USERID);
		sb.append("','devid':'");
		sb.append(SystemSetting.IMID);
		sb.append("', 'acttype':2}]}");
		params[1] = sb.toString();

		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject json = new JSONObject(content);
					int status = json.getInt("status");	
					if(status == 0){
						
						JSONArray actlist = json.getJSONObject("message").getJSONArray("actlist");
						
						List<String> adList = new ArrayList<String>();
						SystemSetting.mShareList = new ArrayList<>();
						
						for(int i=0;i<actlist.length();i++){
							JSONObject act = actlist.getJSONObject(i);
							if(act.getString("memberid").equals(SystemSetting.USERID) && act.getString("infrom").equals("1")){
								adList.add(act.getString("adid"));
							}
						
						}
						
						UserDAO uDao = new UserDAO(getApplicationContext());
						uDao.addUserToasts(adList);
						
						SystemSetting.hasgetTask = 1;
						
						init(SystemSetting.CURRENT_USER);
				
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Throwable error) {
			}
		});
		
	}
	
	private void initspecification(String[] strs) {
		// Clearing the old rows first keeps repeated init calls from stacking duplicate steps.
		llAdvertReduce.removeAllViews();

		for(int i=0; i < strs.length; i++)
		{
			TextView tv = new TextView(this);
			tv.setTextColor(Color.rgb(100, 100, 100));
			tv.setText((i+1) + "、" + strs[i]);
			llAdvertReduce.addView(tv);
		}
	}
	
	/**
	 * Returns the package name read from the archive at savePathString, or "" when the file is
	 * missing or does not parse. Callers use a non-empty result as proof of a complete APK.
	 */
	private String getAPKInfo(){
		PackageManager pm=getPackageManager();
		PackageInfo info=pm.getPackageArchiveInfo(savePathString,PackageManager.GET_ACTIVITIES);
		String packageName="";
		if(info!=null){
			ApplicationInfo appInfo=info.applicationInfo;
			packageName=appInfo.packageName;
		}
		return packageName;
    }
	
	/**
	 * The value goes straight to the bar, and setToInstall later uses 100 for done. Setting
	 * isDownaload makes the next tap stop the download.
	 */
	public void setDownLoadProgressInfo(int progress, int speed)
	{
		tvInfo.setVisibility(View.GONE);
		tvSpeed.setVisibility(View.VISIBLE);
		pbProgress_download.setVisibility(View.VISIBLE);
		pbProgress_download.setProgress(progress);
		
		findViewById(R.id.ivIcon).setVisibility(View.GONE);
		tvButtonText.setText("暂停");
		isDownaload = true;
		
		tvSpeed.setText(speed + "K/S");
	}
	
		/**
		 * Switching current_op here makes the next button tap launch the installer instead of
		 * restarting the download.
		 */
		public void setToInstall()
		{
			tvInfo.setVisibility(View.GONE);
			tvSpeed.setVisibility(View.VISIBLE);
			pbProgress_download.setVisibility(View.VISIBLE);
			pbProgress_download.setProgress(100);
			tvSpeed.setText("下载完成");
			
			isDownaload = false;
			findViewById(R.id.ivIcon).setVisibility(View.GONE);
			tvButtonText.setText("安装");
			current_op = OP_INSTALL;
		}
		
		/**
		 * Sets OP_OPEN, so the next tap launches the app and starts income tracking.
		 */
		public void setToOpen()
		{
			tvInfo.setVisibility(View.VISIBLE);
			tvSpeed.setVisibility(View.GONE);
			pbProgress_download.setVisibility(View.GONE);
			pbProgress_download.setProgress(0);
			tvInfo.setText("已安装");
			
			findViewById(R.id.ivIcon).setVisibility(View.GONE);
			tvButtonText.setText(getString(R.string.app_advert_open));
			current_op = OP_OPEN;
		}
		
		/**
		 * Shows the paused state and clears isDownaload, so the next tap starts the download again.
		 */
		public void setPause()
		{
			tvInfo.setVisibility(View.GONE);
			tvSpeed.setVisibility(View.VISIBLE);
			pbProgress_download.setVisibility(View.VISIBLE);
			tvSpeed.setText("已暂停");
			findViewById(R.id.ivIcon).setVisibility(View.GONE);
			tvButtonText.setText("继续");
			isDownaload = false;
		}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btDownloadControl:			
			if(current_op==OP_DOWNLOAD){					
					
				if (fileInfo != null)
				{
					
					if(!isDownaload){
						// Downloads start only on Wi-Fi. On mobile data a tap does nothing, and
						// the toast appears only when there is no network at all.
						if(SystemInfo.isWifiConnected(this))
						{
							//开始下载
							tvInfo.setVisibility(View.GONE);
							tvSpeed.setVisibility(View.VISIBLE);
							pbProgress_download.setVisibility(View.VISIBLE);
							tvSpeed.setText("");
							Intent intent = new Intent(this, DownloadService.class);
							intent.setAction("COM.DORRANIX.ACTION.ACTION_START");

							fileInfo.setFrom(3);
							intent.putExtra("fileInfo", fileInfo);
							findViewById(R.id.ivIcon).setVisibility(View.GONE);
							tvButtonText.setText("暂停");			

							startService(intent);
							isDownaload = true;					
							
							LoggerDAO.InsertLog(getApplication(), mAdvert.getAdvert_id(), 4, 3);
							
						}
						else {
							
							if (!SystemInfo.isNetworkConnected(this)) {
								Toast.makeText(this, "当前没有网络", Toast.LENGTH_LONG).show();
							}
						}								
					}else{
						// Stopping sends ACTION_STOP and shows the paused state at once, without
						// waiting for the service's pause broadcast.
						Intent intent = new Intent(this, DownloadService.class);
						intent.setAction("COM.DORRANIX.ACTION.ACTION_STOP");
						intent.putExtra("fileInfo", fileInfo);
						Log.i(TAG, fileInfo.getName());
						startService(intent);
						isDownaload = false;
						setPause();
					}
				}					
					
			}else if(current_op==OP_INSTALL){
				// 下载的安装包可以解析时才安装
				if(!getAPKInfo().equals("")){
					Intent downintent = new Intent(this, DownloadService.class);
					startService(downintent);
					//安装apk
			    	Intent install = new Intent(Intent.ACTION_VIEW);
			    	install.setDataAndType(Uri.fromFile(new File(savePathString)), "application/vnd.android.package-archive");
					startActivity(install); 
				}
			}else if(current_op==OP_OPEN){
				//判断是否启动应用				
				PackageManager packageManager = getPackageManager();
				Intent intent=new Intent();
				// getLaunchIntentForPackage returns null when the package has no launcher
				// activity, which the null check below handles.
				intent = packageManager.getLaunchIntentForPackage(mAdvert.getAdvert_packagename());
				
				if(SystemInfo.hadApp(this,mAdvert.getAdvert_name(), mAdvert.getAdvert_packagename()).equals("")){
					
				}
				else {
					if (intent == null) {
						System.out.println("APP not found!");
					} else {
						
						startActivity(intent);						
						
						// On API 21 and above, when neither usage flag is set, the open is
						// reported straight to the server with addIncome("2","0"). Otherwise
						// AppMonitorService is started with the advert. Below API 21 the monitor
						// is always used, with income type 2 set on the advert.
						if(Build.VERSION.SDK_INT>=21)
						{ 
							if (!SystemSetting.usage_enable && !SystemSetting.usage_setting )
							{
								addIncome("2","0");
							}
							else
							{								
								Intent monitorintent = new Intent(this, AppMonitorService.class);
								monitorintent.setAction("MONITOR_ACTION_START");
								monitorintent.putExtra("userid",SystemSetting.USERID);
								monitorintent.putExtra("imeiid",SystemSetting.IMID);
								monitorintent.putExtra("advert",mAdvert);
								monitorintent.putExtra("from", 3);
								startService(monitorintent);
							}
						}
						else
						{
							Intent monitorintent = new Intent(this, AppMonitorService.class);
							monitorintent.setAction("MONITOR_ACTION_START");
							mAdvert.setIncometype(2);
							monitorintent.putExtra("userid",SystemSetting.USERID);
							monitorintent.putExtra("imeiid",SystemSetting.IMID);
							monitorintent.putExtra("advert",mAdvert);
							monitorintent.putExtra("from", 3);
							startService(monitorintent);
						}
	
						Toast.makeText(getApplicationContext(), mAdvert.getAdvert_name() + "正在打开" , Toast.LENGTH_LONG).show();
					}
				}
			}			
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is registered only on the fewer-than-five path, hence the null check. The
		// try block absorbs the exception unregisterReceiver throws for a receiver that is not
		// registered.
		super.onDestroy();
		if(mReceiver!=null){
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showMessage()
	{
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(this, ActivityMessageHome.class));
			startActivityForResult(intent, 10);

	}
	
	/**
	 * Sends request 2009. On status 0 it deletes all of the user's task records before refreshing
	 * the user, so the count starts again from zero. A failure is ignored.
	 */
	private void appendStudentUnion()
	{
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		StringBuilder sb = new StringBuilder();
		sb.append("{'t':2009,'c':[{'userid':'");
		sb.append(SystemSetting.USERID);
		sb.append("','status':1,'type':2}]}");
		params[1] = sb.toString();
		
		Log.i("TAG",params[1]);
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject json = new JSONObject(content);
					int status = json.getInt("status");	
					if(status == 0){

						UserDAO uDAO = new UserDAO(getApplicationContext());
						uDAO.deleteAllTask(SystemSetting.USERID);
						getUserUmbrella();
					
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error) {
			}
		});
	}
	
	/**
	 * Sends request 2013 and updates CURRENT_USER in place. It rebuilds up to three children, each
	 * with up to three of its own children, and ignores entries beyond the third. It then saves
	 * the user, returns RESULT_OK and finishes the activity.
	 */
	private void getUserUmbrella(){
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		StringBuilder sb = new StringBuilder();
		sb.append("{'t':2013,'c':[{'userid':'");
		sb.append(SystemSetting.USERID);
		sb.append("'}]}");
		params[1] = sb.toString();
		client.execute(params);
		
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject json = new JSONObject(content);
					int status = json.getInt("status");
					try {
						if(status == 0){
							JSONObject message = json.getJSONObject("message");
							getUserFromJson(message.getJSONObject("user"), SystemSetting.CURRENT_USER);
							JSONArray array = message.getJSONArray("childs");
							
							// All three child slots are cleared first, so a reply with fewer
							// children leaves no stale entries.
							SystemSetting.CURRENT_USER.setChildA(null);
							SystemSetting.CURRENT_USER.setChildB(null);
							SystemSetting.CURRENT_USER.setChildC(null);
							
							for(int i=0;i<array.length();i++){
								JSONObject cJson = array.getJSONObject(i);
								UserInfo cUser = getUserFromJson(cJson);
								JSONArray cArray = cJson.getJSONArray("childs");
								for(int n=0;n<cArray.length();n++){
									JSONObject gJson = cArray.getJSONObject(n);
									UserInfo gUser = getUserFromJson(gJson);
									if(n == 0){
										cUser.setChildA(gUser);
									}else if(n == 1){
										cUser.setChildB(gUser);
									}else if(n == 2){
										cUser.setChildC(gUser);
									}
								}
								if(i == 0){
									SystemSetting.CURRENT_USER.setChildA(cUser);
								}else if(i == 1){
									SystemSetting.CURRENT_USER.setChildB(cUser);
								}else if(i == 2){
									SystemSetting.CURRENT_USER.setChildC(cUser);
								}
							}
							
							
							UserDAO uDAO = new UserDAO(getApplicationContext());
							uDAO.saveUser(SystemSetting.CURRENT_USER);
							setResult(Activity.RESULT_OK);
							ActivityTask.this.finish();
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error) {

			}
		});
	}
	
	/**
	 * Fields are read in order, and the first missing key stops the reading. For example, a
	 * missing "vipstep" leaves the step, logo and umbrella income unset while the name, id, count
	 * and level are filled.
	 */
	private UserInfo getUserFromJson(JSONObject cUser){
		UserInfo user = new UserInfo();
		try {
			user.setUserName(cUser.getString("userName"));
			user.setUserId(cUser.getString("userId"));
			user.setUserUCount(cUser.getInt("childCount"));
			user.setUserUlevel(cUser.getString("userLevel"));
			Log.i("lelvel",cUser.getString("userLevel"));
			user.setUserStep(cUser.getInt("vipstep"));
			user.setUserLogo(cUser.getString("image"));
			user.setUserIncomeUmbrellaTotal(cUser.getInt("userIncomeUm"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * Updates only the count, level and umbrella income of an existing user, so other fields on
	 * CURRENT_USER keep their values.
	 */
	private void getUserFromJson(JSONObject cUser,UserInfo user){
		try {
			user.setUserUCount(cUser.getInt("childCount"));
			user.setUserUlevel(cUser.getString("userLevel"));
			user.setUserIncomeUmbrellaTotal(cUser.getInt("userIncomeUm"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends request 3011 with the income type, value and current advert id. When the message is
	 * "succeed", it records the task, clears the task mark that init set, saves the advert, and
	 * broadcasts ACTION_APP_OPEN, which this screen's receiver uses to move to the next task or
	 * upgrade. It also broadcasts ACTION_RELOAD_ADVERT.
	 */
	private void addIncome(String incometype,String incomevalue){
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		StringBuilder sb = new StringBuilder();
		sb.append("{'t':3011,'c':[{'userid':'");
		sb.append(SystemSetting.USERID);
		sb.append("', 'type':");
		sb.append(incometype);
		sb.append(", 'income':");
		sb.append(incomevalue);
		sb.append(", 'keyword':'");
		sb.append(mAdvert.getAdvert_id());
		sb.append("', 'devid':'");
		sb.append(SystemSetting.IMID);
		sb.append("', 'infrom':2}]}");
		params[1] = sb.toString();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject json = new JSONObject(content);
					int status = json.getInt("status");	
					if(status == 0){
						String message = json.getString("message");
						Log.v("Message", message);
						if(message.equals("succeed")){
							new UserDAO(getApplicationContext()).addUserToast(mAdvert.getAdvert_id(), SystemSetting.USERID);
							mAdvert.setAdver_task(0);
							new AdvertDAO(getApplicationContext()).updateAdvert(mAdvert);
							Intent intent = new Intent("ACTION_APP_OPEN");
							intent.putExtra("advert", mAdvert);
							getApplicationContext().sendBroadcast(intent);
							
							Intent intent11 = new Intent("ACTION_RELOAD_ADVERT");
							getApplicationContext().sendBroadcast(intent11);
							
							LoggerDAO.InsertLog(getApplication(), mAdvert.getAdvert_id(), 7, 3);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Throwable error) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
