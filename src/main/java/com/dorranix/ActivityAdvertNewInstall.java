/*
 * Shows one advert's detail screen and drives the download, install and open flow for the app it
 * promotes, plus sharing the advert for a reward. The screen starts from the `Advert` (and, for
 * `from == 1`, the `AppSignup`) in the launching intent, builds a `FileInfo`, and hands downloads
 * to `DownloadService` through start intents. The service reports back by broadcast, and
 * `mReceiver` moves `current_op` and the button between download, install and open. The share and
 * open paths call `addIncome`, whose server reply is matched to a local save through the `addtype`
 * field.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AppSignup;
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

/**
 * Listens to clicks on the progress bar itself (registered in `initView`) and to the share and
 * download button ids handled in `onClick`.
 */
public class ActivityAdvertNewInstall extends Activity implements
		View.OnClickListener {
	//营销相关信息
	Advert advert;
	//标题相关信息
	TitleBar tbTitle;
	//下载相关信息
	AdvertTopTitleItem advertTop;
	/**
	 * Replaces `downloadbutton` while a download runs; the two are toggled between VISIBLE and
	 * GONE/INVISIBLE together.
	 */
	CustomProgressBar donwloadProgressbar;
	/**
	 * Its click opens the share popup through the `R.id.advert_share` case of `onClick`.
	 */
	CustomButton sharebutton;
	/**
	 * Its text, image and `current_op` always change together, so the label shown tells which
	 * branch the next tap takes.
	 */
	CustomButton downloadbutton;
	//任务相关信息
	DownloadAdvert downlaodadvert;
	// 下载信息
	FileInfo fileInfo = null;
	// 分享弹出窗口
	PopupWindow popupWindow;
	/**
	 * Dim overlay made visible by `showShare` and hidden again only by the popup's dismiss
	 * listener.
	 */
	View vwBlackScreen;
	// 分享信息
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	/**
	 * Rebuilt on every `showShare`; its order fixes the `position` values 0 to 4 that the item
	 * click switch relies on.
	 */
	private List<Map<String, Object>> shareList;
	// 本地文件名称
	String localFileName = "";
	// 本地文件存储
	String savePathString = "";
	// 包名信息
	String current_apkName="";
	// 安装包当前状态
	public static final int OP_DOWNLOAD = 0;
	/**
	 * These values are the only ones `current_op` takes; it starts at 0, which is `OP_DOWNLOAD`.
	 */
	public static final int OP_INSTALL = 1;
	public static final int OP_OPEN = 2;
	/**
	 * Log tag; the full class name is used.
	 */
	private static final String TAG = ActivityAdvertNewInstall.class.getName();
	// 当前安装包状态
	 private int current_op = 0;
	/**
	 * Set just before `addIncome` (2 for opening the app, 6 for sharing) and read only later, when
	 * the server replies, to pick which local income record to update.
	 */
	private int addtype=0;
	/**
	 * Amount passed to `addIncome`, kept in a field so the reply callback can store the same value
	 * locally.
	 */
	private int addincomevalue;
	/**
	 * Set to 0 in `onCreate`; the share reward in `mShareListener` is granted only while it is 0.
	 */
	private int showtype=0;
	public static ActivityAdvertNewInstall instance = null;
	/**
	 * Read from the "from" extra with a default of -1. A value of 1 also loads `mSignup`, and 0
	 * turns on several `LoggerDAO` calls.
	 */
	private int from = -1;
	/**
	 * Filled only when `from == 1`; it is passed on to `FileInfo` and, when opening, to the
	 * monitor service.
	 */
	private AppSignup mSignup;
	//是否开始下载
	private boolean isDownaload=false;
	/**
	 * The extras are read before the layout is set so that a missing advert can finish the screen
	 * before any view or receiver work.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化营销信息，根据传入的内容进行展示
		advert = (Advert) getIntent().getSerializableExtra("advert");  
	    // -1 when the extra is absent, in which case neither the signup nor the source-specific
	    // logging applies.
	    from = getIntent().getIntExtra("from", -1);
	    if(from==1){
	    	mSignup=(AppSignup) getIntent().getSerializableExtra("signup");
	    }
		setContentView(R.layout.activity_advert_app_detail);
	
		if (advert != null) {
			tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
			//初始化头部信息
			tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow,
					null, advert.getAdvert_name(), 0, null);
			// Sizes the left arrow as 13 by 22 dp, converted to pixels for this device.
			tbTitle.setLeftButtonLayout(
					SystemInfo.dip2px(getApplicationContext(), 13),
					SystemInfo.dip2px(getApplicationContext(), 22));
			tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
				
				@Override
				public void onRightButtonClick() {
					
				}
				
				@Override
				public void onLeftButtonClick() {
					// Gives the caller the same result as the back key in `onKeyDown`, so both
					// exits look alike.
					Intent intent = new Intent();
					intent.putExtra("ACTION", "ACTION_ADVERT_DETAIL");
					setResult(RESULT_OK, intent);					
					finish();
				}
			});

			//初始化业务相关信息
			initView();
			// Enables the share reward for this screen.
			showtype=0;
		} else {
			// With no advert nothing is built and no receiver is registered; `onDestroy` checks
			// `advert` for this reason.
			finish();
		}

	}

	/**
	 * 通过服务类名判断服务是否已启动
	 */
	private boolean MusicServiceIsStart(String className) {
		// Looks for a running service by class name, checking at most 60 entries from
		// `getRunningServices`.
		boolean isStart = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> mServiceList = am.getRunningServices(60);
		for (int i = 0; i < mServiceList.size(); i++) {
			if (className.equals(mServiceList.get(i).service.getClassName())) {
				isStart = true;
				break;
			}
		}
		return isStart;
	}

	/**
	 * Binds the views, fills the reward labels, then sets up sharing and finally the download
	 * state. `initInstall` comes last because it writes to `downloadbutton`, which must already be
	 * bound.
	 */
	private void initView() {
		vwBlackScreen = (View) findViewById(R.id.vwBlackScreen);
		//初始化业务信息
		advertTop = (AdvertTopTitleItem) findViewById(R.id.income_getincome);
		// Each label joins a fixed prefix, the advert's income value and a unit; for example, a
		// share income of 5 shows the prefix, "5" and the unit.
		advertTop.setshareIncome("分享得"+advert.getAdvert_share_income()+"块糖");
		advertTop.setViewIncome("浏览得"+advert.getAdvert_share_click_income()+"块糖");
		advertTop.setDownloadIncome("下载得"+advert.getAdvert_download_income()+"块糖");
		donwloadProgressbar = (CustomProgressBar) findViewById(R.id.advert_download_progressbar);
		donwloadProgressbar.setOnClickListener(this);
		sharebutton = (CustomButton) findViewById(R.id.advert_share);
		sharebutton.setButtonText("分享");
		sharebutton.setButtonImage(R.drawable.icon_advert_share);
		sharebutton.setButtonImageStyle(18, 15);
		sharebutton.setBackgroundResource(R.drawable.bg_button_blue);
		downloadbutton = (CustomButton) findViewById(R.id.advert_download);
		downloadbutton.setButtonText("立即下载");
		downloadbutton.setButtonImage(R.drawable.icon_advert_download);
		downloadbutton.setButtonImageStyle(18, 17);
		downloadbutton.setBackgroundResource(R.drawable.bg_button_red);
		downlaodadvert = (DownloadAdvert) findViewById(R.id.advert_download_layout);
		downlaodadvert.setVisibility(View.VISIBLE);
		//初始化广告基本信息
		downlaodadvert.initAdvertBaseInfo(advert);
		// `mHandler` ignores every message, so nothing the widget posts to it has any effect here.
		downlaodadvert.setMainHandler(mHandler);
		//初始化分享相关信息
		initSocialSDK();
		//初始化下载相关信息	
		initInstall();
	}

	/**
	 * Works out the server and local paths for the APK, builds the `FileInfo` passed to
	 * `DownloadService`, picks the starting button state, and registers the broadcast receiver.
	 */
	private void initInstall() {
		// 获取服务器端存储地址信息
		String localFileName=advert.getAdvert_weburl().substring(advert.getAdvert_weburl().lastIndexOf("/")+1);
		String serverurl=SystemSetting.SERVICE_ALIYUN_APK_URL+localFileName;
		// 本地存储apk地址
		savePathString = SystemSetting.BaseLocalPath+"/download/"+localFileName;
		File file = new File(savePathString);
		// The advert id is parsed as the `FileInfo` id, so a non-numeric id throws
		// `NumberFormatException` here. The same numeric id is what broadcasts are matched
		// against.
		fileInfo = new FileInfo(Integer.parseInt(advert.getAdvert_id()), serverurl,
				localFileName, advert.getAdvert_name(), 2, 0, 0);
		//设置关联的广告及报名信息
		fileInfo.setmAdvert(advert);
		if (from == 1) {
			fileInfo.setmSignup(mSignup);
		}
		// With no local file the button keeps its layout text and `current_op` stays
		// `OP_DOWNLOAD`.
		if (file.exists()) {
			// An empty result means the file could not be parsed as an APK, for example a partial
			// download, so it is offered for download again.
			String installname = getAPKInfo();
			if (installname.equals("")) {
				downloadbutton.setButtonText("下载");
				downloadbutton.setButtonImage(R.drawable.ico_advert_download_button);
				current_op = OP_DOWNLOAD;
			} else {
				// 判断是否已下载完成待安装
				if (SystemSetting.mInstallList.contains(advert.getAdvert_id())) {
					downloadbutton.setButtonText("安装");
					downloadbutton.setButtonImage(R.drawable.ico_advert_install_button);
					current_op = OP_INSTALL;
				} else {
					downloadbutton.setButtonText("下载");
					downloadbutton.setButtonImage(R.drawable.ico_advert_download_button);
					current_op = OP_DOWNLOAD;
				}
			}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("COM.DORRANIX.ACTION.ACTION_UPDATE");
		filter.addAction("COM.DORRANIX.ACTION.ACTION_FINISH");
		filter.addAction("COM.DORRANIX.ACTION.ACTION_FAILED");
		filter.addAction("COM.DORRANIX.ACTION.ACTION_PAUSE");
		filter.addAction("COM.DORRANIX.ACTION.ACTION_INSTALL");
		filter.addAction("ACTION_APP_OPEN");
		// This registration happens only when `advert` is non-null and is undone in `onDestroy`
		// under the same condition.
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Called from the `ACTION_INSTALL` broadcast with the advert id, not a package name, and
	 * switches the next tap to opening the app.
	 */
	private void hadInstalled(String packageName) {
		downloadbutton.setButtonText("体验应用");
		downloadbutton.setButtonImage(R.drawable.ico_advert_open_button);
		current_op = OP_OPEN;
		Log.v("current_apkName", current_apkName+"|"+packageName);
	}

	// 点击执行操作
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.advert_share:
			showShare(findViewById(R.id.advert_share));
			break;
		case R.id.advert_download:// 点击下载操作，对不同情况分别进行处理
			// On Wi-Fi the download starts at once. On any other connection the user must confirm
			// first, and with no connection only a toast is shown.
			if (current_op == OP_DOWNLOAD) {
				if (SystemInfo.isWifiConnected(this)) {
					if (!isDownaload) {
						// 直接点击下载
						downloadbutton.setVisibility(View.GONE);
						donwloadProgressbar.setVisibility(View.VISIBLE);
						donwloadProgressbar.setProgress(0);
						Intent downintent = new Intent(this,
								DownloadService.class);
						downintent
								.setAction("COM.DORRANIX.ACTION.ACTION_START");

						// The `from` code sent to the service is 2 by default and 4 for the signup
						// flow.
						fileInfo.setFrom(2);
						if (from == 1) {
							fileInfo.setFrom(4);
						}
						downintent.putExtra("fileInfo", fileInfo);
						startService(downintent);
						isDownaload=true;
						// Logs only for `from == 0`; the mobile-data path in `showQuestDialog`
						// writes no log.
						if(from==0){
						LoggerDAO.InsertLog(getApplication(), advert.getAdvert_id(), 4, 2);
						}
					}
				}
				else{
					if (SystemInfo.isNetworkConnected(this)) {
						// 提示是否下载
						showQuestDialog();
					}
					else{
						Toast.makeText(this, "当前没有网络", Toast.LENGTH_LONG).show();
					}
					
				}
			} else if (current_op == OP_INSTALL) {
				//获取安装包信息
				String installname = getAPKInfo();
				// The archive is checked again because the file may have been removed or damaged
				// since it finished downloading.
				if (installname.equals("")) {

					// 获取安装包数据失败时出现问题，需要从新下载
					current_op = OP_DOWNLOAD;
					downloadbutton.setVisibility(View.VISIBLE);
					donwloadProgressbar.setVisibility(View.INVISIBLE);
					downloadbutton.setButtonText("下载");
					downloadbutton.setButtonImage(R.drawable.ico_advert_download_button);
					downloadbutton
							.setEnabled(true);
				} else {
					// 启动安装操作
					Intent downintent = new Intent(this, DownloadService.class);
					startService(downintent);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(new File(savePathString)),
							"application/vnd.android.package-archive");
					startActivity(intent);
				}
			} else if (current_op == OP_OPEN) {
				// 执行打开行为
				PackageManager packageManager = getPackageManager();
				Intent intent = new Intent();
				// The launch intent is null when the package is not installed or has no launcher
				// activity. The `SystemInfo.hadApp` check below must also return a non-empty
				// result before anything is launched.
				intent = packageManager.getLaunchIntentForPackage(advert
						.getAdvert_packagename());
				if (!SystemInfo.hadApp(this, advert.getAdvert_name(), advert.getAdvert_packagename()).equals("")) {
					if (intent == null) {
						// 目前APP列表没有该APP
						System.out.println("APP not found!");
					} else {
						startActivity(intent);
						// 添加服务，进行监控操作
						if (Build.VERSION.SDK_INT >= 21) {
						    if(SystemSetting.usage_enable||SystemSetting.usage_setting){
						    	Intent monitorintent = new Intent(this,
										AppMonitorService.class);
								monitorintent
										.setAction("MONITOR_ACTION_START");
								monitorintent.putExtra("userid", SystemSetting.USERID);
								monitorintent.putExtra("imeiid", SystemSetting.IMID);

								// For `from == 0` the advert is passed; otherwise the signup goes
								// under the key "sigup". In both cases "from" is sent as 2.
								if (from == 0) {
									monitorintent.putExtra("advert", advert);
									monitorintent.putExtra("from", 2);
								} else {
									monitorintent.putExtra("sigup", mSignup);
									monitorintent.putExtra("from", 2);
								}
								startService(monitorintent);
						    }
						    else{
						    	addincomevalue = advert
										.getAdvert_download_income();
								addIncome("2", addincomevalue + "");
								addtype=2;
								if (from == 0) {
									LoggerDAO.InsertLog(getApplication(),
											advert.getAdvert_id(), 7, 2);
								} else {
									LoggerDAO.InsertLog(getApplication(),
											advert.getAdvert_id(), 8, 2);
								}
						    }
						  
						} else {
							// Below API 21 the monitor service is always started, with no
							// usage-flag check.
							Intent monitorintent = new Intent(this,
									AppMonitorService.class);
							monitorintent
									.setAction("MONITOR_ACTION_START");
							monitorintent.putExtra("userid", SystemSetting.USERID);
							monitorintent.putExtra("imeiid", SystemSetting.IMID);

							if (from == 0) {
								monitorintent.putExtra("advert", advert);
								monitorintent.putExtra("from", 2);
							} else {
								monitorintent.putExtra("sigup", mSignup);
								monitorintent.putExtra("from", 2);
							}
							startService(monitorintent);
						}

						Toast.makeText(getApplicationContext(),
								advert.getAdvert_name() + "正在打开", Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;
		case R.id.advert_download_progressbar:
			// Tapping the progress bar stops the transfer and shows "继续". Because `current_op`
			// stays `OP_DOWNLOAD`, the next tap sends a new start intent.
			Intent intent = new Intent(this, DownloadService.class);
			intent.setAction("COM.DORRANIX.ACTION.ACTION_STOP");
			intent.putExtra("fileInfo", fileInfo);
			Log.i(TAG, fileInfo.getName());
			startService(intent);
			downloadbutton.setVisibility(View.VISIBLE);
			donwloadProgressbar.setVisibility(View.INVISIBLE);
			downloadbutton.setButtonText("继续");
			isDownaload=false;
			break;
		default:
			break;
		}
	}

	// 提示是否使用移动网络下载
	private void showQuestDialog() {
		// Asks for confirmation before downloading over mobile data. On OK it repeats the Wi-Fi
		// start sequence and adds the extra "input" = 2.
		View quest = getLayoutInflater().inflate(R.layout.custom_dialog_quest,
				null);
		TextView tipInfo = (TextView) quest.findViewById(R.id.quest_tipInfo);
		tipInfo.setText("3G下载会消耗你的流量，是否确认下载！");
		Button okButton = (Button) quest.findViewById(R.id.quest_button_ok);
		Button cancelButton = (Button) quest
				.findViewById(R.id.quest_button_cancel);
		// The dialog is 260 by 140 dp, converted to pixels, and uses the `R.style.dialog` theme.
		final ShareDialog builder = new ShareDialog(this, 
				SystemInfo.dip2px(getApplicationContext(), 260),
				SystemInfo.dip2px(getApplicationContext(), 140), quest,
				R.style.dialog);
		builder.show();
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 点击确定开始下载

				builder.dismiss();
				downloadbutton.setVisibility(View.GONE);
				donwloadProgressbar.setVisibility(View.VISIBLE);
				donwloadProgressbar.setProgress(0);
				Intent downintent = new Intent(ActivityAdvertNewInstall.this,
						DownloadService.class);
				downintent.setAction("COM.DORRANIX.ACTION.ACTION_START");
				fileInfo.setFrom(2);
				if (from == 1) {
					fileInfo.setFrom(4);
				}
				downintent.putExtra("fileInfo", fileInfo);
				downintent.putExtra("input", 2);
				Log.i(TAG, fileInfo.getName());
				startService(downintent);
				// Set only after the user confirms; cancel leaves every download field unchanged.
				isDownaload=true;

			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 点击取消，窗口消失
				builder.dismiss();
			}
		});
	}

	/**
	 * Never handles anything; it exists so `DownloadAdvert` has a handler to hold.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	// 注册广播监听
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Progress is applied only when the broadcast id matches this file. If the bar is
			// hidden, for example after the screen was rebuilt during a running download, it is
			// shown again first.
			if ("COM.DORRANIX.ACTION.ACTION_UPDATE".equals(intent.getAction())) {//下载中更新进度条提示			
				int id = intent.getIntExtra("id", 0);
				if (id == fileInfo.getId()) {
					if (donwloadProgressbar.getVisibility() == View.INVISIBLE||donwloadProgressbar.getVisibility() ==View.GONE) {
						downloadbutton.setVisibility(View.GONE);
						donwloadProgressbar.setVisibility(View.VISIBLE);
					}					
					int finished = intent.getIntExtra("finished", 0);
					donwloadProgressbar.setProgress(finished);
				}
			} else if ("COM.DORRANIX.ACTION.ACTION_FINISH".equals(intent.getAction())) {//下载完成后提示
				// Matches by id from the sent `FileInfo`. The id string is recorded in
				// `mInstallList` only once, so a later `initInstall` finds it and shows "安装".
				FileInfo newfileInfo = (FileInfo) intent
						.getSerializableExtra("fileInfo");
				if (newfileInfo.getId() == fileInfo.getId()) {
					if (!SystemSetting.mInstallList.contains(fileInfo.getId() + "")) {
						SystemSetting.mInstallList.add(fileInfo.getId() + "");
					}
					current_op = OP_INSTALL;
					//提示安装
					downloadbutton.setVisibility(View.VISIBLE);
					donwloadProgressbar.setVisibility(View.INVISIBLE);
					downloadbutton.setButtonText("安装");
					downloadbutton
							.setButtonImage(R.drawable.ico_advert_install_button);
					downloadbutton
							.setEnabled(true);
				}
			} else if ("COM.DORRANIX.ACTION.ACTION_FAILED".equals(intent.getAction())) {
				// 初始化下载进度，等待下载开始
				isDownaload=false;
				downloadbutton.setVisibility(View.VISIBLE);
				donwloadProgressbar.setVisibility(View.INVISIBLE);
				downloadbutton.setButtonText("下载");
				current_op = OP_DOWNLOAD;				
				downloadbutton.setEnabled(true);
			} else if ("COM.DORRANIX.ACTION.ACTION_PAUSE".equals(intent.getAction())) {
				isDownaload=false;
				downloadbutton.setVisibility(View.VISIBLE);
				donwloadProgressbar.setVisibility(View.INVISIBLE);
				downloadbutton.setButtonText("继续");
				current_op = OP_DOWNLOAD;
				downloadbutton.setEnabled(true);
			} else if("COM.DORRANIX.ACTION.ACTION_INSTALL".equals(intent.getAction())){
				// Compared against the advert id string; only a match switches the screen to
				// `OP_OPEN`.
				String adid=intent.getStringExtra("adid");
				if(adid.equals(advert.getAdvert_id())){
					hadInstalled(adid);
				}
			}
		}
	};

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 广播只在广告信息有效时注册
		if (mReceiver != null && advert != null) {
			this.unregisterReceiver(mReceiver);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back returns the same result as the title-bar arrow. The two volume keys are consumed
		// and do nothing, and every other key falls through to the default handling.
		boolean bReturnVal = true;
		int nKeyCode = event.getKeyCode();
		switch(nKeyCode){
			case KeyEvent.KEYCODE_BACK:
				//按系统后退按钮
				Intent intent = new Intent();
				intent.putExtra("ACTION", "ACTION_ADVERT_DETAIL");
				setResult(RESULT_OK, intent);					
				finish();
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				//按音量增加键
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				//按音量减小键
				return true;
			}	
		
		bReturnVal =   super.onKeyDown(keyCode, event);
		return bReturnVal;
		}

	/**
	 * Parses the archive at `savePathString` and returns its package name, caching it in
	 * `current_apkName`. It returns "" when the parse yields null or throws.
	 */
	private String getAPKInfo() {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(savePathString,
					PackageManager.GET_ACTIVITIES);
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				String packageName = appInfo.packageName; // 得到包名
				current_apkName = packageName;
				return packageName;
			}
		} catch (Exception e) {

		}
		return "";
	}

	// 从url中获取文件名
	private String convertUrlToFileName(String url) {
		if (url.contains("/") && url.contains("http"))
			return url.substring(url.lastIndexOf("/") + 1, url.length());
		else
			return null;
	}

	// 分享信息初始化
	private void initSocialSDK() {
		// QQ and QZone share one key pair, and WeChat and Moments share another. The second WeChat
		// handler becomes the Moments target through `setToCircle(true)`.
		String appID = SystemSetting.QQKEY;
		String appSecret = SystemSetting.QQAPPSECRET;
		// 添加QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, appID, appSecret);
		qqSsoHandler.addToSocialSDK();

		// 添加QZone支持
		QZoneSsoHandler qzoneSsoHandler = new QZoneSsoHandler(this, appID,
				appSecret);
		qzoneSsoHandler.addToSocialSDK();

		// 添加微信支持
		String appId = SystemSetting.WXKEY;
		String appSecrect = SystemSetting.WXAPPSECRET;
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecrect);
		wxHandler.addToSocialSDK();

		// 添加微信朋友圈支持
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecrect);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 添加新浪微博支持
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSinaCallbackUrl(
				"http://sns.whalecloud.com");
		// 关闭授权过程中的Toast提示
		mController.getConfig().closeToast();
	}

	// 分享窗口设置，并设置相关处理行为
	private void showShare(View v) {
		// Shows a bottom popup with the share targets and dims the screen until it is dismissed.
		// Picking a target builds the tracked share link and calls `directShare`.
		vwBlackScreen.setVisibility(View.VISIBLE);
		View layout = getLayoutInflater().inflate(
				R.layout.popu_share_window, null);

		// The height of 180 is in pixels, not dp, so the popup layout's size depends on screen
		// density.
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				180);
		layout.setLayoutParams(layoutparam);

		GridView list = (GridView) layout.findViewById(R.id.gvShareList);

		// 初始化分享信息列表
		loadSharelist();
		SimpleAdapter adpater = new SimpleAdapter(this, shareList,
				R.layout.item_share_popu, new String[] { "logo", "text" },
				new int[] { R.id.share_logo, R.id.share_text });
		list.setAdapter(adpater);
		popupWindow = new PopupWindow(layout);
		popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// 使其聚集
		popupWindow.setFocusable(true);
		// 设置允许在外点击消失
		popupWindow.setOutsideTouchable(true);
		// 设置半透明背景
		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setFocusable(true);
		
		// 刷新状态
		popupWindow.update();

		// 动画效果
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		// 在屏幕底部居中显示
		popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Outside taps, the cancel button and picking an item all dismiss the popup, and every one
		// of them clears the overlay through this listener.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				vwBlackScreen.setVisibility(View.GONE);
			}
		});

		layout.findViewById(R.id.btcancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// 设置popwindow 的消失事件
						popupWindow.dismiss();
					}
				});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				popupWindow.dismiss();
				// 需要先经过加密
				String param=SystemSetting.USERID+"&"
						+advert.getAdvert_id();
				String Secretkey=dmSecret.encrypt(param);
				String encrypt_param = URLEncoder.encode(Secretkey);
				String url = SystemSetting.ADVERT_SHARE_URL+"?p="+encrypt_param;
				// The share image uses the last path segment of the logo URL, appended to the
				// image server base.
				String filename=advert.getAdvert_logo().substring(advert.getAdvert_logo().lastIndexOf("/")+1);
				UMImage image = new UMImage(ActivityAdvertNewInstall.this,SystemSetting.SERVICE_ALIYUN_IMAGE_URL+filename);
				String title = advert.getAdvert_name();
				String content = advert.getAdvert_tuijian();
				// Logged when a target is picked, before the share result is known, so it is
				// recorded even for cancelled shares.
				LoggerDAO.InsertLog(getApplication(), advert.getAdvert_id(), 10, 2);
				// Each position matches the entry at the same index in `loadSharelist`: WeChat
				// friend, Moments, QQ, QZone, Sina Weibo.
				switch (position) {
				case 0:
					SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
					WeiXinShareContent weixinContent = new WeiXinShareContent();
					weixinContent.setShareContent(content);
					weixinContent.setTitle(title);
					weixinContent.setTargetUrl(url);
					weixinContent.setShareImage(image);
					mController.setShareMedia(weixinContent);
					mController.directShare(ActivityAdvertNewInstall.this, platform,
							mShareListener);
					break;
				case 1:
					platform = SHARE_MEDIA.WEIXIN_CIRCLE;
					CircleShareContent circleMedia = new CircleShareContent();
					circleMedia.setShareContent(content);
					circleMedia.setTitle(title);
					circleMedia.setShareImage(image);
					circleMedia.setTargetUrl(url);
					mController.setShareMedia(circleMedia);
					mController.directShare(ActivityAdvertNewInstall.this, platform,
							mShareListener);
					break;
				case 2:
					platform = SHARE_MEDIA.QQ;
					QQShareContent qqShareContent = new QQShareContent();
					qqShareContent.setShareContent(content);
					qqShareContent.setTitle(title);
					qqShareContent.setShareImage(image);
					qqShareContent.setTargetUrl(url);
					mController.setShareMedia(qqShareContent);
					mController.directShare(ActivityAdvertNewInstall.this, platform,
							mShareListener);
					break;
				case 3:
					platform = SHARE_MEDIA.QZONE;
					QZoneShareContent qzone = new QZoneShareContent();
					qzone.setShareContent(content);
					qzone.setTitle(title);
					qzone.setShareImage(image);
					qzone.setTargetUrl(url);
					mController.setShareMedia(qzone);
					mController.directShare(ActivityAdvertNewInstall.this, platform,
							mShareListener);
					break;
				case 4:
					platform = SHARE_MEDIA.SINA;
					SinaShareContent sinaShareContent = new SinaShareContent();
						// For Weibo the title, recommendation text and link are all placed in the
						// body text, separated by spaces.
						sinaShareContent.setShareContent(title+" "+content+"  "+url);
						sinaShareContent.setTargetUrl(url);
						sinaShareContent.setShareImage(image);
					mController.setShareMedia(sinaShareContent);
					mController.directShare(ActivityAdvertNewInstall.this, platform,
							mShareListener);
					break;
				}

			}
		});
	}

	// 分享结果回调
	SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {
			// A code of 200 is success. Only then, and only while `showtype` is 0, is the share
			// reward claimed with type "6" and logged with code 9; 40000 only shows a cancel
			// toast.
			if (eCode == 200) {
				Toast.makeText(ActivityAdvertNewInstall.this, "分享成功",
						Toast.LENGTH_SHORT).show();
				if(showtype==0){
					addincomevalue=advert.getAdvert_share_income();
						addIncome("6", advert.getAdvert_share_income()+"");
						addtype=6;
					LoggerDAO.InsertLog(getApplication(), advert.getAdvert_id(), 9, 2);
				}				
			} else if (eCode == 40000) {
				Toast.makeText(getApplicationContext(), "用户取消分享",
						Toast.LENGTH_SHORT).show();
			} else if (eCode == 40000) {
				Toast.makeText(getApplicationContext(), "用户取消分享",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/** 使用SSO授权必须添加如下代码 **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK's SSO login returns through this activity result, so it must be forwarded to the
		// handler registered for that request code.
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		Log.v(TAG,"|"+( ssoHandler != null));
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			Log.v(TAG,resultCode+"|"+data);
		}
	}

	/**
	 * The keys "logo" and "text" must match the `from` array given to `SimpleAdapter` in
	 * `showShare`.
	 */
	private void loadSharelist() {
		shareList = new ArrayList<Map<String, Object>>();
		Map<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put("logo", R.drawable.bg_button_wechat);
		hashmap.put("text", "微信好友");
		shareList.add(hashmap);

		hashmap = new HashMap<String, Object>();
		hashmap.put("logo", R.drawable.bg_button_fc);
		hashmap.put("text", "朋友圈");
		shareList.add(hashmap);

		hashmap = new HashMap<String, Object>();
		hashmap.put("logo", R.drawable.bg_button_qq);
		hashmap.put("text", "QQ好友");
		shareList.add(hashmap);

		hashmap = new HashMap<String, Object>();
		hashmap.put("logo", R.drawable.bg_button_qzone);
		hashmap.put("text", "QQ空间");
		shareList.add(hashmap);

		hashmap = new HashMap<String, Object>();
		hashmap.put("logo", R.drawable.bg_button_weibo);
		hashmap.put("text", "新浪微博");
		shareList.add(hashmap);

	}
	
	// 增加糖果操作
	private void addIncome(String Opindex,String Opvalue){
		//向服务器提交糖果收益
		AsyncSocketClient socketClient = new AsyncSocketClient();

		// `AsyncSocketClient` takes the first element ("comapi") and the request body as its
		// parameters.
		String params[] = { "comapi", "" };

		// Builds a single-quoted JSON-style body with command 3011: user id, reward type, amount,
		// advert id as keyword, device id, and `infrom` 2.
		params[1] = "{'t':3011,'c':[{'userid':'"+SystemSetting.USERID+"', 'type':"+Opindex+", 'income':"+Opvalue+", 'keyword':'"+advert.getAdvert_id()+"', 'devid':'"+SystemSetting.IMID+"', 'infrom':2}]}";

		socketClient.execute(params);
		socketClient
				.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						try {
							JSONObject obj = new JSONObject(content);
							// Local records change only when `status` is 0 and the message is
							// "succeed"; any other reply leaves local state as it was.
							if (obj.getInt("status") == 0) {

								String message = obj.getString("message");
								Log.v("Message", message);
								if (message.equals("succeed")) {
									
									// `addtype` is read when the reply arrives, so a second claim
									// started before this reply changes which branch runs.
									if(addtype==6){
										UserDAO uDao = new UserDAO(ActivityAdvertNewInstall.this);
										uDao.saveUserIncome(3, addincomevalue, SystemSetting.CURRENT_USER);
										// Tells other screens the share state of this advert
										// changed, using the advert id as "shareid".
										Intent intent=new Intent("SHARE_INFO_CHANGED");
										intent.putExtra("shareid", advert.getAdvert_id());
										sendBroadcast(intent);
									}
									
									if(addtype==2){
										ConfigDAO config = new ConfigDAO(ActivityAdvertNewInstall.this);
										String openList = config.getValue("openstring");
										// Appends the advert id followed by "L," to the saved
										// "openstring" list; for advert "34" the list gains
										// "34L,".
										openList = openList + advert.getAdvert_id()+"L"+",";
										config.saveValue("openstring", openList);
										UserDAO uDao = new UserDAO(ActivityAdvertNewInstall.this);
										uDao.saveUserIncome(1, addincomevalue, SystemSetting.CURRENT_USER);
									}
									if(addtype==8){
										UserDAO uDao = new UserDAO(ActivityAdvertNewInstall.this);
										uDao.saveUserIncome(6, addincomevalue, SystemSetting.CURRENT_USER);
									}
									
								} 
							} 
						} catch (Exception e) {

							// Parse errors are only printed, and nothing is retried or shown to
							// the user.
							e.printStackTrace();
						}					

					}

					@Override
					public void onFailure(int statusCode, Throwable error) {

						// Network failures only show a toast. `addtype` and `addincomevalue` keep
						// their values until the next claim.
						Toast.makeText(getApplicationContext(), "服务器链接错误",Toast.LENGTH_SHORT).show();
					}
				});
	}
}
