/*
 * Decides at launch where the app goes next, using a stored first-use flag and the static state
 * held in SystemSetting. onCreate starts analytics and a repeating alarm. Then, depending on first
 * use, network and login state, it either registers a device user through addUser or refreshes the
 * profile through getUserInfoServer. Their callbacks store results in SystemSetting, the DAOs and
 * "qiketangconfig" preferences. Most outcomes, including errors and offline starts, end in showAD,
 * which after a delay runs closeSplashView; a successful first-use registration opens the guide
 * screen instead.
 */
package com.dorranix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import cn.shuzilm.core.Main;

import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.AsyncSocketClient.HttpResponseHandler;
import com.dorranix.service.AdUpdateService;
import com.dorranix.service.AlarmReceiver;
import com.dorranix.service.BootBroadcastReceiver;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.json.JSONObject;

//启动界面
public class ActivitySplashScreen extends Activity {

	private static final String TAG = ActivitySplashScreen.class.getName();

	/**
	 * Delay in milliseconds between a showAD call and showADRunnable running closeSplashView.
	 */
	private static final int AUTO_OPEN_AD_MILLIS = 1500;

	/**
	 * Read in onCreate, where an absent key counts as a first launch; addUser's success handler
	 * uses it to choose between the guide screen and a delayed close.
	 */
	boolean firstuse;
	SharedPreferences mySharedPreferences;
	Handler openGuideHandler = new Handler();
	Runnable openGuideRunnable = new Runnable() {
		@Override
		public void run() {

		}
	};

