/*
 * Backs a list of advert rows with two layouts: share rows for advert types 1 and 3, and download
 * rows for type 2 app adverts. setCandyList builds one FileInfo per advert, keyed by numeric
 * advert id, and picks its starting status from the SystemSetting install and open lists, any APK
 * already saved in the download folder, and APKs bundled under assets/apk. getView binds each row,
 * and initDownLoadInfo turns an app row's status into labels and a button whose click starts or
 * stops DownloadService, opens the package installer or launches the installed app. Outside code
 * pushes later states back through updateProgress and updateDownloadProgress, which change the
 * same FileInfo objects and refresh the list. Share clicks become messages for the handler given
 * to setMainHandler, so that handler must be set before any share button is tapped.
 */
package com.dorranix.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.R;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.FileInfo;
import com.dorranix.service.AppMonitorService;
import com.dorranix.service.DownloadService;
import com.dorranix.util.InstallInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.ShareDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Share rows and app rows each keep their found child views in a holder stored as the row view's
 * tag, so recycled views skip findViewById.
 */
@SuppressLint({ "InflateParams", "UseSparseArrays" })
public class CandyListAdapter extends BaseAdapter {

	// getViewTypeCount returns VIEW_TYPE - 1, so the list is told there are 2 layouts.
	final int VIEW_TYPE = 3;
	// getItemViewType returns these values; adverts of type 3 reuse TYPE_1 and its layout.
	final int TYPE_1 = 0;
	final int TYPE_2 = 1;
	final int TYPE_3 = 2;
	
	// The what code given to every message sent to mainHandler by a share button click.
	private int MSG;
	
	private Context context;
	private Activity parentActivity;
	private LayoutInflater inflater;
	private Handler mainHandler = null;
	// setCandyList replaces this with the caller's list reference, and all position lookups read
	// from it.
	private List<Advert> advertList = new ArrayList<Advert>();;
	// Keyed by the advert id parsed as an int; the status of each entry decides how its app row is
	// drawn and what its button does.
	private Map<Integer, FileInfo> mFileList = new HashMap<Integer, FileInfo>();// 下载列表

	
	// context inflates rows and starts services and activities; parentActivity is only used to
	// inflate the confirmation dialog.
	public CandyListAdapter(Context context, Activity parentActivity) {
		this.context = context;
		this.parentActivity = parentActivity;
		inflater = LayoutInflater.from(this.context);
	}

