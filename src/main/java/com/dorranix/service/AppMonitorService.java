/*
 * Watches for an advertised app or a sign-up app to come to the foreground after a start request,
 * then reports a reward to the server and records it locally. onStartCommand reads an Advert or
 * AppSignup from the intent and starts one Monitorhread per id, tracked in the shared
 * mMonitorList. Each thread polls once a second for about ten minutes, reading the foreground
 * package from usage stats or the running-task list depending on the platform version. When the
 * package is seen, addIncome posts through ComApiServer and waits for the reply, while
 * addIncome_signup posts through AsyncSocketClient and handles the reply in a callback; on status
 * 0 both update local DAOs, log the event and drop the id from the list. onDestroy starts the
 * service again.
 */
package com.dorranix.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AppSignup;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.ComApiServer;
import com.dorranix.util.SystemSetting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMonitorService extends Service{

	private static final String TAG = AppMonitorService.class.getName();
	
	/**
	 * Ids being watched, always added as strings. The list is synchronized because onStartCommand
	 * adds to it while monitor threads remove from it.
	 */
	private List<String> mMonitorList = Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * Each monitor thread sets this to true; no code here ever sets it back to false.
	 */
	public boolean isMonitor = false;

	/**
	 * 打开app
	 */
	public static final String APP_OPEN= "ACTION_APP_OPEN";

	/**
	 * Actions read by onStartCommand; ACTION_STOP is matched but does nothing.
	 */
	public final static String ACTION_START = "MONITOR_ACTION_START";
	public final static String ACTION_STOP = "MONITOR_ACTION_STOP";


	/**
	 * Exactly one of current_advert and current_signup is set, chosen by the constructor used, and
	 * that choice selects every branch in run.
	 */
	class Monitorhread extends Thread {

		int mFrom;
		String USERID;
		String IMEIID;

		private Advert current_advert = null;
		private AppSignup current_signup = null;
		/**
		 * Keeps the usage-access settings screen from being launched again on each one-second
		 * poll.
		 */
		private boolean usageSettingsOpened = false;

		public Monitorhread(Advert advert,int from,String userid,String imeiid) {
			current_advert = advert;
			mFrom = from;
			USERID = userid;
			IMEIID = imeiid;
		}

		public Monitorhread(AppSignup signup, int from,String userid,String imeiid) {
			current_signup = signup;
			mFrom = from;
			USERID = userid;
			IMEIID = imeiid;
		}

		@SuppressWarnings("deprecation")
		public void run() {

			// Number of one-second polls so far; the loop gives up once it passes 600, roughly ten
			// minutes.
			int time = 0;
			isMonitor = true;

			ConfigDAO config = new ConfigDAO(getApplicationContext());
			String installlist = config.getValue("installstring");
			String openlist = config.getValue("openstring");

			if (current_advert != null) {
				System.out.println("=======service==app普通打开==1===");
				// It stops if the id already appears as a whole entry in the opened list, and
				// carries on only if it appears as a whole entry in the installed list.
				String openKey = "," + current_advert.getAdvert_id();
				// Example: openlist "12L,15D," becomes ",12L,15D,". For id 12, ",12L," is found,
				// so the thread stops. For id 1, ",1L," is not found, so a shorter id cannot match
				// the start of a longer one.
				String opened = "," + openlist;
				if (opened.indexOf(openKey + "L,") >= 0 || opened.indexOf(openKey + "D,") >= 0) {
					mMonitorList.remove(current_advert.getAdvert_id());
					return;
				} else {
					// Example: installlist "5,12," becomes ",5,12,", which contains ",12,". An
					// entry matches only if a comma follows it in the stored string.
					if (("," + installlist).indexOf(openKey + ",") < 0) {
						mMonitorList.remove(current_advert.getAdvert_id());
						return;
					}
				}
			}

			// Income type 3 means a task open and 2 a normal open; addIncome branches on this
			// value.
			if(current_advert!=null){
				// 3: task open, 2: normal open
				if (current_advert.getAdver_task()==1) {
					System.out.println("=======service==app普通打开==task===");
					current_advert.setIncometype(3);
				}else {
					current_advert.setIncometype(2);
				}

			}


			while (true) {
				if(current_advert!=null){
					// A task advert has its income type forced to 3 again just before crediting. A
					// non-task advert keeps the type chosen above.
					if (isRunning()) {
						if(current_advert.getAdver_task()==0){
							addIncome();
						}else {
							current_advert.setIncometype(3);
							addIncome();
						}
						break;
					}
				}else if (current_signup!=null) {
					if (isSignupRunning()) {
						addIncome_signup();
						break;
					}
				}

				SystemClock.sleep(1000);
				time += 1;
				// On timeout nothing is credited and the id is removed, so a later start request
				// can monitor it again.
				if (time > 600) {
					isMonitor = true;
					mMonitorList.remove(current_advert != null ? current_advert.getAdvert_id() + "" : current_signup.getAd_id() + "");
					break;
				}
			}

		}

		/**
		 * 监测签到广告包名是否运行中
		 */
		private boolean isSignupRunning() {
			boolean hasrunning = false;
			// On Lollipop and later, usage stats decide which app is in front; earlier versions
			// compare the top activity of the front task.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0以上
				hasrunning = getCurrentPkgName(getApplicationContext(), current_signup.getAdpackname());
			}else {

				// getRunningTasks(1) returns at most the single frontmost task.
				ActivityManager.RunningTaskInfo taskInfo =
						((ActivityManager) getSystemService(
								Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
				ComponentName componentInfo = taskInfo.topActivity;
				String packagename = componentInfo.getPackageName();
				hasrunning = packagename.equals(current_signup.getAdpackname());
			}
			return hasrunning;
		}

		/**
		 * 监测普通广告包名是否运行中
		 */
		private boolean isRunning() {
			boolean hasrunning = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0以上
				hasrunning = getCurrentPkgName(getApplicationContext(), current_advert.getAdvert_packagename());
			}else {

				ActivityManager.RunningTaskInfo taskInfo =
						((ActivityManager) getSystemService(
								Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
				ComponentName componentInfo = taskInfo.topActivity;
				String packagename = componentInfo.getPackageName();
				hasrunning = packagename.equals(current_advert.getAdvert_packagename());
			}
			return hasrunning;
		}

		@SuppressLint("NewApi")
		public boolean getCurrentPkgName(Context context,String packageName){
			String topPackageName = null;
			UsageStatsManager usage = (UsageStatsManager)context.getSystemService(Service.USAGE_STATS_SERVICE);
			long time = System.currentTimeMillis();
			// 1000*10 gives a 10,000 ms window ending now.
			List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time-1000*10, time);
			if(stats!=null){
				Log.i("Setp1", "Setp1");
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : stats) {
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
				}
				Log.i("Setp2", "Setp2");
				if(!mySortedMap.isEmpty()){
					Log.i("Setp3", "Setp3");
					// lastKey is the largest timestamp, so this is the most recently used package.
					topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
				}else {
					// An empty result means usage access is not granted. The settings screen is
					// opened when some activity can handle it, and the result is recorded in
					// SystemSetting.usage_setting. Because this returns false, the polling loop
					// tries again every second until the ten-minute limit, but the screen is
					// opened at most once per monitor.
					Intent intentsy = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
					PackageManager pm = getPackageManager(); // 获得PackageManager对象
					List<ResolveInfo> resInfo = pm.queryIntentActivities(intentsy, PackageManager.MATCH_DEFAULT_ONLY);
					if (resInfo.size() > 0) {
						SystemSetting.usage_setting = true;
						if (!usageSettingsOpened) {
							usageSettingsOpened = true;
							intentsy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intentsy);
						}
					}else {
						SystemSetting.usage_setting = false;
					}
					return false;
				}
			}else{
				// When stats is null, the usage-access screen opens on every call, without the
				// once-per-monitor check used in the empty case.
				Intent intentsy = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				intentsy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentsy);
				System.out.println("nostats");

			}
			return (topPackageName.equals(packageName));
		}

		/**
		 * 添加普通广告收入
		 */
		private void addIncome() {
			// Type 2 sends from "2" with the advert's download income. Type 3 sends from "1" with
			// income "0". Both send server type 2, and any other income type returns without
			// sending anything.
			int income_type = 0;
			String from;
			String income = "";

			if(current_advert.getIncometype()== 2){
				System.out.println("====service中新打开的=====" );
				from = "2";
				income = current_advert.getAdvert_download_income()+"";
				income_type = 2;
			}else{
				if(current_advert.getIncometype()== 3){
					from = "1";
					income = "0" ;
					income_type = 2;
				}else{
					return;
				}
			}

			try {
				// from is kept as a string for the branches above and parsed back to an int for
				// the infrom field.
				String params_string = buildIncomeParams(income_type, income, current_advert.getAdvert_id(), Integer.parseInt(from), false);
				String result = ComApiServer.getInfo("comapi", new String[] { "comapi", params_string });
				JSONObject json = new JSONObject(result);
				int status= json.getInt("status");
				// Local records change only on status 0. With any other status the thread still
				// ends and the id stays in mMonitorList.
				if(status == 0)
				{

					ConfigDAO config = new ConfigDAO(getApplicationContext());
					String userid = config.getValue("user_id");
					UserDAO uDao = new UserDAO(getApplicationContext());

					UserInfo current_user = uDao.getUserInfo(userid);

					String message = json.getString("message");

					// The message only sets haschanged; every step below runs for any status-0
					// reply.
					if(message.equals("succeed")==true)
					{
						SystemSetting.haschanged = true;

					}


					mMonitorList.remove(current_advert.getAdvert_id());
					Log.i(TAG,""+current_advert.getIncometype());

					if(current_advert.getIncometype()== 2){
						System.out.println("=====service中广告的类型是=2======" );
						AppInfoDAO appOpen = new AppInfoDAO(getApplicationContext());

						String openList = config.getValue("openstring");
						// Suffix L marks a normal open and D a task open. run checks for these
						// markers at its start, so an advert credited once stops being monitored.
						openList=openList+current_advert.getAdvert_id()+"L,";
						config.saveValue("openstring",openList);

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						Date now = new Date();
						String data = sdf.format(now);

						appOpen.InsertSignup(
								current_advert.getAdvert_id()+"",
								0,
								data,
								current_advert.getAdvert_logo(),
								current_advert.getAdvert_signup_income()+"",
								current_advert.getAdvert_signup_taks_income()+"",
								current_advert.getAdvert_name());

						// Saves the download income to the user under code 1, only for normal
						// opens.
						uDao.saveUserIncome(1, current_advert.getAdvert_download_income(),current_user);

					}else if(current_advert.getIncometype()== 3){
						System.out.println("=====service中广告的类型是=3======" );
						String openList = config.getValue("openstring");
						openList=openList+current_advert.getAdvert_id()+"D,";
						config.saveValue("openstring",openList);

						AppInfoDAO appOpen = new AppInfoDAO(getApplicationContext());

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						Date now = new Date();
						String data = sdf.format(now);

						appOpen.InsertSignup(
								current_advert.getAdvert_id()+"",
								0,
								data,
								current_advert.getAdvert_logo(),
								current_advert.getAdvert_signup_income()+"",
								current_advert.getAdvert_signup_taks_income()+"",
								current_advert.getAdvert_name());


						uDao.addUserToast(current_advert.getAdvert_id()+"",USERID);

						// The advert is saved with adver_task 0, so a later monitor of the same
						// advert takes the normal-open path.
						current_advert.setAdver_task(0);
						AdvertDAO aDAO = new AdvertDAO(getApplicationContext());
						aDAO.updateAdvert(current_advert);

					}

					// Logging comes before the broadcasts: first APP_OPEN carrying the advert,
					// then ACTION_RELOAD_ADVERT.
					addLogger(current_advert);

					Intent memIntent = new Intent(APP_OPEN);
					memIntent.putExtra("advert", current_advert);
					getApplicationContext().sendBroadcast(memIntent);

					Intent intent = new Intent("ACTION_RELOAD_ADVERT");
					getApplicationContext().sendBroadcast(intent);

				}


			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 添加签到广告收入
		 */
		private void addIncome_signup() {

			// Sign-up credit uses server type 9 and infrom 2 with the sign-up income. The reply
			// arrives through the handler, so this method returns before any local update.
			int income_type = 9;
			String income = current_signup.getAdsignincome();
			int from = 2;

			AsyncSocketClient client = new AsyncSocketClient();
			String key_value = current_signup.getAd_id();
			String params_string;
			try {
				params_string = buildIncomeParams(income_type, income, key_value, from, true);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			client.execute(new String[] { "comapi", params_string });
			client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Throwable error) {
					// On a connection failure the user only sees a toast; the id stays in
					// mMonitorList.
					Toast.makeText(getApplicationContext(),"服务器链接错误",Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(int statusCode, String content) {
					try {
						JSONObject json = new JSONObject(content);
						int status= json.getInt("status");
						if(status == 0)
						{
							ConfigDAO config = new ConfigDAO(getApplicationContext());
							String userid = config.getValue("user_id");
							UserDAO uDao = new UserDAO(getApplicationContext());

							UserInfo current_user = uDao.getUserInfo(userid);

							String message = json.getString("message");
							System.out.println("---签到广告--=========="+message);
							if(message.equals("succeed")==true)
							{
								SystemSetting.haschanged = true;
							}
							mMonitorList.remove(current_signup.getAd_id());
							AppInfoDAO appOpen = new AppInfoDAO(getApplicationContext());
							appOpen.Signup(current_signup.getAd_id()+"");
							// The sign-up income is saved under code 6, parsed as an int here.
							uDao.saveUserIncome(6, Integer.parseInt(current_signup.getAdsignincome()),current_user);
							addLogger_signup(current_signup);
							System.out.println("--current_signup成功--");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});

		}

		/**
		 * Builds {"t":3011,"c":[item]}. Example: USERID "u1", type 2, income "5", keyword 12 and
		 * from 2 give an item with userid "u1", type 2, income 5, keyword "12", the devid and
		 * infrom 2. Sign-up requests also add an empty thirdkey. A null USERID or IMEIID is sent
		 * as "null".
		 */
		private String buildIncomeParams(int incomeType, String income, Object keyword, int from, boolean thirdKey) throws JSONException {
			JSONObject item = new JSONObject();
			item.put("userid", String.valueOf(USERID));
			item.put("type", incomeType);
			item.put("income", parseAmount(income));
			item.put("keyword", String.valueOf(keyword));
			item.put("devid", String.valueOf(IMEIID));
			item.put("infrom", from);
			if (thirdKey) {
				item.put("thirdkey", "");
			}
			JSONObject params = new JSONObject();
			params.put("t", 3011);
			params.put("c", new JSONArray().put(item));
			return params.toString();
		}

		/**
		 * Example: "5" gives Long 5, " 2.5 " gives Double 2.5, and "abc" or null (null becomes "")
		 * throws a JSONException naming the value. Callers therefore handle a bad amount the same
		 * way as a JSON error.
		 */
		private Object parseAmount(String value) throws JSONException {
			String trimmed = value == null ? "" : value.trim();
			try {
				return Long.valueOf(trimmed);
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(trimmed);
				} catch (NumberFormatException ex) {
					throw new JSONException("income: " + value);
				}
			}
		}

		protected void addLogger_signup(AppSignup signup) {
			LoggerDAO Logger = new LoggerDAO(getApplicationContext());
			// Logs a sign-up credit under code 8 with the sign-up's own source value.
			Logger.AddLogger(signup.getAd_id(), 8,signup.getSignfrom());
		}

		private void addLogger(Advert advert) {
			LoggerDAO Logger = new LoggerDAO(getApplicationContext());
			// Logs an advert credit under code 7 with the source passed in the start intent.
			Logger.AddLogger(advert.getAdvert_id(), 7,mFrom);
		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is driven only by start intents.
		return null;
	}

	public void onCreate() {
		super.onCreate();
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public void onDestroy() {
		super.onDestroy();
		// Starting itself from onDestroy brings the service back each time it is destroyed.
		startService(new Intent(this, AppMonitorService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no request, so no monitor is started.
		if(intent==null){
			return super.onStartCommand(intent, flags, startId);
		}

		if(ACTION_START.equals(intent.getAction())){

			Advert current_advert = (Advert) intent.getSerializableExtra("advert");
			// Both from values read the same "from" extra: the default is 1 for adverts and 2 for
			// sign-ups. The sign-up extra key is "sigup" as written.
			int from = intent.getIntExtra("from", 1);
			AppSignup current_signup = (AppSignup) intent.getSerializableExtra("sigup");
			int from_s = intent.getIntExtra("from", 2);
			String userid = intent.getStringExtra("userid");
			String imeiid = intent.getStringExtra("imeiid");

			// When both extras are present, the advert takes precedence and the sign-up is
			// ignored.
			if(current_advert!=null){
				// Only one monitor thread runs per id at a time. The id is removed from the list
				// once a credit succeeds or the monitor times out.
				if(!mMonitorList.contains(current_advert.getAdvert_id())){
					new Monitorhread(current_advert,from,userid,imeiid).start();
					mMonitorList.add(current_advert.getAdvert_id()+"");
				}

			}else if (current_signup!=null) {
				if(!mMonitorList.contains(current_signup.getAd_id())){
					new Monitorhread(current_signup,from_s,userid,imeiid).start();
					mMonitorList.add(current_signup.getAd_id()+"");
				}else {
					System.out.println("队列已经存在");
				}
			}

		}else if(ACTION_STOP.equals(intent.getAction())){

		}
		return super.onStartCommand(intent, flags, startId);
	}
}
