package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.pojo.UserInfo;
import com.dorranix.service.AdUpdateService;
import com.dorranix.service.BaiLockService;
import com.dorranix.service.DownloadService;
import com.dorranix.service.InstallReceiver;
import com.dorranix.util.ComApiServer;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomeEditer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import backend.BackendServer;

/**
 * Starts the backend stand-in on free loopback ports for each test and points the app's server
 * settings at it; waits for the app's background work the way its main thread sees it; and holds
 * the steps the tests share: the app's own requests, the user's starts and logins, the host's
 * installs, network and services.
 */
public abstract class AppTestBase {

	protected BackendServer server;

	/** The host's time zone as the test found it (a test may move the clock to another zone). */
	private TimeZone mZone;

	/** The advert services the test ran; their loops sleep for minutes, so they are stopped after it. */
	private static final List<ServiceController<AdUpdateService>> sUpdateServices = new ArrayList<ServiceController<AdUpdateService>>();

	@Before
	public void startBackend() throws Exception {
		mZone = TimeZone.getDefault();
		// a fresh install: the files an earlier test downloaded are gone
		delete(new File(SystemSetting.BaseLocalPath));
		freshProcess();
		server = BackendServer.start(0, 0);
		String http = "http://127.0.0.1:" + server.getHttpPort();
		SystemSetting.NEW_SERVER_IP = "127.0.0.1";
		SystemSetting.NEW_SERVER_PORT = server.getThriftPort();
		SystemSetting.SERVICE_ALIYUN_IMAGE_URL = http + "/image/";
		SystemSetting.SERVICE_ALIYUN_APK_URL = http + "/apk/";
		SystemSetting.ADVERT_SHARE_URL = http + "/share/advert";
		SystemSetting.BASE_SHARE_URL = http + "/share/invite";
		SystemSetting.BASE_SHARE_URL_NU = http + "/share/nu";
		SystemSetting.WEB_HOME_URL = http;
	}