	// Rebuilds every download state from scratch. It does not call notifyDataSetChanged, so the
	// caller refreshes the list itself.
	public void setCandyList(List<Advert> array) {
		this.advertList = array;

		// A new map, so statuses and progress from an earlier call are dropped.
		mFileList = new HashMap<Integer, FileInfo>();
		InstallInfo install = new InstallInfo();
		List<String> assetfiles = new ArrayList<String>();
		try {
			// If listing the assets throws, assetfiles stays empty and no advert gets status 13.
			String apkFiles[] = context.getAssets().list("apk");
			if (apkFiles.length > 0) {
				for (String apkfile : apkFiles) {
					assetfiles.add(apkfile);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (Advert advert : array) {
			// The file name is the text after the last '/', e.g. "a/b/game.apk" gives "game.apk";
			// with no '/', lastIndexOf returns -1 and the whole string is kept.
			String localFileName = advert.getAdvert_weburl().substring(
					advert.getAdvert_weburl().lastIndexOf("/") + 1);
			String urlString = SystemSetting.SERVICE_ALIYUN_APK_URL + localFileName;
			String savePathString = SystemSetting.BaseLocalPath + "/download/"
					+ localFileName;
			// The advert id must be numeric, or Integer.parseInt throws and the rest of the list
			// is not built.
			FileInfo fileInfo = new FileInfo(
					Integer.parseInt(advert.getAdvert_id()), urlString,
					localFileName, advert.getAdvert_name(), 1, 0, 0);
			// Status 0 is the default, so every branch below that sets nothing leaves the row in
			// its initial download state.
			fileInfo.setStatus(0);

			// An id in mInstallList becomes 4 only if it is not also in mOpenList and the app is
			// found on the device; otherwise it stays 0. An id not in mInstallList is checked
			// against the disk and the assets instead.
			if (SystemSetting.mInstallList.contains(advert.getAdvert_id())) {
				if (SystemSetting.mOpenList.contains(advert.getAdvert_id())) {

				} else {
					if (install.appHasInstall(context.getPackageManager(),
							advert.getAdvert_name(),
							advert.getAdvert_packagename())) {
						fileInfo.setStatus(4);
					}
				}
			} else {
				File file = new File(savePathString);
				if (file.exists()) {
					// getAPKInfo returns "" when the file cannot be read as a package archive, so
					// such a file leaves the status at 0.
					String packageName = getAPKInfo(savePathString);
					if (!packageName.equals("")) {
						fileInfo.setStatus(3);
					}
				}

				// Checked after the disk test, so a bundled asset APK overrides status 3 with 13.
				if (assetfiles.contains(fileInfo.getName())) {
					fileInfo.setStatus(13);
				}
			}

			fileInfo.setIsdone(false);
			fileInfo.setIsfaild(false);
			// If two adverts share an id, the later one replaces the earlier entry.
			mFileList.put(Integer.parseInt(advert.getAdvert_id()), fileInfo);
		}
	}

	// Linear search that returns the index of the first advert whose id string matches, or -1 when
	// none does.
	public int getPostition(String ad_id) {
		Advert advert;
		for (int i = 0; i < advertList.size(); i++) {
			advert = advertList.get(i);
			if (advert.getAdvert_id().equals(ad_id)) {
				return i;
			}
		}

		return -1;
	}

	// Same search as getPostition, but returns the advert itself, or null when no id matches.
	public Advert getAdvert(String ad_id) {
		Advert advert;
		for (int i = 0; i < advertList.size(); i++) {
			advert = advertList.get(i);
			if (advert.getAdvert_id().equals(ad_id)) {
				return advert;
			}
		}

		return null;
	}

	// Both values are needed by the share click listeners: obtainMessage is called on this handler
	// with MSG as the what code.
	public void setMainHandler(Handler mainHandler, int MSG) {
		this.mainHandler = mainHandler;
		this.MSG = MSG;
	}

	@Override
	public int getCount() {
		return advertList.size();
	}

	@Override
	public Object getItem(int position) {
		return advertList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are not stable across list changes.
		return position;
	}

	// Maps advert type 1 and 3 to TYPE_1 and 2 to TYPE_2; any other type value returns TYPE_3.
	@Override
	public int getItemViewType(int position) {
		Advert advert = advertList.get(position);
		if (advert.getAdvert_type() == 1) {
			return TYPE_1;
		} else if (advert.getAdvert_type() == 2) {
			return TYPE_2;
		} else if (advert.getAdvert_type() == 3) {
			// gift adverts share the URL item layout
			return TYPE_1;
		} else {
			return TYPE_3;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Only the URL layout and the app layout are ever inflated, so the count is 3 - 1 = 2.
		return VIEW_TYPE - 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Only the holder matching the row type is filled; the other stays null.
		ViewHolderApp viewhold = null;
		ViewHolderUrl viewholdurl = null;
		int type = getItemViewType(position);

		if (convertView == null) {
			switch (type) {
			case TYPE_1:
				viewholdurl = new ViewHolderUrl();
				convertView = inflater.inflate(R.layout.item_url_advert_list,parent, false);
				viewholdurl.advert_reduce = (TextView) convertView.findViewById(R.id.advert_reduce);
				viewholdurl.ivShareImage = (ImageView) convertView.findViewById(R.id.ivShareImage);
				viewholdurl.tvShareIncome = (TextView) convertView.findViewById(R.id.tvShareIncome);
				viewholdurl.img_share = (Button) convertView.findViewById(R.id.img_share);
				viewholdurl.llScreen = convertView.findViewById(R.id.llScreen);
				viewholdurl.ivDone = (ImageView) convertView.findViewById(R.id.ivDone);
				// Saves the button's first background so a type 1 row can restore it after this
				// recycled view showed a type 3 gift icon.
				viewholdurl.img_share_bg = viewholdurl.img_share.getBackground();
				convertView.setTag(viewholdurl);
				break;
				
			case TYPE_2:   
				viewhold = new ViewHolderApp();
				convertView = inflater.inflate(R.layout.item_app_advert_list, parent, false);
				viewhold = new ViewHolderApp();
				viewhold.advert_name = (TextView) convertView.findViewById(R.id.advert_name);
				viewhold.advert_reduce = (TextView) convertView.findViewById(R.id.advert_reduce);
				viewhold.tvAdvertSize = (TextView) convertView.findViewById(R.id.tvAdvertSize);
				viewhold.btDownloadControl = (LinearLayout) convertView
						.findViewById(R.id.btDownloadControl);
				viewhold.tvButtonText = (TextView) convertView
						.findViewById(R.id.tvButtonText);
				viewhold.ivIcon = (ImageView) convertView
						.findViewById(R.id.ivIcon);
				viewhold.item_logo = (ImageView) convertView.findViewById(R.id.item_logo);
				viewhold.tvShareIncome = (TextView) convertView.findViewById(R.id.tvShareIncome);
				viewhold.img_share = (Button) convertView.findViewById(R.id.img_share);
				viewhold.tvSpeed = (TextView) convertView.findViewById(R.id.tvSpeed);
				viewhold.pbProgress_download = (ProgressBar) convertView.findViewById(R.id.pbProgress_download);
				convertView.setTag(viewhold);
			}
		} else {
			switch (type) {
			case TYPE_1:
				viewholdurl = (ViewHolderUrl) convertView.getTag();
				break;
			case TYPE_2:
				viewhold = (ViewHolderApp) convertView.getTag();
				break;
			}
		}

		Advert advert = advertList.get(position);
		switch (type) {
		case TYPE_1:
			
			// Guarded on the cover logo being non-null but loads the second comma-separated entry
			// of the image list, e.g. "x/1.png,y/2.png" loads "2.png" from the image base URL.
			if(advert.getAdvert_cover_logo() != null)
			{
				String[] imagelist = advert.getAdvert_imagelist().split(",");
			
				String imageUrl = SystemSetting.SERVICE_ALIYUN_IMAGE_URL
			    		+ imagelist[1].substring(imagelist[1].lastIndexOf("/") + 1);
			
			     HttpImageCache image = new HttpImageCache(context, imageUrl);
			     image.into(viewholdurl.ivShareImage);
			}
			
			if (advert.getAdvert_type() == 1) {
				viewholdurl.img_share.setBackgroundDrawable(viewholdurl.img_share_bg);
				// The displayed reward is share income plus click income, e.g. 3 + 2 shows "+5".
				int income = advert.getAdvert_share_income()+advert.getAdvert_share_click_income();
				viewholdurl.tvShareIncome.setText("+"+income);
				viewholdurl.advert_reduce.setText(advert.getAdvert_tuijian());
				
				// When mShareList is null, the overlay's visibility is not changed here.
				if(SystemSetting.mShareList != null)
				{
					if(SystemSetting.mShareList.contains(advert.getAdvert_id()))
					{
						viewholdurl.llScreen.setVisibility(View.VISIBLE);
						viewholdurl.ivDone.setImageResource(R.drawable.image_candy_sharedall);
					}
					else
					{
						// The taken-all overlay shows only when the daily budget is used up and
						// something was used, e.g. daily 100, used 100 shows it, while daily 0,
						// used 0 hides it.
						if((advert.getAdvert_yusuan_daily()-advert.getAdvert_yusuan_used())<=0 && advert.getAdvert_yusuan_used()>0)
						{
							viewholdurl.llScreen.setVisibility(View.VISIBLE);
							viewholdurl.ivDone.setImageResource(R.drawable.image_candy_takedall);
						}
						else
							viewholdurl.llScreen.setVisibility(View.GONE);
					}
				}
		
				// The listener reads advertList.get(position) when clicked, not the advert bound
				// here, so it sends whatever advert is at that position at click time.
				viewholdurl.img_share.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v) {
						Message message = mainHandler.obtainMessage(MSG);
						Bundle bund = new Bundle();
						Advert advert = advertList.get(position);
					    bund.putSerializable("advert", advert);
						message.setData(bund);
						message.sendToTarget();
						
						LoggerDAO.InsertLog(context, advert.getAdvert_id(), 10, 2);
					}
				});
				
			} else if (advert.getAdvert_type() == 3) {
				viewholdurl.tvShareIncome.setText("+?");
				viewholdurl.advert_reduce.setText(advert.getAdvert_tuijian());
				viewholdurl.img_share.setBackgroundResource(R.drawable.icon_gift_candy);
				viewholdurl.llScreen.setVisibility(View.GONE);
				viewholdurl.img_share.setOnClickListener(null);
			}
			
			break;
		case TYPE_2:

			viewhold.advert_name.setText(advert.getAdvert_name());
			viewhold.advert_reduce.setText(advert.getAdvert_tuijian());
			
			// Initial text of download income plus signup income; initDownLoadInfo may overwrite
			// it from the row's status.
			viewhold.tvButtonText.setText("+"+(advert.getAdvert_download_income()+advert.getAdvert_signup_income()));
				
			if (advert.getAdvert_logo() != null) {
				String imageUrl = SystemSetting.SERVICE_ALIYUN_IMAGE_URL
						+ advert.getAdvert_logo().substring(
								advert.getAdvert_logo().lastIndexOf("/") + 1);
				
				HttpImageCache image = new HttpImageCache(context, imageUrl);
				image.into(viewhold.item_logo);
			}
			
			if (advert != null) {
				
				int income = advert.getAdvert_share_income()+advert.getAdvert_share_click_income();
				viewhold.tvShareIncome.setText("+"+income);
				
				viewhold.tvAdvertSize.setText(advert.getAdvert_size()+"MB");
				
				// The id is parsed again to find the row's FileInfo, so the same numeric id rule
				// as in setCandyList applies.
				initDownLoadInfo(Integer.parseInt(advert.getAdvert_id()), viewhold, advert);
				
				viewhold.img_share.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) {
						
						Message message = mainHandler.obtainMessage(MSG);
						Bundle bund = new Bundle();
						Advert advert = advertList.get(position);
					    bund.putSerializable("advert", advert);
						message.setData(bund);
						message.sendToTarget();
						
						LoggerDAO.InsertLog(context, advert.getAdvert_id(), 10, 2);
					}
				});
			}
			break;
		}

		return convertView;
	}

	// Draws the row from its FileInfo status and installs the click handler. The listener keeps
	// the FileInfo object and reads its status on each click, so clicks move it through 0 to 1, 1
	// to 2 and 2 back to 1, while updateProgress can change it in between. With no entry for the
	// id, nothing here runs.
	private void initDownLoadInfo(int file_id, final ViewHolderApp viewhold, final Advert advert) {
		final FileInfo fileInfo = mFileList.get(file_id);
		if (fileInfo != null) {
			if (fileInfo.getStatus() == 0) {
				viewhold.tvAdvertSize.setVisibility(View.VISIBLE);
				viewhold.tvSpeed.setVisibility(View.GONE);
				viewhold.pbProgress_download.setVisibility(View.GONE);
				// Unlike the initial label, signup income is multiplied by the signup count, e.g.
				// download 5, signup 2, count 3 shows "+11".
				viewhold.tvButtonText.setText("+"+(advert.getAdvert_download_income()+advert.getAdvert_signup_income()*advert.getAdvert_signup_count()));
				viewhold.ivIcon.setVisibility(View.VISIBLE);
			} else if (fileInfo.getStatus() == 1) {
				viewhold.tvAdvertSize.setVisibility(View.GONE);
				viewhold.tvSpeed.setVisibility(View.VISIBLE);
				viewhold.pbProgress_download.setVisibility(View.VISIBLE);
				// The finish value set by updateProgress is used directly as the progress bar
				// value.
				viewhold.pbProgress_download.setProgress(fileInfo.getFinish());
				viewhold.tvButtonText.setText("暂停");
				viewhold.ivIcon.setVisibility(View.GONE);
				viewhold.tvSpeed.setText(fileInfo.getSpeed() + "K/S");
			} else if (fileInfo.getStatus() == 2) {
				viewhold.tvAdvertSize.setVisibility(View.GONE);
				viewhold.tvSpeed.setVisibility(View.VISIBLE);
				viewhold.pbProgress_download.setVisibility(View.VISIBLE);
				viewhold.pbProgress_download.setProgress(fileInfo.getFinish());
				viewhold.tvButtonText.setText("继续");
				viewhold.ivIcon.setVisibility(View.GONE);
				viewhold.tvSpeed.setText("已暂停");
			} else if (fileInfo.getStatus() == 3) {
				viewhold.tvSpeed.setVisibility(View.VISIBLE);
				viewhold.pbProgress_download.setVisibility(View.GONE);
				viewhold.tvButtonText.setText("安装");
				viewhold.ivIcon.setVisibility(View.GONE);
				viewhold.tvSpeed.setVisibility(View.GONE);
				viewhold.tvAdvertSize.setVisibility(View.VISIBLE);
			} else if (fileInfo.getStatus() == 4) {
				viewhold.tvAdvertSize.setVisibility(View.VISIBLE);
				viewhold.tvSpeed.setVisibility(View.GONE);
				viewhold.pbProgress_download.setVisibility(View.GONE);
				viewhold.tvButtonText.setText("体验应用");
				viewhold.ivIcon.setVisibility(View.GONE);
				viewhold.tvAdvertSize.setText(advert.getAdvert_tuijian());
			}
			else if (fileInfo.getStatus() == 13) {
				viewhold.tvAdvertSize.setText("安装");
				viewhold.tvButtonText.setText("安装");
			}
			
			viewhold.btDownloadControl.setOnClickListener(new View.OnClickListener() {

				@SuppressLint("HandlerLeak")
				@Override
				public void onClick(View v) {

					// Nothing happens without a network. Mobile data is tested before Wi-Fi, so
					// when both report true the confirmation dialog is shown instead of starting
					// the download.
					if (fileInfo.getStatus() == 0) {
						if (SystemInfo.isNetworkConnected(context)) {
							if (SystemInfo.isMobileConnected(context)) {
								showQuestDialog("当前尚未链接WIFI，是否确认下载。", fileInfo, viewhold);
							} else if (SystemInfo.isWifiConnected(context)) {
								Intent intent = new Intent(context,
										DownloadService.class);
								intent.setAction("COM.DORRANIX.ACTION.ACTION_START");
								// The origin and advert are set on fileInfo before it is attached
								// to the start intent.
								fileInfo.setFrom(2);
								fileInfo.setmAdvert(advert);
								intent.putExtra("fileInfo", fileInfo);
								context.startService(intent);

								viewhold.tvAdvertSize.setVisibility(View.GONE);
								viewhold.tvSpeed.setVisibility(View.VISIBLE);
								viewhold.tvSpeed.setText("");
								viewhold.pbProgress_download
										.setVisibility(View.VISIBLE);
								viewhold.pbProgress_download.setProgress(0);
								viewhold.tvButtonText.setText("暂停");
								viewhold.ivIcon.setVisibility(View.GONE); 
								// The local status is set to 1 at once so a second click sends
								// stop; later updateProgress calls replace it with the service's
								// value.
								fileInfo.setStatus(1);
								
								LoggerDAO.InsertLog(context, advert.getAdvert_id(), 4, 2);
							}
						}
					} else if (fileInfo.getStatus() == 1) {
						// A click while downloading sends the stop action and marks the row paused
						// with status 2.
						Intent intent = new Intent(context,
								DownloadService.class);
						intent.setAction("COM.DORRANIX.ACTION.ACTION_STOP");
						intent.putExtra("fileInfo", fileInfo);
						context.startService(intent);

						viewhold.tvAdvertSize.setVisibility(View.GONE);
						viewhold.tvSpeed.setVisibility(View.VISIBLE);
						viewhold.pbProgress_download
								.setVisibility(View.VISIBLE);
						viewhold.pbProgress_download.setProgress(fileInfo
								.getFinish());
						viewhold.tvButtonText.setText("继续");
						viewhold.ivIcon.setVisibility(View.GONE);
						viewhold.tvSpeed.setText("已暂停");
						fileInfo.setStatus(2);
					} else if (fileInfo.getStatus() == 2) {
						// Resuming sends the same start action as a first download, and status
						// goes back to 1.
						Intent intent = new Intent(context,
								DownloadService.class);
						intent.setAction("COM.DORRANIX.ACTION.ACTION_START");
						fileInfo.setFrom(2);
						intent.putExtra("fileInfo", fileInfo);
						context.startService(intent);

						viewhold.tvAdvertSize.setVisibility(View.GONE);
						viewhold.tvSpeed.setVisibility(View.VISIBLE);
						viewhold.pbProgress_download
								.setVisibility(View.VISIBLE);
						viewhold.pbProgress_download.setProgress(fileInfo
								.getFinish());
						viewhold.tvButtonText.setText("暂停");
						viewhold.ivIcon.setVisibility(View.GONE);
						viewhold.tvSpeed.setText("");
						fileInfo.setStatus(1);
					} else if (fileInfo.getStatus() == 3) {

						String savePathString = SystemSetting.BaseLocalPath + "/download/"
								+ fileInfo.getName();

						// The id is recorded only once, then DownloadService is started with no
						// action before the system installer is opened on the saved APK.
						AppInfoDAO appDao = new AppInfoDAO(context);
						if (!appDao.isExistsDown(fileInfo.getId() + "")) {
							appDao.insertNewDown(fileInfo.getId() + "");
						}
						Intent intent = new Intent(context,DownloadService.class);
						context.startService(intent);

						Intent mintent = new Intent(Intent.ACTION_VIEW);
						mintent.setDataAndType(Uri.fromFile(new File(savePathString)),"application/vnd.android.package-archive");
						context.startActivity(mintent);
					} else if (fileInfo.getStatus() == 4) {
						// Launching needs both a non-empty hadApp result and a launch intent;
						// otherwise nothing starts.
						PackageManager packageManager = context.getPackageManager();
						Intent pintent = new Intent();
						pintent = packageManager.getLaunchIntentForPackage(advert.getAdvert_packagename());
						String result = SystemInfo.hadApp(context,advert.getAdvert_name(), advert.getAdvert_packagename());
						if (!result.equals("")) {
							if (pintent == null) {
								System.out.println("APP not found!");
							} else {
								context.startActivity(pintent);
								
								// On SDK 21 and up, AppMonitorService runs only when usage_enable
								// or usage_setting is true; otherwise the reward is requested at
								// once through addIncome.
								if(Build.VERSION.SDK_INT>=21)
								{
									if(SystemSetting.usage_enable || SystemSetting.usage_setting)	
									{
										Intent monitorintent = new Intent(context,
												AppMonitorService.class);
										monitorintent.setAction("MONITOR_ACTION_START");
										advert.setIncometype(2);
										monitorintent.putExtra("userid", SystemSetting.USERID);
										monitorintent.putExtra("imeiid", SystemSetting.IMID);
										monitorintent.putExtra("advert", advert);
										monitorintent.putExtra("from", 2);
										context.startService(monitorintent);
									}
									else
									{
										addIncome("2", advert);	 
									}
								}
								else
								{
									// Below SDK 21 the monitor always starts, and a countdown
									// timer also runs.
									Intent monitorintent = new Intent(context,AppMonitorService.class);
									monitorintent.setAction("MONITOR_ACTION_START");
									advert.setIncometype(2);
									monitorintent.putExtra("userid", SystemSetting.USERID);
									monitorintent.putExtra("imeiid", SystemSetting.IMID);
									monitorintent.putExtra("advert", advert);
									monitorintent.putExtra("from", 2);
									context.startService(monitorintent);
									
									// Cancels any earlier countdown so only one runs for the whole
									// adapter.
									if (timer != null) {
										timer.cancel();
									}
									timer = new  Timer();
									// Counts from 60 down by one each second, calling
									// mHandler.handleMessage directly, so the handler code runs on
									// the timer thread. The call at about 60 seconds passes 0,
									// which cancels the timer.
									TimerTask task = new  TimerTask() {  
										int i=60;
						                public void run() {  
						                	Log.d("debug", "run方法所在的线程：" + Thread.currentThread().getName());  
						                	
						                	Message msg = new Message();
						                	msg.what=i--;
						                	mHandler.handleMessage(msg);
						                }
						            };
						            
						            timer.schedule(task , 0, 1000);
								}
								
								Toast.makeText(context,advert.getAdvert_name() + "正在打开", Toast.LENGTH_LONG).show();
							}
						}
					} else if (fileInfo.getStatus() == 13) {
						// A bundled APK is first copied from assets/apk to the download folder,
						// then installed the same way as status 3.
						viewhold.tvAdvertSize.setText("准备开始安装");
						String savePathString = SystemSetting.BaseLocalPath+ "/download/"
								+ fileInfo.getName();
						SystemInfo.copyFilesFassets(context,"apk/"+ fileInfo.getName(),	savePathString);
						
						AppInfoDAO appDao = new AppInfoDAO(context);
						// Here DownloadService is started only when the id is recorded for the
						// first time.
						if (!appDao.isExistsDown(fileInfo.getId() + "")) {
							appDao.insertNewDown(fileInfo.getId() + "");
							Intent intent = new Intent(context,DownloadService.class);
							context.startService(intent);
						}
						
						viewhold.tvAdvertSize.setText("开始安装");
						Intent mintent = new Intent(Intent.ACTION_VIEW);
						mintent.setDataAndType(Uri.fromFile(new File(savePathString)),"application/vnd.android.package-archive");
						context.startActivity(mintent);
					}
				}
			});
		}
	}
	
	// One timer is shared by all rows; a new app-open click replaces it.
	private Timer timer;
	// A positive count means time is still left and only prints; a count of 0 or less prints the
	// reward text and stops the shared timer.
	Handler mHandler = new Handler() {       
		public void handleMessage(Message msg) {     
			super.handleMessage(msg);   
			Log.d("debug", "handleMessage方法所在的线程：" + Thread.currentThread().getName()); 
			if(msg.what>0)
			{
				System.out.println("=====对不起您体验的时间还不够=======");
			}
			else
			{
				System.out.println("====恭喜你获得20块糖======");
				timer.cancel();
			}
		}   
	};  
	
	// Called with download state from outside. A progress of -1 keeps the last finish value.
	// Status 3 adds the id to the shared install list once, so the next setCandyList checks
	// whether the app is installed. Unknown ids are ignored.
	public void updateProgress(int id, int progress, int speend,int status) {
		FileInfo fileInfo = mFileList.get(id);
		if (fileInfo != null) {
			if (progress != -1) {
				fileInfo.setFinish(progress);
			}

			if (status == 3) {
				if (!SystemSetting.mInstallList.contains(fileInfo.getId() + "")) {
					SystemSetting.mInstallList.add(fileInfo.getId() + "");
				}
			}
			fileInfo.setSpeed(speend);
			fileInfo.setStatus(status);
			notifyDataSetChanged();
		}
	}

	// Marks the advert's row as installed, status 4. An id of "0" is ignored, and a non-numeric id
	// makes parseInt throw.
	public void updateDownloadProgress(String adid) {
		int file_id = Integer.parseInt(adid);
		if (file_id != 0) {
			FileInfo fileInfo = mFileList.get(file_id);
			if (fileInfo != null) {
				fileInfo.setStatus(4);
				notifyDataSetChanged();
			}
		}
	}

	// Returns the archive's package name, or "" when the package manager cannot read the file as a
	// package.
	private String getAPKInfo(String savePathString) {
		String packageName = "";
		PackageManager pMange = context.getPackageManager();
		PackageInfo info = pMange.getPackageArchiveInfo(savePathString,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			packageName = appInfo.packageName;
		}
		return packageName;
	}

	// Shows a 260 by 140 dp confirmation dialog. The OK handler checks that the status is still 0
	// before starting, so a row already started by another path is not started again.
	private void showQuestDialog(String info, final FileInfo mfileInfo,final ViewHolderApp viewhold) {

		View view = parentActivity.getLayoutInflater().inflate(R.layout.custom_dialog_quest, null);
		TextView tipInfo = (TextView) view.findViewById(R.id.quest_tipInfo);
		
		tipInfo.setText(info);
		Button btnOk = (Button) view.findViewById(R.id.quest_button_ok);
		Button btnCancel = (Button) view.findViewById(R.id.quest_button_cancel);
		final ShareDialog builder = new ShareDialog(context,
				SystemInfo.dip2px(context, 260), SystemInfo.dip2px(context, 140), view, R.style.dialog);

		builder.show();
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				builder.dismiss();
				
				FileInfo fileInfo = mfileInfo;
				if (fileInfo.getStatus() == 0) {
					Intent intent = new Intent(context,DownloadService.class);
					intent.setAction("COM.DORRANIX.ACTION.ACTION_START");
					intent.putExtra("fileInfo", fileInfo);
					// Unlike the Wi-Fi path, no advert is set on fileInfo here, and status 1 is
					// set before the service is started.
					fileInfo.setFrom(2);
					fileInfo.setStatus(1);
					context.startService(intent);

					viewhold.tvAdvertSize.setVisibility(View.GONE);
					viewhold.tvSpeed.setVisibility(View.VISIBLE);
					viewhold.tvSpeed.setText("");
					viewhold.pbProgress_download.setVisibility(View.VISIBLE);
					viewhold.pbProgress_download.setProgress(0);
					viewhold.tvButtonText.setText("暂停");
					viewhold.ivIcon.setVisibility(View.GONE);
					
					LoggerDAO.InsertLog(context, fileInfo.getId() + "", 4, 2);
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 builder.dismiss();
			}
		});
	}

	// Holds the views of a share row; img_share_bg is the share button's first background.
	static class ViewHolderUrl
	{
		public TextView advert_reduce;
		public ImageView ivShareImage;
		public Button img_share;
		public TextView tvShareIncome;
		public View llScreen;
		public ImageView ivDone;
		public Drawable img_share_bg;
	}
	
	// Holds the views of an app row, including the download button, progress bar and speed label
	// that initDownLoadInfo switches.
	public static class ViewHolderApp {
		public ImageView ivIcon;
		public ImageView item_logo;
		public TextView advert_name;
		public TextView advert_reduce;
		public Button img_share;
		public TextView tvAdvertSize;
		public TextView tvButtonText;
		public LinearLayout btDownloadControl;
		public ProgressBar pbProgress_download;
		public TextView tvSpeed;
		public TextView tvShareIncome;
	}
	
	// Sends a JSON-style request to "comapi" with the user, income type, the advert's download
	// income, the advert id and the device id.
	private void addIncome(final String incometype,final Advert ad) {
		
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute("comapi",
				"{'t':3011,'c':[{'userid':'" + SystemSetting.USERID + "', 'type':" + incometype + ", 'income':" + ad.getAdvert_download_income() + ", 'keyword':'" + ad.getAdvert_id() + "', 'devid':'" + SystemSetting.IMID + "', 'infrom':2}]}");
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable arg0) {
			
				Toast.makeText(context,"服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {

				try {
					// Only status 0 with the message "succeed" counts. It then broadcasts the
					// opened advert, asks for the adverts to reload, appends the id with "L," to
					// the stored "openstring", e.g. "12L," becomes "12L,34L," for id 34, and
					// writes a log entry.
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					String message;
					if (status == 0) {
						message = json.getString("message");

						Log.v("Message", message);

						if (message.equals("succeed")) {
							Intent intent = new Intent(
									"ACTION_APP_OPEN");
							intent.putExtra("advert", ad);
							context.sendBroadcast(intent);

							Intent intent11 = new Intent(
									"ACTION_RELOAD_ADVERT");
							context.sendBroadcast(intent11);

							ConfigDAO config = new ConfigDAO(context);
							String openList = config.getValue("openstring");
							openList = openList + ad.getAdvert_id() + "L,";
							config.saveValue("openstring", openList);

							LoggerDAO.InsertLog(context, ad.getAdvert_id(), 7, 2);
						}
					}
				} catch (Exception e) {
					// Any parsing error is printed and the response is dropped without notifying
					// the user.
					e.printStackTrace();
				}
			}
		});
	}
	
}
