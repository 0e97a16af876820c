package com.dorranix.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorranix.ActivityLockNew;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.pojo.Advert;
import com.dorranix.util.InstallInfo;
import com.dorranix.util.SystemSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * 锁屏服务：屏幕亮起或熄灭时启动锁屏界面
 *
 */
public class BaiLockService extends Service {

	public static final String ACTION_LOAD_NEWLOCK_ADVERT = "ACTION_LOAD_NEWLOCK_ADVERT";
	// 重新把本地的广告信息读取到内存中
	public static final String ACTION_RELOAD_ADVERT = "ACTION_RELOAD_ADVERT";
	// 从内存中移除任务APK的广告
	public final static String ACTION_TASK_ADVERT = "ACTION_SET_TASK_ADVERT";
	/** 更新用户信息 **/
	public final static String ACTION_UPDATE_INFO = "ACTION_UPDATE_INFO";
	/** inmobi 显示的时间 **/
	public final static String ACTION_INMOBI_TIME = "ACTION_INMOBI_TIME";
	public final static String ACTION_UNLOCK= "ACTION_UNLOCK";

	public static List<String> sLockAdvertIdList;
	public static List<Advert> sLockAdvertList;
	public static Map<String, Advert> sLockAllAdvertList;

	private static final String TAG = "BaiLockService";
	private static final boolean DBG = true;

	private static boolean call_state = false;

	static Timer timer = null;
	static long TIME_TWO_HOUR = 2*60 * 60 * 1000;

	public static boolean sThreadisFinish = true;

	private Intent mBaiLockIntent = null;// 启动进入锁屏界面
	private KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private boolean hasrunning = false;

	PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				call_state = true;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				call_state = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				call_state = true;
				System.out.println("接听");
				break;
			}
		}
	};

	private BroadcastReceiver mUpateReceiver = null;
	BroadcastReceiver mScreenOnOrOffReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		if (DBG) {
			Log.d(TAG, "-->onCreate()");
		}
		mBaiLockIntent = new Intent(this, ActivityLockNew.class);
		mBaiLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		registerComponent();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterComponent();
		if (DBG) {
			Log.d(TAG, "-->onDestroy()");
		}
		// 再重新启动自己
		startService(new Intent(this, BaiLockService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DBG) {
			Log.d(TAG, "-->onStartCommand()");
		}
		loadAdvertLocal();
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	public void registerComponent() {
		if (DBG) {
			Log.d(TAG, "registerComponent()");
		}

		if (mScreenOnOrOffReceiver == null) {
			mScreenOnOrOffReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (DBG) {
						Log.d(TAG, "mScreenOffReceiver-->" + intent.getAction());
						Log.d(TAG, "call_state-->" + call_state);
					}
					String lockunbale = (new ConfigDAO(
							getApplicationContext())).getValue("lockunable");
					if (DBG) {
						Log.d(TAG, "lockunable" + lockunbale);
					}
					if (!lockunbale.equals("1")) {//开启解锁界面
						if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
								|| intent.getAction().equals(
										Intent.ACTION_SCREEN_ON)) {
							mKeyguardManager = (KeyguardManager) context
									.getSystemService(Context.KEYGUARD_SERVICE);
							mKeyguardLock = mKeyguardManager
									.newKeyguardLock("FxLock");
							mKeyguardLock.disableKeyguard();
							if (DBG) {
								Log.d(TAG, "启动进入锁屏界面"
										+ sLockAllAdvertList.size());
							}
							startActivity(mBaiLockIntent);
						}
					}
				}
			};
			IntentFilter mScreenOnOrOffFilter = new IntentFilter();
			mScreenOnOrOffFilter.addAction(Intent.ACTION_SCREEN_ON);
			mScreenOnOrOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(mScreenOnOrOffReceiver, mScreenOnOrOffFilter);
		}

		if (mUpateReceiver == null) {
			mUpateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(ACTION_RELOAD_ADVERT)) {
						sLockAllAdvertList = null;
						loadAdvertLocal();
					}
					if (intent.getAction().equals(ACTION_TASK_ADVERT)) {
						String TaskId = intent.getStringExtra("taskid");
						sLockAllAdvertList.remove(TaskId);
						if (sLockAdvertIdList != null) {
							int index = sLockAdvertIdList.indexOf(TaskId);
							if (index > -1) {
								sLockAdvertIdList.remove(index);
								sLockAdvertList.remove(index);
							}
						}
					}
					if (intent.getAction().equals(ACTION_UPDATE_INFO)) {
						String userid = intent.getStringExtra("userid");
						System.out.println("接受到用户ID：" + userid);
						if (userid != null && !userid.equals("")) {
							AdUpdateService.USERID = userid;
						}
					}
					if (intent.getAction().equals(ACTION_INMOBI_TIME)) {
						SystemSetting.sInmobiShowTime = System
								.currentTimeMillis();
						SharedPreferences sp = getApplicationContext()
								.getSharedPreferences("qiketangconfig",
										Context.MODE_PRIVATE);
						Editor e = sp.edit();
						e.putLong("sInmobiShowTime",
								SystemSetting.sInmobiShowTime);
						e.commit();
						new LockInitThread(BaiLockService.this).start();
					}
				}
			};
			IntentFilter mUpdateFilter = new IntentFilter();
			mUpdateFilter.addAction(ACTION_RELOAD_ADVERT);
			mUpdateFilter.addAction(ACTION_TASK_ADVERT);
			mUpdateFilter.addAction(ACTION_UPDATE_INFO);
			mUpdateFilter.addAction(ACTION_INMOBI_TIME);
			mUpdateFilter.addAction(ACTION_UNLOCK);
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(mUpateReceiver, mUpdateFilter,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mUpateReceiver, mUpdateFilter);
			}
		}
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener,
				PhoneStateListener.LISTEN_CALL_STATE);
		
		
		
	}

	public void unregisterComponent() {
		if (DBG) {
			Log.d(TAG, "unregisterComponent()");
		}

		if (mScreenOnOrOffReceiver != null) {
			unregisterReceiver(mScreenOnOrOffReceiver);
		}
		if (mUpateReceiver != null) {
			unregisterReceiver(mUpateReceiver);
		}
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener,
				PhoneStateListener.LISTEN_NONE);
	}

	/** 加载本地广告数据到内存***/
	private void loadAdvertLocal() {
		Log.i(TAG, "加载广告数据");
		if(AdUpdateService.IMID.equals("")){
			AdUpdateService.IMID=(new ConfigDAO(getApplicationContext())).getValue("imei_id");
		}
		if (sLockAllAdvertList == null) {
			ConfigDAO config = new ConfigDAO(getApplicationContext());
			List<String> openList = config.getOpenList("openstring");
			List<String> installList = config.getListValue("installstring");

			AdvertDAO aDao = new AdvertDAO(this.getApplicationContext());
			List<Advert> adverts = aDao.getLockAdverts(openList);
			// 跳过已打开的广告和任务广告；已安装的app只有在安装列表中才加载
			InstallInfo install = new InstallInfo();
			sLockAllAdvertList = new HashMap<String, Advert>();
			for (Advert advert : adverts) {
				if (openList.contains(advert.getAdvert_id())||advert.getAdver_task() != 0) {
					
					continue;
				}
				if (install.appHasInstall(getPackageManager(),
						advert.getAdvert_name(),
						advert.getAdvert_packagename())) {//该app已安装
					if (installList.contains(advert.getAdvert_id())) {
						sLockAllAdvertList.put(advert.getAdvert_id() + "",
								advert);
					} else {
						continue;
					}
				} else {
					sLockAllAdvertList
							.put(advert.getAdvert_id() + "", advert);
				}
			}
			Log.i(TAG, "锁屏广告数量：" + sLockAllAdvertList.size());
		}
	}

}