	/**
	 * The app's process state as a new process has it: Robolectric keeps static fields from one
	 * test to the next, so they go back to their first values before the app's loader runs.
	 */
	protected static void freshProcess() {
		SystemSetting.CURRENT_USER = new UserInfo();
		SystemSetting.USERID = "";
		SystemSetting.IMID = "";
		SystemSetting.loginStatus = false;
		SystemSetting.ignorelogin = false;
		SystemSetting.haschanged = false;
		SystemSetting.hasNewMessage = false;
		SystemSetting.updateshow = false;
		SystemSetting.usage_enable = false;
		SystemSetting.usage_setting = false;
		SystemSetting.hasgetTask = 0;
		SystemSetting.withDrawToken = "";
		SystemSetting.mImmeIncome = 0;
		SystemSetting.flip_income = 0;
		SystemSetting.unlock_income_time = 0;
		SystemSetting.unlock_income_count = 0;
		SystemSetting.exam_income = 0;
		SystemSetting.reduce_income = 0;
		SystemSetting.base_income = 0;
		SystemSetting.showAdNum = 5;
		SystemSetting.startlevel = 0;
		SystemSetting.mCandyListFreshTime = 0;
		SystemSetting.mCandyList.clear();
		SystemSetting.mInstallList.clear();
		SystemSetting.mOpenList.clear();
		SystemSetting.mShareList.clear();
		SystemSetting.sInmobiAdvert = null;
		SystemSetting.sInmobiInitTime = 0;
		SystemSetting.sInmobiShowTime = 0;
		SystemSetting.stationID = "";
		SystemSetting.mAppContext = null;
		BaiLockService.sLockAllAdvertList = null;
		BaiLockService.sLockAdvertIdList = null;
		BaiLockService.sLockAdvertList = null;
		BaiLockService.sThreadisFinish = true;
		AdUpdateService.IMID = "";
		AdUpdateService.USERID = "";
		SMSSDK.unregisterAllEventHandler();
		SystemSetting.load(RuntimeEnvironment.getApplication());
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * No advert service, proxy setting or time zone of this test is left for the next one, and no
	 * request still under way: its answer would land in the next test's main looper.
	 */
	@After
	public void stopBackend() {
		settle();
		for (ServiceController<AdUpdateService> service : new ArrayList<ServiceController<AdUpdateService>>(sUpdateServices)) {
			stop(service);
		}
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		TimeZone.setDefault(mZone);
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs what is due on the main looper now. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app's background tasks (AsyncTask) have run and what they hand back has landed. */
	protected static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("the background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		idle();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A field of the app's that no view shows (the state a wait or a clean-up needs). */
	protected static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/* ------------------------------------------------------ the app's requests, the stand-in */

	/** Sends the request the way the app does (ComApiServer, "comapi"); the reply. */
	protected static JSONObject comapi(String request) {
		try {
			return new JSONObject(ComApiServer.getInfo("comapi", new String[] { "comapi", request }));
		} catch (JSONException e) {
			throw new RuntimeException(request, e);
		}
	}

	/** A new account as ActivityRegister makes it (t:2014), invited by the user with that mobile ("" for none); its id. */
	protected static String register(String mobile, String password, String name, String inviter) {
		JSONObject reply = comapi("{'t':2014,'c':[{'mobile':'" + mobile + "', 'passwd':'" + Decode.md5(password)
				+ "', 'username':'" + name + "', 'devid':'','ummobile':'" + inviter + "', 'sex':1,'type':0}]}");
		assertEquals(reply.toString(), 0, reply.optInt("status", -1));
		return reply.optString("message");
	}

	/** The account as the stand-in holds it (t:2001), by id or mobile. */
	protected static JSONObject serverUser(String userkey) {
		JSONObject reply = comapi("{'t':2001,'c':[{'userkey':'" + userkey + "'}]}");
		assertEquals(reply.toString(), 0, reply.optInt("status", -1));
		return reply.optJSONObject("message").optJSONObject("user");
	}

	/** A college step done (t:2009): 1 the placement exam, 2 the five download tasks (level E), 3 the handbook. */
	protected static void collegeStep(String userid, int type) {
		assertEquals(0, comapi("{'t':2009,'c':[{'userid':'" + userid + "','status':1,'type':" + type + "}]}").optInt("status", -1));
	}

	/** The user's income totals as the stand-in holds them (t:3001). */
	protected static JSONObject totals(String userid) {
		return comapi("{'t':3001,'c':[{'userid':'" + userid + "', 'date':''}]}").optJSONObject("message")
				.optJSONObject("totalincome");
	}

	/** The user's actions the stand-in holds (t:3013) as "adid:type" (type 1 install, 2 open, 6 share); acttype 0: all. */
	protected static List<String> actions(String userid, int acttype) {
		JSONArray list = comapi("{'t':3013,'c':[{'userid':'" + userid + "','devid':'','acttype':" + acttype + "}]}")
				.optJSONObject("message").optJSONArray("actlist");
		List<String> actions = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			actions.add(list.optJSONObject(i).optString("adid") + ":" + list.optJSONObject(i).optString("type"));
		}
		return actions;
	}

	/** The user's messages (t:2010) of that status: 10 all that are not deleted, 0 the unread. */
	protected static JSONArray messages(String userid, int status) {
		return comapi("{'t':2010,'c':[{'userid':'" + userid + "', 'status':" + status + "}]}").optJSONObject("message")
				.optJSONArray("usermessage");
	}

	/** Today on the host's clock, as the app writes a day. */
	protected static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}

	/* ------------------------------------------------------------------- the user's starts */

	/**
	 * The first start on a new device, from the launcher: the splash registers the device user
	 * and opens the guide, which is left unopened (its start is taken off the queue); the user's id.
	 */
	protected static String firstStart() {
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		waitFor("the first start", () -> splash.isFinishing() && !SystemSetting.USERID.equals(""));
		shadowOf(splash).clearNextStartedActivities();
		return SystemSetting.USERID;
	}

	/** Runs the advert sync the app asked for last as Android runs the service, until the advert library is in. */
	protected static ServiceController<AdUpdateService> syncAdverts() {
		return syncAdverts(nextService(AdUpdateService.class));
	}

	/** Runs the advert sync with that start as Android runs the service, until the advert library is in. */
	protected static ServiceController<AdUpdateService> syncAdverts(Intent start) {
		ServiceController<AdUpdateService> sync = runUpdateService(start);
		waitFor("the advert library", () -> new AdvertDAO(app()).getAllAdverts().size() == 9);
		return sync;
	}

	/** What an earlier run left on this phone after the user logged in: the user's id, the login, the guide seen. */
	protected static void loggedInBefore(String userid) {
		ConfigDAO config = new ConfigDAO(app());
		config.saveValue("user_id", userid);
		config.saveValue("loginstatus", "true");
		app().getSharedPreferences("qktconfig", Context.MODE_PRIVATE).edit().putBoolean("firstuse", false).commit();
		SystemSetting.load(app());
	}

	/** A returning start from the launcher: the splash refreshes the saved user and opens the main screen. */
	protected static ActivityMainNew launchMain() {
		Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		// the splash opens it after its delay
		Intent main = started("the main screen", intent -> intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(ActivityMainNew.class.getName()), Duration.ofMillis(100));
		return open(main, ActivityMainNew.class);
	}

	/** A returning start of a user who logged in on this phone before. */
	protected static ActivityMainNew startAs(String userid) {
		loggedInBefore(userid);
		return launchMain();
	}

	/** The user logs in on ActivityLogin, opened for a result as the app opens it. */
	protected static void logIn(String phone, String password) {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class,
				new Intent(app(), ActivityLogin.class).putExtra("logintype", 1)).setup().get();
		((CustomeEditer) login.findViewById(R.id.login_phone)).setText(phone);
		((CustomeEditer) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_login).performClick();
		waitFor("the login", () -> login.isFinishing() && SystemSetting.loginStatus);
	}

