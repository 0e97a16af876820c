/*
 * A custom LinearLayout that shows one task advert, lets the user download, install or open it,
 * and shows the user's progress toward five tasks. The host builds it from XML, calls
 * setMainHandler so button clicks can be reported, then calls init with the user; init picks the
 * advert, sets the starting button state and tells the rest of the app by broadcast. Outside
 * download and install events call the public set* methods, which change current_op and
 * isDownaload. onClick reads those two fields to start or stop DownloadService, launch the package
 * installer, or open the app and then start AppMonitorService or report income to the server.
 */
package com.dorranix.layout;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.R;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.FileInfo;
import com.dorranix.pojo.UserInfo;
import com.dorranix.service.AppMonitorService;
import com.dorranix.service.DownloadService;
import com.dorranix.util.InstallInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * 学生联盟布局
 */
public class LayoutStudentUnionHome extends LinearLayout implements
		View.OnClickListener {
	ImageView item_logo;// logo
	/**
	 * Values of current_op; the download control button acts on whichever one is set.
	 */
	public static final int OP_DOWNLOAD = 0;// 下载
	public static final int OP_INSTALL = 1;// 安装
	public static final int OP_OPEN = 2;// 打开
	/**
	 * Values put under the "ACTION" key of the Bundle sent through mainHandler, telling the host
	 * which button was pressed.
	 */
	public static final String ACTIOIN_SHOW_MESSGE = "ACTIOIN_SHOW_MESSGE";
	public static final String ACTIOIN_GO_TEAM_MANAGER = "ACTIOIN_GO_TEAM_MANAGER";
	public static String TAG = LayoutStudentUnionHome.class.getName();
	private Context mContext;
	LayoutProgressNormal rlProgress; // 进度
	TextView advert_reduce;
	private ImageView ivIcon;//图片
	public Advert mAdvert;
	public FileInfo fileInfo;
	Button btNewRast;
	TextView tvFileName;// 文件名称
	TextView tvInfo;// 文件信息
	TextView tvSpeed;// 下载速度
	TextView tvButtonText;// 按钮
	/**
	 * Number of entries UserDAO returns for the current user in init, used as the progress value
	 * out of 5.
	 */
	private int currentTaskCount;
	LinearLayout llAdvertReduce;
	private Handler mainHandler;
	/**
	 * The what code for messages obtained from mainHandler; both are set together in
	 * setMainHandler.
	 */
	private int MSG;
	private int inventTask = 0;
	/**
	 * Starts as download; only init, setToInstall and setToOpen change it.
	 */
	private int current_op = OP_DOWNLOAD;
	ProgressBar pbProgress_download;// 下载的进度条
	/**
	 * Set in init once an advert is chosen; getAPKInfo and the install branch of onClick both read
	 * it, so both depend on init having found an advert.
	 */
	private String savePathString;// apk文件存放路径
	/**
	 * True while a download is taken to be running; within OP_DOWNLOAD, onClick uses it to choose
	 * between start and stop.
	 */
	private boolean isDownaload = false;
	RelativeLayout llTask;
	LinearLayout llGoNext;
	LinearLayout llSuTask;
	TitleBar tbTitle;
	int screenHeight,screenWidth;
	int progresswidth;
	UserInfo mUser;

	/**
	 * 加载布局并初始化控件
	 */
	public LayoutStudentUnionHome(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setMainHandler must be called before the title bar's left button or btNewRast is
		// clicked, since both post their message through this handler.
		mainHandler = null;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as the root attaches the layout's children to it, and
		// initView's findViewById calls rely on that, so inflation must come first.
		layoutInflater.inflate(R.layout.layout_studentunion_home, this);
		mContext = context;
		initView();
	}
	/**
	 * 初始化控件并计算进度条宽度
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		llTask = (RelativeLayout) findViewById(R.id.llTask);
		llGoNext = (LinearLayout) findViewById(R.id.llGoNext);
		llSuTask = (LinearLayout) findViewById(R.id.llSuTask);
		llAdvertReduce = (LinearLayout) findViewById(R.id.llAdvertReduce);
		tvButtonText = (TextView) findViewById(R.id.tvButtonText);
		advert_reduce = (TextView) findViewById(R.id.advert_reduce);
		btNewRast=(Button)findViewById(R.id.btNewRast);
		tvFileName = (TextView) findViewById(R.id.tvFileName);
		ivIcon = (ImageView) findViewById(R.id.ivIconL);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvSpeed.setVisibility(View.GONE);
		pbProgress_download = (ProgressBar) findViewById(R.id.pbProgress_download);
		pbProgress_download.setVisibility(View.GONE);
		item_logo = (ImageView) findViewById(R.id.item_logo);
		rlProgress = (LayoutProgressNormal) findViewById(R.id.rlProgress);
		// Both clickable buttons share onClick, which tells them apart by view id.
		findViewById(R.id.btDownloadControl).setOnClickListener(this);
		btNewRast.setOnClickListener(this);
		tbTitle=(TitleBar)findViewById(R.id.tbTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_message_top, null,"7块糖", 0, null);
		// The unread badge reflects the static flag at construction time only; nothing here
		// refreshes it later.
		tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onRightButtonClick() {
				
			}
			@Override
			public void onLeftButtonClick() {
				// Sends ACTIOIN_SHOW_MESSGE to the host through mainHandler, using the what code
				// given to setMainHandler.
				Message msg=mainHandler.obtainMessage(MSG);
				Bundle bundle = new Bundle();
				bundle.putString("ACTION", LayoutStudentUnionHome.ACTIOIN_SHOW_MESSGE);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		});
		// Width handed to rlProgress on every progress update: the screen width in pixels minus
		// what SystemInfo.dip2px returns for 24.
		progresswidth=screenWidth-SystemInfo.dip2px(getContext(), 24);
	}

	public void init(UserInfo user) {
		mUser=user;
		UserDAO uDAO = new UserDAO(mContext);
		currentTaskCount = uDAO.getUserToast(SystemSetting.USERID).size();
		Log.i(TAG, currentTaskCount + "|任务数");
		// A non-empty user level means the tasks are already done, so progress shows a full 5 of 5
		// and the go-next panel replaces the task panel, with no advert loaded.
		if(!user.getUserUlevel().equals(""))
		{
			rlProgress.setProgress(5, 5, progresswidth);
			llSuTask.setVisibility(View.GONE);
			llGoNext.setVisibility(View.VISIBLE);
		}
		else
		{
			rlProgress.setProgress(currentTaskCount, 5, progresswidth);
			AdvertDAO aDao = new AdvertDAO(mContext);
			// Prefers an advert already stored as the task; a new one is picked from the lock
			// adverts only when none is stored.
			mAdvert = aDao.getTaskAdvert();
			if(mAdvert==null)
			{
				List<String> openList = SystemSetting.mOpenList;
				InstallInfo install = new InstallInfo();
				List<Advert> adList = aDao.getLockAdverts(openList);
				// Takes the first advert that is not installed and has income above 100 and size
				// at most 30, marks it as the task and saves it, so the next init finds it through
				// getTaskAdvert. For example, income 150 with size 25 qualifies, while size 31 or
				// income exactly 100 is skipped.
				for (Advert advert : adList) {
					if(!install.appHasInstall(mContext.getPackageManager(), advert.getAdvert_name(),advert.getAdvert_packagename()))
					{
						System.out.println(advert.getAdvert_income()+"|"+advert.getAdvert_size());
						if(advert.getAdvert_income()>100&&advert.getAdvert_size()<=30)
						{
							advert.setAdver_task(1);
							mAdvert=advert;
							aDao.updateAdvert(advert);
							break;
						}
						
					}
				}
			}
			if(mAdvert!=null)
			{
				// Drops the chosen advert from the shared candy list. The loop stops right after
				// the removal, so iteration does not continue over the changed list.
				for (Advert tadvert : SystemSetting.mCandyList) {
					if(tadvert.getAdvert_id().equals(mAdvert.getAdvert_id()))
					{
						SystemSetting.mCandyList.remove(tadvert);
						break;
					}
				}
				addlog(3);
				String logo = mAdvert.getAdvert_logo();
				tvFileName.setText(mAdvert.getAdvert_name());
				tvInfo.setText(mAdvert.getAdvert_size()+"MB");
				if (!(TextUtils.isEmpty(logo))) {
					// Keeps only the part after the last slash, so ".../img/a.png" becomes
					// "a.png", and loads it from the image server into the logo view.
					String logofile = logo.substring(logo.lastIndexOf("/") + 1);
					HttpImageCache image = new HttpImageCache(mContext, SystemSetting.SERVICE_ALIYUN_IMAGE_URL
							+ logofile);
					image.into(item_logo);
				}
					advert_reduce.setText(mAdvert.getAdvert_tuijian());
					// The file name is taken from the web URL the same way; the download URL is
					// the APK server base plus that name, and the local copy goes under
					// BaseLocalPath/download/.
					String localFileName = mAdvert.getAdvert_weburl()
							.substring(mAdvert.getAdvert_weburl().lastIndexOf("/") + 1);
					String urlString = SystemSetting.SERVICE_ALIYUN_APK_URL + localFileName;
					Log.i("urlString", urlString);
					savePathString = SystemSetting.BaseLocalPath
							+ "/download/" + localFileName;
					// The advert id must be numeric text, because Integer.parseInt throws on
					// anything else.
					fileInfo = new FileInfo(
							Integer.parseInt(mAdvert.getAdvert_id()), urlString,
							localFileName, mAdvert.getAdvert_name(), 1, 0, 0);
					fileInfo.setmAdvert(mAdvert);
					current_op = OP_DOWNLOAD;
					File file = new File(savePathString);
					current_op = OP_DOWNLOAD;
					ivIcon.setVisibility(View.VISIBLE);
					tvButtonText.setText("下载");
					// The button state is decided in order: download by default, then install if
					// the file exists, parses as an APK and its id is in mInstallList, then open
					// if the app is recorded and installed. Each later check overrides the earlier
					// ones.
					if (file.exists() && !getAPKInfo().equals("")&&SystemSetting.mInstallList.contains(mAdvert.getAdvert_id())) {
						current_op = OP_INSTALL;
						ivIcon.setVisibility(View.GONE);
						tvButtonText.setText("安装");
					}
					ConfigDAO config=new ConfigDAO(mContext);
					String InstallList = config.getValue("installstring");
					// Prefixing a comma lets the first id match too. With installstring "12,34,",
					// id 34 finds ",34," in ",12,34,", while id 3 finds no ",3,".
					if (("," + InstallList).indexOf("," + mAdvert.getAdvert_id() + ",") >= 0&&!SystemInfo.hadApp(mContext,mAdvert.getAdvert_name(),mAdvert.getAdvert_packagename()).equals("")) {
						current_op = OP_OPEN;
						ivIcon.setVisibility(View.GONE);
						tvButtonText.setText(mContext
								.getString(R.string.app_advert_open));
					}
					if(mAdvert.getAdvert_candy_task_specification()!=null)
					{
						// split takes a regex, so the bar is escaped; "A|B" becomes two lines,
						// "1、A" and "2、B".
						String[] specifications=mAdvert.getAdvert_candy_task_specification().split("\\|");
						initspecification(specifications);
					}
					this.findViewById(R.id.btDownloadControl).setVisibility(View.VISIBLE);
					// 更新目前的缓存中的候选广告
					Intent intent=new Intent("ACTION_SET_TASK_ADVERT");
					intent.putExtra("taskid", mAdvert.getAdvert_id());
					mContext.sendBroadcast(intent);
			}
			else
			{
				// When no advert qualifies, only the no-task view is shown and the download button
				// stays as inflated.
				this.findViewById(R.id.vwNotask).setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void initspecification(String[] strs) {
		// Clearing first means a repeated init replaces the steps rather than appending to them.
		llAdvertReduce.removeAllViews();
		for (int i=0;i<strs.length;i++) {
			TextView tv=new TextView(getContext());
			tv.setTextColor(Color.rgb(100, 100, 100));
			tv.setText((i+1)+"、"+strs[i]);
			llAdvertReduce.addView(tv);
		}
	}
	
	/**
	 * Returns the package name of the APK at savePathString, or an empty string when the file is
	 * missing or does not parse. Callers compare the result with "" to decide whether installing
	 * is possible.
	 */
	private String getAPKInfo() {
		PackageManager pManager = mContext.getPackageManager();
		String packageName = "";
		PackageInfo pInfo = pManager.getPackageArchiveInfo(savePathString,
				PackageManager.GET_ACTIVITIES);
		if (pInfo != null) {
			ApplicationInfo appInfo = pInfo.applicationInfo;
			// 得到包名
			packageName = appInfo.packageName;
		}
		return packageName;
	}

	private String convertUrlToFileName(String url) {
		if (!url.contains("/") || !url.contains("http")) {
			return null;
		}
		return url.substring(url.lastIndexOf("/") + 1, url.length());
	}

	/**
	 * 　进度改变方法 setFinish
	 */
	public void setFinish() {
		// Same end state as init gives a user with a level: full progress and the go-next panel.
		llSuTask.setVisibility(View.GONE);
		llGoNext.setVisibility(View.VISIBLE);
		rlProgress.setProgress(5, 5, progresswidth);
		
	}
	
	/**
	 * 　进度改变方法 setProgress
	 * @param progress
	 */
	public void setProgress(int progress) {
		// Progress is always out of 5 tasks.
		rlProgress.setProgress(progress, 5, progresswidth);
	}
	
	/**
	 * 设置下载进度值/飘网速 setDownLoadProgressInfo
	 * @param progress
	 * @param speed
	 */
	public void setDownLoadProgressInfo(int progress, int speed) {// 进度
		// Marks the download as running, so the next button click stops it instead of starting it.
		tvInfo.setVisibility(View.GONE);
		tvSpeed.setVisibility(View.VISIBLE);
		pbProgress_download.setVisibility(View.VISIBLE);
		pbProgress_download.setProgress(progress);
		ivIcon.setVisibility(View.GONE);
		tvButtonText.setText("暂停");
		isDownaload = true;
		tvSpeed.setText(speed + "K/S");// 下载速度
	}

	/**
	 * 下载完成的回调函数 setToInstall
	 */
	public void setToInstall() {
		// Called when a download completes; from here the button launches the installer.
		tvInfo.setVisibility(View.GONE);
		tvSpeed.setVisibility(View.VISIBLE);
		pbProgress_download.setVisibility(View.VISIBLE);
		pbProgress_download.setProgress(100);
		tvSpeed.setText("下载完成");
		isDownaload = false;
		ivIcon.setVisibility(View.GONE);
		tvButtonText.setText("安装");
		current_op = OP_INSTALL;
	}

	/**
	 * 安装完成的回调函数 setToOpen
	 */
	public void setToOpen() {
		// Called after installation; the progress bar is hidden and reset, and the button opens
		// the app.
		tvInfo.setVisibility(View.VISIBLE);
		tvSpeed.setVisibility(View.GONE);
		pbProgress_download.setVisibility(View.GONE);
		pbProgress_download.setProgress(0);
		tvInfo.setText("已安装");
		ivIcon.setVisibility(View.GONE);
		tvButtonText.setText(mContext.getString(R.string.app_advert_open));
		current_op = OP_OPEN;
	}

	/**
	 * 暂停的回调函数 setPause
	 */
	public void setPause() {
		// The progress bar keeps its last value, and current_op stays OP_DOWNLOAD, so the next
		// click restarts the download.
		tvInfo.setVisibility(View.GONE);
		tvSpeed.setVisibility(View.VISIBLE);
		pbProgress_download.setVisibility(View.VISIBLE);
		tvSpeed.setText("已暂停");
		isDownaload = false;
		ivIcon.setVisibility(View.GONE);
		tvButtonText.setText("继续");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btDownloadControl: 
			//如果是没有操作的状态则,设置为下载的操作
			if (current_op == OP_DOWNLOAD) {
				if (!isDownaload) {
					addlog(4);
					// Downloads start only on Wi-Fi. Without Wi-Fi the toast appears only when
					// there is no network at all, so on mobile data the click does nothing beyond
					// the log entry.
					if (SystemInfo.isWifiConnected(mContext)) {
						tvInfo.setVisibility(View.GONE);
						tvSpeed.setVisibility(View.VISIBLE);
						pbProgress_download.setVisibility(View.VISIBLE);
						// With no fileInfo (init found no advert), the views switch to progress
						// mode but no service is started.
						if (fileInfo != null) {
							tvSpeed.setText("");
							Intent intent = new Intent(mContext,
									DownloadService.class);
							intent.setAction("COM.DORRANIX.ACTION.ACTION_START");
							fileInfo.setFrom(3);
							intent.putExtra("fileInfo", fileInfo);
							if (ivIcon != null) {
								ivIcon.setVisibility(View.GONE);
							}
							tvButtonText.setText("暂停");
							Log.i(TAG, fileInfo.getName());
							mContext.startService(intent);
							isDownaload = true;
						}
					} else {
						if (!SystemInfo.isNetworkConnected(mContext)){
							Toast.makeText(mContext, "当前没有网络", Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Stop path: asks DownloadService to stop this file and shows the paused
					// state.
					Intent intent = new Intent(mContext, DownloadService.class);
					intent.setAction("COM.DORRANIX.ACTION.ACTION_STOP");
					intent.putExtra("fileInfo", fileInfo);
					Log.i(TAG, fileInfo.getName());
					mContext.startService(intent);
					isDownaload = false;
					setPause();
				}
			} else if (current_op == OP_INSTALL) {// 如果是安装的状态,只需要申请安装apk即可
				// The installer opens only when the saved file still parses as an APK; otherwise
				// the click does nothing.
				if (!getAPKInfo().equals("")) {
					Intent intent = new Intent(mContext, DownloadService.class);
					mContext.startService(intent);
					Intent openIntent = new Intent(Intent.ACTION_VIEW);
					openIntent.setDataAndType(Uri.fromFile(new File(
							savePathString)),
							"application/vnd.android.package-archive");
					mContext.startActivity(openIntent);
				}
			} else if (current_op == OP_OPEN) {// 打开已经安装的程序

				PackageManager packageManager = mContext.getPackageManager();
				Intent intent = new Intent();
				// The launch intent may be null even when hadApp reports the app; in that case
				// only a console line is printed.
				intent = packageManager.getLaunchIntentForPackage(mAdvert
							.getAdvert_packagename());
				if (!SystemInfo.hadApp(mContext, mAdvert.getAdvert_name(),mAdvert.getAdvert_packagename()).equals("")) {
					if (intent == null) {
						System.out.println("APP not found!");
					} else {
						mContext.startActivity(intent);
						// On API 21 and above, the monitor service starts only if a usage flag is
						// set; otherwise income type "2" with value "0" is reported at once. Below
						// 21 the monitor always starts, with income type 2 set on the advert.
						if(Build.VERSION.SDK_INT>=21)
						{
							if(SystemSetting.usage_enable||SystemSetting.usage_setting)
							{
								//开启自动服务
								Intent monitorintent=new Intent(mContext,AppMonitorService.class);
								monitorintent.setAction("MONITOR_ACTION_START");
								monitorintent.putExtra("userid", SystemSetting.USERID);
								monitorintent.putExtra("imeiid", SystemSetting.IMID);
								monitorintent.putExtra("advert", mAdvert);
								monitorintent.putExtra("from", 3);
								mContext.startService(monitorintent);
							}
							else
							{
								addIncome("2","0");
							}
						}
						else {
							Intent monitorintent=new Intent(mContext,AppMonitorService.class);
							monitorintent.setAction("MONITOR_ACTION_START");
							mAdvert.setIncometype(2);
							monitorintent.putExtra("userid", SystemSetting.USERID);
							monitorintent.putExtra("imeiid", SystemSetting.IMID);
							monitorintent.putExtra("advert", mAdvert);
							monitorintent.putExtra("from", 3);
							mContext.startService(monitorintent);
						}
						Toast.makeText(mContext, mAdvert.getAdvert_name()+"正在打开", Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case R.id.btNewRast:
			// Sends ACTIOIN_GO_TEAM_MANAGER to the host; needs setMainHandler to have run.
			Message msg=mainHandler.obtainMessage(MSG);
			Bundle bundle = new Bundle();
			bundle.putString("ACTION", LayoutStudentUnionHome.ACTIOIN_GO_TEAM_MANAGER);
			msg.setData(bundle);
			msg.sendToTarget();
			break;
		default:
			break;
		}
	}

	/**
	 * 设置回调
	 */
	public void setMainHandler(Handler handler, int msg) {
		// Stores the handler and the what code that every message from this view uses.
		mainHandler = handler;
		MSG = msg;
	}
	
	/**
	 * 记录广告日志
	 * */
	private void addlog(int income_type) {
		// Does nothing when no advert is loaded; this class passes 3 when an advert is shown, 4 on
		// a download click and 2 after income is confirmed.
		if (mAdvert != null) {
			LoggerDAO looger = new LoggerDAO(mContext);
			looger.AddLogger(mAdvert.getAdvert_id() + "", income_type, 3);
		}
	}
	
	
	/**
	 * 增加用户收益
	 */
	private void addIncome(final String incometype,final String incomevalue) {
		AsyncSocketClient client=new AsyncSocketClient();
		String[] params={"comapi",""};
		// The request body is built by string concatenation with single-quoted keys, carrying the
		// user id, income type and value, the advert id and the device id.
		params[1]="{'t':3011,'c':[{'userid':'"+SystemSetting.USERID+"', 'type':"+incometype+", 'income':"+incomevalue+", 'keyword':'"+mAdvert.getAdvert_id()+"', 'devid':'" + SystemSetting.IMID+ "', 'infrom':2}]}";
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONObject json = new JSONObject(response);
					// Only status 0 with message "succeed" counts. The advert id plus "D," is then
					// appended to openstring (for example "…34D,"), the open and reload broadcasts
					// go out, and log type 2 is recorded.
					if (json.getInt("status") == 0) {
						String message = json.getString("message");
						Log.v("Message", message);
						if (message.equals("succeed")) {
							ConfigDAO config=new ConfigDAO(mContext);
							String openList = config.getValue("openstring");
							openList += mAdvert.getAdvert_id() + "D,";
							config.saveValue("openstring", openList);
							Intent intent=new Intent("ACTION_APP_OPEN");
							intent.putExtra("advert", mAdvert);
							mContext.sendBroadcast(intent);
							Intent intent11=new Intent("ACTION_RELOAD_ADVERT");
							mContext.sendBroadcast(intent11);
							addlog(2);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error) {
				// Any transport failure just shows a short toast; the income request is not
				// retried.
				Toast.makeText(mContext, "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