	/**
	 * Created during field initialisation on the main thread, so the posted runnable runs on the
	 * UI thread and may start activities.
	 */
	Handler showADHandler = new Handler();
	Runnable showADRunnable = new Runnable() {
		@Override
		public void run() {

			// Runs once the showAD delay has passed and leaves the splash screen through
			// closeSplashView.
			if (ActivitySplashScreen.this.firstuse) {
				closeSplashView();
			} else {
				closeSplashView();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		SharedPreferences sharedPreferences = this
				.getSharedPreferences("qktconfig", Context.MODE_PRIVATE);
		firstuse = sharedPreferences.getBoolean("firstuse", true);

		// Starts the analytics page and session; onDestroy makes the matching onPageEnd and
		// onPause calls.
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
		// Runs on every launch; FLAG_CANCEL_CURRENT in startAlarm replaces any earlier
		// PendingIntent, so repeated launches do not stack alarms.
		this.startAlarm();

		if (firstuse) {
			if (SystemInfo.isNetworkConnected(ActivitySplashScreen.this)) {
				// 获取用户id，并把用户ID存入数据库，同时保存在全局变量USERID中，如果是首次登录
				addUser();
			} else {
				Toast.makeText(ActivitySplashScreen.this, "当前网络不可用，请检查网络！",
						Toast.LENGTH_LONG).show();
				// With no network no request is sent, so this delayed close is the only way off
				// the splash screen.
				showAD(AUTO_OPEN_AD_MILLIS);
			}

			Main.go(getApplicationContext(), SystemSetting.channel_id, null);// 注意1:关于channel_id不要传递null参数进去

		} else {
			// Marks this run as a returning user before the same go call made on first use.
			Main.setData("existing", "true");
			Main.go(getApplicationContext(), SystemSetting.channel_id, null);
			
			// 若为老用户，可以直接启动推送服务
			// 每次启动都开启推送
			if (!SystemSetting.USERID.equals("")) {
				startPush();
			}

			if (SystemInfo.isNetworkConnected(ActivitySplashScreen.this)) {

				// A logged-in user gets a profile refresh. A user who is not logged in and has no
				// IMID is registered again; otherwise the profile is refreshed.
				if (SystemSetting.loginStatus) {
					getUserInfoServer();
				} else {
					// 如果为老用户，但目前尚未登录成功,应该重新获取userid
					if (SystemSetting.IMID.equals("")) {
						addUser();
					} else {
						getUserInfoServer();
					}
				}
			} else {
				Toast.makeText(ActivitySplashScreen.this, "当前网络不可用，请检查网络！",
						Toast.LENGTH_LONG).show();
				showAD(AUTO_OPEN_AD_MILLIS);
			}
		}
	}

	/**
	 * Enables the push agent and resolves stationID, first from preferences, then from the agent's
	 * registration id, saving a newly obtained id. When an id exists it is sent to the server by
	 * doRegister; an empty id sends nothing.
	 */
	private void startPush() {

		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		mPushAgent.enable(SystemSetting.mRegisterCallback);

		// 从本地文档中取得该字符串
		SystemSetting.stationID = this
				.getApplicationContext()
				.getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE)
				.getString("stationID", "");

		// 存储一下推送ID
		if (SystemSetting.stationID.equals("")) {
			SystemSetting.stationID = mPushAgent.getRegistrationId();

			if (!SystemSetting.stationID.equals("")) {
				// 保存在本地之中
				this.getApplicationContext()
						.getSharedPreferences("qiketangconfig",
								Context.MODE_PRIVATE).edit()
						.putString("stationID", SystemSetting.stationID)
						.commit();
			}
		}
		if (!SystemSetting.stationID.equals("")) {
			doRegister();
		}
	}

	/**
	 * Removing the pending runnable first makes repeated calls restart the delay instead of
	 * queuing several navigations: calls at 0 ms and 1000 ms produce one close at 2500 ms.
	 */
	private void showAD(int millis) {
		showADHandler.removeCallbacks(showADRunnable);
		showADHandler.postDelayed(showADRunnable, millis);
	}

	/**
	 * A logged-in user goes to ActivityMainNew. Otherwise ignorelogin picks between the register
	 * screen, opened with logintype 0, and ActivityMainNew. Each branch calls finish so Back does
	 * not return to the splash.
	 */
	private void closeSplashView() {

		// 如果已经登录成功
		if (SystemSetting.loginStatus) {
			Intent intent = new Intent();
			ComponentName comp = new ComponentName(
					ActivitySplashScreen.this,
					ActivityMainNew.class);
			intent.setComponent(comp);
			startActivity(intent);
			finish();

		} else {
			if (!SystemSetting.ignorelogin) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(
						ActivitySplashScreen.this,
						com.dorranix.ActivityRegister.class));
				intent.putExtra("logintype", 0);// 自动登录请求
				startActivity(intent); // 启动Activity
				finish();
			} else {
				Intent intent = new Intent();
				ComponentName comp = new ComponentName(
						ActivitySplashScreen.this,
						ActivityMainNew.class);
				intent.setComponent(comp);
				startActivity(intent);
				finish();
			}
		}
	}

	private void getUserInfoServer() {
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		// Request type 2001 carries the current USERID as userkey in a single-quoted JSON-style
		// string.
		params[1] = "{'t':2001,'c':[{'userkey':'" + SystemSetting.USERID
				+ "'}]}";

		client.execute(params);

		client.setResponseHandler(new HttpResponseHandler() {
			@Override
			public void onFailure(int code, Throwable throwable) {
				Toast.makeText(ActivitySplashScreen.this, "连接服务器错误", Toast.LENGTH_SHORT)
						.show();
				// A connection failure still ends the splash after the usual delay.
				showAD(AUTO_OPEN_AD_MILLIS);
			}

			@Override
			public void onSuccess(int code, String result) {

				try {
					Log.i(TAG, result);
					JSONObject json = new JSONObject(result);

					// Status 0 carries the profile; 2001 leads to a fresh registration through
					// addUser; any other status just closes the splash.
					if (json.getInt("status") == 0) {
						JSONObject message = json.getJSONObject("message");
						JSONObject user = message.getJSONObject("user");
						SystemSetting.CURRENT_USER.setUserPhone(user
								.getString("userMobile"));
						// 把U盟的签到手机号也进行记录一下
						SystemSetting.CURRENT_USER.setUserUmmobile(user
								.getString("umtelephone"));
						SystemSetting.CURRENT_USER.setUserName(user
								.getString("userName"));
						SystemSetting.CURRENT_USER.setUserUlevel(user
								.getString("level"));
						SystemSetting.CURRENT_USER.setUserLogo(user
								.getString("userImages"));
						// "childs" arrives as a string. A non-numeric value throws, and the
						// remaining fields are skipped.
						SystemSetting.CURRENT_USER.setUserUCount(Integer
								.parseInt(user.getString("childs")));
						// 解析出支付宝账户和支付宝关联账户
						String userpayid = user.getString("userPayid");

						if (userpayid.indexOf("(") > 0) {
							String aplipay = userpayid.substring(0,
									userpayid.indexOf("("));
							String useralias = userpayid.substring(
									userpayid.indexOf("(") + 1,
									userpayid.indexOf(")"));

							SystemSetting.CURRENT_USER.setUserAliPay(aplipay);
							SystemSetting.CURRENT_USER.setUserAlias(useralias);
						}

						// Splits "account|alias" the same way; when both "(" and "|" appear, this
						// later split overwrites the earlier one.
						if (userpayid.indexOf("|") > 0) {
							String aplipay = userpayid.substring(0,
									userpayid.indexOf("|"));
							String useralias = userpayid.substring(userpayid
									.indexOf("|") + 1);

							SystemSetting.CURRENT_USER.setUserAliPay(aplipay);
							SystemSetting.CURRENT_USER.setUserAlias(useralias);
						}

						// Only the string "1" maps to true; any other value is false.
						SystemSetting.CURRENT_USER.setUserDoExam(user
								.getString("doExam").equals("1") ? true : false);
						SystemSetting.CURRENT_USER.setUserTask(user.getString(
								"doTask").equals("1") ? true : false);
						SystemSetting.CURRENT_USER.setUserIntroduce(user
								.getString("readRule").equals("1") ? true
								: false);
						// 保存用户信息
						UserDAO uDao = new UserDAO(
								ActivitySplashScreen.this.getApplicationContext());
						uDao.saveUser(SystemSetting.CURRENT_USER);

						// 收益控制开放参数配置
						JSONObject appconfig = message
								.getJSONObject("appconfig");

						// Config values arrive as strings. A non-numeric one throws into the catch
						// below, which skips the preference commit but keeps any statics already
						// assigned, then still schedules the close.
						SystemSetting.flip_income = Integer
								.parseInt(appconfig.getString("lockIncome"));
						SystemSetting.unlock_income_time = Integer
								.parseInt(appconfig.getString("lockTime"));
						SystemSetting.unlock_income_count = Integer
								.parseInt(appconfig.getString("lockTimes"));
						SystemSetting.exam_income = Integer
								.parseInt(appconfig.getString("examIncome"));
						SystemSetting.reduce_income = Integer
								.parseInt(appconfig.getString("ruleIncome"));
						SystemSetting.base_income = Integer
								.parseInt(appconfig.getString("baseIncome"));

						SystemSetting.showAdNum = Integer
								.parseInt(appconfig.getString("adNum"));

						// Persists the parsed config to "qiketangconfig"; commit writes
						// synchronously on the UI thread.
						Editor appeditor = ActivitySplashScreen.this
								.getApplicationContext()
								.getSharedPreferences("qiketangconfig",
										Context.MODE_PRIVATE).edit();
						appeditor.putInt("flip_income",
								SystemSetting.flip_income);
						appeditor.putInt("unlock_income_time",
								SystemSetting.unlock_income_time);
						appeditor.putInt("unlock_income_count",
								SystemSetting.unlock_income_count);
						appeditor.putInt("exam_income",
								SystemSetting.exam_income);
						appeditor.putInt("reduce_income",
								SystemSetting.reduce_income);
						appeditor.putInt("base_income",
								SystemSetting.base_income);
						appeditor.putInt("showAdNum", SystemSetting.showAdNum);
						appeditor.commit();

						showAD(AUTO_OPEN_AD_MILLIS);

					} else if (json.getInt("status") == 2001) {
						addUser();
					} else {
						showAD(AUTO_OPEN_AD_MILLIS);
					}

				} catch (Exception ex) {
					// Any JSON or parsing error falls back to the delayed close, so a bad response
					// cannot leave the splash screen stuck.
					ex.printStackTrace();
					showAD(AUTO_OPEN_AD_MILLIS);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending close so no activity is started after this one has been destroyed.
		showADHandler.removeCallbacks(showADRunnable);

		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	/* 为了与服务器端所有交互引用一个userid */
	private void addUser() {
		String[] params = { "comapi", "" };
		// Request type 2008 sends the device IMEI and channel id; on status 0 the server returns
		// the new user id in "message".
		params[1] = "{'t':2008,'c':[{'imei':'" + SystemSetting.IMEI
				+ "','channelid':'" + SystemSetting.channel_id + "'}]}";

		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
			@Override
			public void onFailure(int code, Throwable throwable) {
				// Failure here shows a toast and still schedules the close.
				Toast.makeText(ActivitySplashScreen.this, "连接服务器错误", Toast.LENGTH_SHORT)
						.show();
				showAD(AUTO_OPEN_AD_MILLIS);
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("status") == 0) {
						ConfigDAO config = new ConfigDAO(
								ActivitySplashScreen.this);
						String userid = json.getString("message");

						// One id becomes IMID, USERID and the current user's id, and is saved
						// under both "imei_id" and "user_id".
						SystemSetting.IMID = userid;
						config.saveValue("imei_id", userid);

						SystemSetting.CURRENT_USER.setUserId(userid);
						SystemSetting.USERID = userid;
						config.saveValue("user_id", SystemSetting.USERID);

						// 保存新注册的用户
						UserDAO uDAO = new UserDAO(ActivitySplashScreen.this);
						uDAO.saveUser(SystemSetting.CURRENT_USER);

						// 立刻启动更新广告库
						Intent intent = new Intent(ActivitySplashScreen.this,
								AdUpdateService.class);
						// Asks AdUpdateService to update at once, passing the new id as "imeiid".
						intent.setAction("ACTION_UPDATE_IMMEDIATELY");
						intent.putExtra("imeiid", SystemSetting.IMID);
						startService(intent);

						// A returning user gets the usual delayed close. On first use the guide
						// screen opens directly, bypassing showAD and closeSplashView.
						if (!firstuse) {
							showAD(AUTO_OPEN_AD_MILLIS);
						} else {
							Intent guideintent = new Intent();
							ComponentName comp = new ComponentName(
									ActivitySplashScreen.this,
									com.dorranix.ActivityGuideView.class);
							guideintent.setComponent(comp);
							startActivity(guideintent);
							finish();
						}
					} else {
						showAD(AUTO_OPEN_AD_MILLIS);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					showAD(AUTO_OPEN_AD_MILLIS);
				}
			}
		});
	}

	private void startAlarm() {
		// Builds the wake-up broadcast for AlarmReceiver; request code 0 with FLAG_CANCEL_CURRENT
		// replaces any earlier matching PendingIntent.
		Intent recever = new Intent(this, AlarmReceiver.class);
		recever.setAction("com.qiketang.broadcast.wakeup");

		PendingIntent sender = PendingIntent.getBroadcast(this, 0, recever,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Elapsed realtime as the start makes the first broadcast fire immediately and keeps
		// running after this activity finishes.
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
		// 3秒一个周期，不停的发送广播
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
				3 * 1000, sender);

		// Records in BootBroadcastReceiver's static flag that the alarm has been set.
		BootBroadcastReceiver.AlarmStart = true;

	}

	/**
	 * Assigned in startPush and used there to enable push and read the registration id.
	 */
	private PushAgent mPushAgent;

	// 更新服务器上的U盟token值
	private void doRegister() {
		// 更新服务器上的U盟ID
		String[] params = { "comapi", "" };
		// Request type 2004 sends USERID and the push id as thirdkey; every other profile field is
		// sent empty.
		params[1] = "{'t':2004,'c':[{'userid':'"
				+ SystemSetting.USERID
				+ "', "
				+ "'mobile':'', 'username':'', 'avatar':'','passwd':'', 'imei':'', "
				+ "'accountid':'', 'ummobile':'', 'thirdkey':'"
				+ SystemSetting.stationID
				+ "', " + "'sex':'', 'interest':'', 'occupation':'', 'birthday':''}]}";

		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);

		client.setResponseHandler(new HttpResponseHandler() {
			@Override
			public void onFailure(int code, Throwable throwable) {
				// Failure only shows a toast; navigation is left to the profile or registration
				// request running alongside.
				Toast.makeText(ActivitySplashScreen.this, "连接服务器错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {

				try {
					JSONObject json = new JSONObject(result);
					// A non-zero status is ignored; only success is logged.
					if (json.getInt("status") == 0) {
						Log.v(TAG, "更新U盟号TOKEN成功");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