	/* ------------------------------------------------------------------------- the screens */

	/** Idles the main looper, letting delayed work come due, until the activity starts a screen; its intent. */
	protected static Intent nextScreen(Activity from) {
		Intent[] next = new Intent[1];
		waitFor("the next screen of " + from.getClass().getSimpleName(), () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return (next[0] = shadowOf(from).getNextStartedActivity()) != null;
		});
		return next[0];
	}

	/**
	 * Idles until the newest screen the app started is the one looked for (one started earlier may
	 * still be queued, or the looked-for one may come from a background thread); takes it off the queue.
	 */
	protected static Intent started(String what, Predicate<Intent> which) {
		return started(what, which, Duration.ZERO);
	}

	/** The same, letting the main looper's clock run on by step at each look (for delayed work). */
	protected static Intent started(String what, Predicate<Intent> which, Duration step) {
		waitFor(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			Intent newest = shadowOf(app()).peekNextStartedActivity();
			return newest != null && which.test(newest);
		});
		return shadowOf(app()).getNextStartedActivity();
	}

	protected static void assertScreen(Class<? extends Activity> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	/** Builds the screen of an intent the app started, as Android starts it. */
	protected static <T extends Activity> T open(Intent started, Class<T> screen) {
		assertScreen(screen, started);
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Builds the screen the activity started last. */
	protected static <T extends Activity> T openNext(Activity from, Class<T> screen) {
		return open(shadowOf(from).getNextStartedActivity(), screen);
	}

	/** Builds the screen the activity started last for a result; giveBack hands its result back. */
	protected static <T extends Activity> T openForResult(Activity from, Class<T> screen) {
		return open(shadowOf(from).getNextStartedActivityForResult().intent, screen);
	}

	/** Hands a finished screen's result back to the screen that started it for a result. */
	protected static void giveBack(Activity from, Activity to) {
		waitFor(from.getClass().getSimpleName() + " to finish", from::isFinishing);
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The text of a view under root, or null while there is no such view. */
	protected static String text(View root, int id) {
		TextView view = (TextView) root.findViewById(id);
		return view != null ? view.getText().toString() : null;
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The text of the QR code the latest dialog shows. */
	protected static String qrCode() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Bitmap bitmap = ((BitmapDrawable) findImage(dialog.getWindow().getDecorView()).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	private static ImageView findImage(View view) {
		if (view instanceof ImageView) {
			return (ImageView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageView found = findImage(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** One touch event at (x, y) on the view, as the screen hands it on. */
	protected static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/* -------------------------------------------------------------------------------- host */

	/** The example hosts the app names reach the backend stand-in through the JVM's proxy setting. */
	protected void proxyToBackend() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
	}

	/** The phone is connected: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
	protected static void connectedTo(int type) {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static void offline() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The package is on the phone with a launcher activity of its own, as an earlier install left it. */
	protected static void onPhone(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	/**
	 * The host installs the package and announces it as Android does: to the receivers the app
	 * registered and to the manifest's package receiver (Robolectric matches manifest receivers by
	 * their actions only, so a broadcast with data is handed to a new instance of it here).
	 */
	protected static void hostInstalls(String packageName) {
		onPhone(packageName);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		app().sendBroadcast(added);
		new InstallReceiver().onReceive(app(), added);
	}

	/** The next start of that service the app asked for (starts of others on the way are passed over). */
	protected static Intent nextService(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		throw new AssertionError("no start of " + service.getSimpleName());
	}

	/** Runs the download the app asked for (DownloadService) until the button offers the install; the service. */
	protected static ServiceController<DownloadService> downloaded(TextView button) {
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
				nextService(DownloadService.class)).create().startCommand(0, 1);
		waitFor("the download", () -> button.getText().toString().equals("安装"));
		return service;
	}

	/** Runs the advert service with that start (null: as the system restarts it); it is stopped after the test. */
	protected static ServiceController<AdUpdateService> runUpdateService(Intent start) {
		ServiceController<AdUpdateService> service = Robolectric.buildService(AdUpdateService.class, start).create()
				.startCommand(0, 1);
		sUpdateServices.add(service);
		return service;
	}

	/** Stops the advert service as Android does and wakes its loops from their sleep, so that they end. */
	protected static void stop(ServiceController<AdUpdateService> service) {
		if (sUpdateServices.remove(service)) {
			AdUpdateService running = service.get();
			service.destroy();
			((Thread) field(running, "Msgthread")).interrupt();
			((Thread) field(running, "advertThread")).interrupt();
		}
	}
}
