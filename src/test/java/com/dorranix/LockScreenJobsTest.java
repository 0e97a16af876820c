package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.inmobi.NativeAdQueue;
import com.dorranix.pojo.Advert;
import com.dorranix.service.AdUpdateService;
import com.dorranix.service.BaiLockService;
import com.dorranix.service.DownloadService;
import com.dorranix.util.ComApiServer;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomeEditer;

/**
 * The lock screen (D1-D8) as the phone drives it: the launcher arms the keep-alive alarm, the
 * alarm starts the lock service, and the screen going off or on brings up the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenJobsTest extends AppTestBase {

	/** Every advert of the seed, for leaving all but some off the lock screen. */
	private static final List<String> ADVERTS = Arrays.asList("11", "12", "13", "14", "15", "16", "21", "22", "31");

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void screenOffShowsAnAdvertOnTheLockScreen() {
		firstStart();
		lockService();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ActivityLockNew lock = nextLockScreen();

		Advert shown = lock.mAdvert;
		assertTrue(ADVERTS.contains(shown.getAdvert_id()));
		assertEquals(label(shown), text(lock, R.id.downloadincome));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(lock, R.id.time));
		assertEquals(new SimpleDateFormat("yyyy年M月d日").format(new Date()), text(lock, R.id.date));
		ImageView cover = (ImageView) lock.findViewById(R.id.lockImage);
		waitFor("the cover image", () -> cover.getDrawable() != null);
		assertEquals(1, new LoggerDAO(app).getLogByTimeId(shown.getAdvert_id(), today(), 1).getShow());
		// the first lock screen explains the swipes until it is closed
		assertEquals(View.VISIBLE, lock.findViewById(R.id.guidview).getVisibility());
		lock.findViewById(R.id.closeme).performClick();
		assertEquals(View.GONE, lock.findViewById(R.id.guidview).getVisibility());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(nextLockScreen().findViewById(R.id.guidview));
	}

	@Test
	public void lockScreenStaysAwayWhileSwitchedOffOrDuringACall() {
		firstStart();
		lockService();
		ActivitySettingHome settings = Robolectric.buildActivity(ActivitySettingHome.class).setup().get();
		settings.findViewById(R.id.myinfo_lock_screen).performClick();
		assertEquals("1", new ConfigDAO(app).getValue("lockunable"));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertNoLockScreen();

		settings.findViewById(R.id.myinfo_lock_screen).performClick();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertNoLockScreen();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNoLockScreen();

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNotNull(nextLockScreen().mAdvert);
	}

	@Test
	public void swipeRightUnlocksAndEarnsUnlockCandyByTheConfigRules() {
		firstStart();
		returningStart();
		lockService();
		String userid = SystemSetting.USERID;

		// appconfig: every 5th unlock pays 1 candy, at most once in 30 minutes
		for (int i = 1; i <= 5; i++) {
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			ActivityLockNew lock = nextLockScreen();
			assertEquals(i == 5 ? "+1" : "", text(lock, R.id.unlockincome));
			drag(lock.findViewById(R.id.control), 310);
			assertTrue(lock.isFinishing());
		}
		waitFor("the unlock candy", () -> income(userid, "flip_income") == 1);
		waitFor("the count to restart", () -> lockconfig().getInt("unlock_count", -1) == 0);
		assertTrue(SystemSetting.haschanged);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ActivityLockNew lock = nextLockScreen();
		assertEquals("", text(lock, R.id.unlockincome));
		drag(lock.findViewById(R.id.control), 310);
		assertEquals(1, lockconfig().getInt("unlock_count", -1));
		assertEquals(1, income(userid, "flip_income"));
	}

	@Test
	public void swipeLeftOpensTheShownAdvert() {
		firstStart();
		lockService();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ActivityLockNew lock = nextLockScreen();
		Advert shown = lock.mAdvert;

		drag(lock.findViewById(R.id.control), 10);
		assertTrue(lock.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		Class<?>[] screens = { null, ActivityAdvertUrlLock.class, ActivityAdvertDetail.class, ActivityInmobi.class };
		assertEquals(screens[shown.getAdvert_type()].getName(), next.getComponent().getClassName());
		String key = shown.getAdvert_type() == 1 ? ((Advert) next.getSerializableExtra("advert")).getAdvert_id()
				: next.getStringExtra("adkey");
		assertEquals(shown.getAdvert_id(), key);
		assertEquals(1, new LoggerDAO(app).getLogByTimeId(shown.getAdvert_id(), today(), 1).getLeft());
	}

	@Test
	public void lockAppAdvertDownloadsInstallsOpensAndShares() {
		firstStart(allBut("11"));
		lockService();
		String userid = SystemSetting.USERID;
		ActivityAdvertDetail detail = openFromLockScreen(ActivityAdvertDetail.class);
		assertEquals("11", detail.advert.getAdvert_id());
		TextView button = (TextView) detail.findViewById(R.id.advert_download).findViewById(R.id.buttin_text);

		// on mobile data the download asks first
		detail.findViewById(R.id.advert_download).performClick();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.quest_button_ok);
		dialog.performClick();
		Robolectric.buildService(DownloadService.class, nextService(DownloadService.class)).create().startCommand(0, 1);
		waitFor("the download", () -> button.getText().toString().equals("安装"));

		detail.findViewById(R.id.advert_download).performClick();
		Intent install = nextActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		installApp("com.example.sweet.ledger");
		waitFor("the install", () -> button.getText().toString().equals(app.getString(R.string.app_advert_open)));
		waitFor("the install record", () -> acts(userid).contains("11:1"));

		// without usage access the open is credited at once, with the advert's open candy
		detail.findViewById(R.id.advert_download).performClick();
		assertEquals("com.example.sweet.ledger", nextActivity().getComponent().getPackageName());
		assertEquals("糖果记账正在打开", ShadowToast.getTextOfLatestToast());
		waitFor("the open candy", () -> income(userid, "download_income") == 50);
		waitFor("the open", () -> new ConfigDAO(app).getValue("openstring").contains("11L,"));
		assertEquals(50, SystemSetting.CURRENT_USER.getUserIncomeDownload());

		detail.findViewById(R.id.advert_share).performClick();
		GridView targets = (GridView) detail.popupWindow.getContentView().findViewById(R.id.gvShareList);
		targets.performItemClick(null, 0, 0);
		waitFor("the share candy", () -> income(userid, "share_income") == 10);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lockWebAdvertShowsItsBudgetAndShares() {
		firstStart(allBut("21"));
		lockService();
		String userid = SystemSetting.USERID;
		ActivityAdvertUrlLock web = openFromLockScreen(ActivityAdvertUrlLock.class);
		assertEquals("21", web.advert.getAdvert_id());
		// the share candy and the candy for 20 friends' clicks at 2 each
		assertEquals("分享可得55块糖", text(web, R.id.tvShareIncome));
		JSONObject budget = request("{'t':1001,'c':[{'adid':'21'}]}").optJSONObject("message")
				.optJSONArray("advert").optJSONObject(0);
		int left = budget.optInt("adYusuanDaily") - budget.optInt("adYusuanDailyUsed");
		waitFor("the budget", () -> text(web, R.id.tvYusuan).equals("剩余：" + left + "块糖"));

		web.findViewById(R.id.llShare).performClick();
		GridView targets = (GridView) web.popupWindow.getContentView().findViewById(R.id.gvShareList);
		targets.performItemClick(null, 1, 1);
		waitFor("the share candy", () -> income(userid, "share_income") == 15);
		assertTrue(acts(userid).contains("21:6"));
	}

	@Test
	public void lockInMobiAdvertOpensTheOfferAndEarnsCandy() {
		firstStart(allBut("31"));
		lockService();
		String userid = SystemSetting.USERID;
		ActivityInmobi inmobi = openFromLockScreen(ActivityInmobi.class);
		assertTrue(NativeAdQueue.sharedQueue().getImpressions().contains("sweetbox|offer-0001"));
		waitFor("the InMobi time", () -> SystemSetting.sInmobiShowTime > 0);
		assertEquals(SystemSetting.sInmobiShowTime, app.getSharedPreferences("qiketangconfig", 0).getLong("sInmobiShowTime", 0));
		assertEquals("", new AdvertDAO(app).getAdvertById("31").getAdvert_weburl());

		inmobi.findViewById(R.id.advert_open).performClick();
		Intent browser = nextActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(SystemSetting.WEB_HOME_URL + "/inmobi_offer.html", browser.getDataString());
		assertTrue(NativeAdQueue.sharedQueue().getClicks().contains("sweetbox|offer-0001"));
		waitFor("the gift candy", () -> income(userid, "download_income") == 20);
	}

	@Test
	public void lockWindowRotatesAndFetchesTheInMobiOffer() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
		try {
			firstStart("11", "12", "13", "14", "15");
			lockService();
			List<String> all = new ArrayList<String>(BaiLockService.sLockAllAdvertList.keySet());
			assertEquals(Arrays.asList("16", "21", "22", "31"), sorted(all));

			// the first start finds no window yet; the one it builds starts one past startlevel (1)
			ActivityLock first = Robolectric.buildActivity(ActivityLock.class, explicit(ActivityLock.class)).setup().get();
			assertTrue(first.isFinishing());
			waitFor("the window", () -> BaiLockService.sLockAdvertIdList != null && BaiLockService.sThreadisFinish);
			assertEquals(window(all, 2), BaiLockService.sLockAdvertIdList);

			Advert offer = new AdvertDAO(app).getAdvertById("31");
			assertEquals(SystemSetting.WEB_HOME_URL + "/inmobi_offer.html", offer.getAdvert_weburl());
			assertEquals("sweetbox|offer-0001", offer.getAdvert_candy_task_specification());
			assertEquals("限时活动：进入页面逛一逛，好礼天天送。", offer.getAdvert_introduction());
			assertEquals(SystemSetting.WEB_HOME_URL + "/inmobi_offer.html",
					app.getSharedPreferences("qiketangconfig", 0).getString("inmobi_landingURL", ""));
			assertTrue(SystemSetting.sInmobiInitTime > 0);

			// the next start shows that window and moves it on by one
			List<String> shown = BaiLockService.sLockAdvertIdList;
			ActivityLock second = Robolectric.buildActivity(ActivityLock.class, explicit(ActivityLock.class)).setup().get();
			waitFor("the shown advert", () -> second.mAdvert != null);
			assertEquals(shown.get(0), second.mAdvert.getAdvert_id());
			waitFor("the next window", () -> BaiLockService.sLockAdvertIdList != shown && BaiLockService.sThreadisFinish);
			assertEquals(window(all, 3), BaiLockService.sLockAdvertIdList);
			assertEquals(2, app.getSharedPreferences("qiketangconfig", 0).getInt("startlevel", 0));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void olderPagerLockScreenTurnsAdvertsAndOpensTheShownOne() {
		firstStart("11", "12", "13", "14", "15", "31");
		lockService();
		Robolectric.buildActivity(ActivityLock.class, explicit(ActivityLock.class)).setup();
		waitFor("the window", () -> BaiLockService.sLockAdvertIdList != null && BaiLockService.sThreadisFinish);
		List<String> window = BaiLockService.sLockAdvertIdList;

		ActivityLock lock = Robolectric.buildActivity(ActivityLock.class, explicit(ActivityLock.class)).setup().get();
		waitFor("the shown advert", () -> lock.mAdvert != null);
		assertEquals(window.get(0), lock.mAdvert.getAdvert_id());
		assertEquals(label(lock.mAdvert), text(lock, R.id.downloadincome));
		View control = lock.findViewById(R.id.control);
		touch(control, MotionEvent.ACTION_DOWN, 160, 300);
		touch(control, MotionEvent.ACTION_MOVE, 165, 150);
		touch(control, MotionEvent.ACTION_UP, 165, 150);
		waitFor("the next advert", () -> lock.mAdvert.getAdvert_id().equals(window.get(1)));
		assertEquals(label(lock.mAdvert), text(lock, R.id.downloadincome));
		assertEquals(1, new LoggerDAO(app).getLogByTimeId(window.get(1), today(), 2).getShow());

		drag(control, 10);
		assertTrue(lock.isFinishing());
		Intent next = nextActivity();
		String key = lock.mAdvert.getAdvert_type() == 1 ? ((Advert) next.getSerializableExtra("advert")).getAdvert_id()
				: next.getStringExtra("adkey");
		assertEquals(window.get(1), key);
	}

	@Test
	public void keepAliveAlarmStartsTheServicesThatAreGone() {
		Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		waitFor("the device user", () -> !SystemSetting.USERID.equals(""));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(3000, alarm.interval);
		drainServices();

		alarms.fireAlarm(alarm);
		waitFor("the alarm", () -> true);
		assertEquals(Arrays.asList(AdUpdateService.class.getName(), BaiLockService.class.getName()), startedServices());

		RunningServiceInfo running = new RunningServiceInfo();
		running.service = new ComponentName(app, BaiLockService.class);
		shadowOf((ActivityManager) app.getSystemService(ActivityManager.class))
				.setServices(Collections.singletonList(running));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		waitFor("the alarm", () -> true);
		assertEquals(Arrays.asList(AdUpdateService.class.getName()), startedServices());
	}

	@Test
	public void bootBringsBackTheServicesAndTheAlarm() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("the boot", () -> true);
		assertEquals(Arrays.asList(AdUpdateService.class.getName(), BaiLockService.class.getName()), startedServices());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm.operation);
		alarms.fireAlarm(alarm);
		waitFor("the alarm", () -> true);
		assertEquals(Arrays.asList(AdUpdateService.class.getName(), BaiLockService.class.getName()), startedServices());
	}

	@Test
	public void lockServiceKeepsItsAdvertCacheAndUserIdCurrent() {
		Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		waitFor("the device user", () -> !SystemSetting.USERID.equals(""));
		Intent syncIntent = nextService(AdUpdateService.class);
		// the alarm starts the lock service before the first advert sync has landed
		lockService();
		assertEquals(0, BaiLockService.sLockAllAdvertList.size());
		assertEquals(SystemSetting.IMID, AdUpdateService.IMID);

		sync(syncIntent);
		waitFor("the reload", () -> BaiLockService.sLockAllAdvertList.size() == 9);

		// the advert the task screen takes as the download task leaves the lock screen
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		assertEquals("糖块消消乐", text(task, R.id.tvFileName));
		waitFor("the task advert", () -> !BaiLockService.sLockAllAdvertList.containsKey("15"));
		assertEquals(8, BaiLockService.sLockAllAdvertList.size());

		// a login hands the account's id on to the advert service
		String account = request("{'t':2014,'c':[{'mobile':'13800138000','passwd':'" + Decode.md5("sweet123")
				+ "','username':'糖主','devid':'" + SystemSetting.IMID + "','ummobile':'','sex':'1','type':0}]}")
				.optString("message");
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class,
				new Intent(app, ActivityLogin.class).putExtra("logintype", 1)).setup().get();
		((CustomeEditer) login.findViewById(R.id.login_phone)).setText("13800138000");
		((CustomeEditer) login.findViewById(R.id.login_password)).setText("sweet123");
		login.findViewById(R.id.login_login).performClick();
		waitFor("the account id", () -> AdUpdateService.USERID.equals(account));
	}

	@Test
	public void lockScreenKeepsAnInstalledAppOnlyWhenInstalledThroughTheApp() {
		// both apps are on the phone; the user installed the weather app from its advert
		installPackage("com.example.sweet.ledger");
		installPackage("com.example.sweet.weather");
		Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		waitFor("the device user", () -> !SystemSetting.USERID.equals(""));
		assertEquals("succeed", request("{'t':3011,'c':[{'userid':'" + SystemSetting.USERID
				+ "','type':1,'income':0,'keyword':'12','devid':'" + SystemSetting.IMID + "','infrom':2}]}")
				.optString("message"));
		for (String adid : allBut("11")) {
			if (!adid.equals("12")) {
				open(adid);
			}
		}
		sync(nextService(AdUpdateService.class));
		lockService();
		assertEquals(Collections.singleton("12"), BaiLockService.sLockAllAdvertList.keySet());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("12", nextLockScreen().mAdvert.getAdvert_id());
	}

	/* ------------------------------------------------------------------------------ helpers */

	/**
	 * The first start from the launcher: the device user, then the advert sync the splash starts
	 * (after the user has opened the given adverts as download tasks, without candy, so that the
	 * sync leaves them off the lock screen).
	 */
	private void firstStart(String... opened) {
		Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		waitFor("the device user", () -> !SystemSetting.USERID.equals(""));
		for (String adid : opened) {
			open(adid);
		}
		sync(nextService(AdUpdateService.class));
	}

	/** An open of a download task (no candy), as the server then lists it for the user. */
	private static void open(String adid) {
		assertEquals("succeed", request("{'t':3011,'c':[{'userid':'" + SystemSetting.USERID + "','type':2,'income':0,'keyword':'"
				+ adid + "','devid':'" + SystemSetting.IMID + "','infrom':2}]}").optString("message"));
	}

	private void sync(Intent intent) {
		ServiceController<AdUpdateService> sync = Robolectric.buildService(AdUpdateService.class, intent).create()
				.startCommand(0, 1);
		waitFor("the advert sync", () -> new AdvertDAO(app).getAllAdverts().size() == 9);
		sync.destroy();
	}

	/** The start after the guide: the splash fetches the user's app config. */
	private void returningStart() {
		// the guide's last page marks the first use done
		app.getSharedPreferences("qktconfig", 0).edit().putBoolean("firstuse", false).commit();
		Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		waitFor("the app config", () -> SystemSetting.unlock_income_count == 5);
	}

	/** The keep-alive alarm fires and starts the lock service it finds missing. */
	private void lockService() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		waitFor("the alarm", () -> true);
		Robolectric.buildService(BaiLockService.class, nextService(BaiLockService.class)).create().startCommand(0, 1);
	}

	private static List<String> allBut(String adid) {
		List<String> opened = new ArrayList<String>(ADVERTS);
		opened.remove(adid);
		return opened;
	}

	private void firstStart(List<String> opened) {
		firstStart(opened.toArray(new String[0]));
	}

	/** The screen goes off, the lock screen shows the only advert left, the user swipes left. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T openFromLockScreen(Class<T> screen) {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ActivityLockNew lock = nextLockScreen();
		drag(lock.findViewById(R.id.control), 10);
		Intent next = nextActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return (T) Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The host installs the app (a launcher activity of its own) and tells the receivers. */
	private void installApp(String packageName) {
		installPackage(packageName);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
	}

	private void installPackage(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	private Intent nextService(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		fail("no start of " + service.getSimpleName());
		return null;
	}

	private void drainServices() {
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	private List<String> startedServices() {
		List<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent.getComponent().getClassName());
		}
		return started;
	}

	private Intent nextActivity() {
		waitFor("the next screen", () -> true);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	/** The lock screen the service started last (screens started before it are passed over). */
	private ActivityLockNew nextLockScreen() {
		Intent lock = lockScreenIntent();
		assertNotNull("no lock screen", lock);
		return Robolectric.buildActivity(ActivityLockNew.class, lock).setup().get();
	}

	private void assertNoLockScreen() {
		assertNull(lockScreenIntent());
	}

	private Intent lockScreenIntent() {
		waitFor("the screen event", () -> true);
		Intent found = null;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(ActivityLockNew.class.getName())) {
				found = intent;
			}
		}
		return found;
	}

	private Intent explicit(Class<?> screen) {
		return new Intent(app, screen);
	}

	/** A drag from the middle of the screen (320 px wide) to x, then release. */
	private static void drag(View control, int x) {
		touch(control, MotionEvent.ACTION_DOWN, 160, 300);
		touch(control, MotionEvent.ACTION_MOVE, x, 300);
		touch(control, MotionEvent.ACTION_MOVE, x, 300);
		touch(control, MotionEvent.ACTION_UP, x, 300);
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** LockInitThread's window: from start on, wrapping, collected and then reversed. */
	private static List<String> window(List<String> keys, int start) {
		List<String> window = new ArrayList<String>();
		for (int i = 0; i < keys.size(); i++) {
			window.add(keys.get((start + i) % keys.size()));
		}
		Collections.reverse(window);
		return window;
	}

	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}

	private static String label(Advert advert) {
		switch (advert.getAdvert_type()) {
			case 1:
				return "+" + advert.getAdvert_share_income();
			case 3:
				return "?";
			default:
				return "+" + advert.getAdvert_download_income();
		}
	}

	private SharedPreferences lockconfig() {
		return app.getSharedPreferences("lockconfig", 0);
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The user's income of one kind, as the stand-in holds it (t:3001). */
	private static int income(String userid, String kind) {
		return request("{'t':3001,'c':[{'userid':'" + userid + "','date':''}]}").optJSONObject("message")
				.optJSONObject("totalincome").optInt(kind);
	}

	/** The user's installs, opens and shares as "adid:type" (t:3013). */
	private static List<String> acts(String userid) {
		List<String> acts = new ArrayList<String>();
		JSONArray list = request("{'t':3013,'c':[{'userid':'" + userid + "','acttype':0}]}")
				.optJSONObject("message").optJSONArray("actlist");
		for (int i = 0; i < list.length(); i++) {
			acts.add(list.optJSONObject(i).optString("adid") + ":" + list.optJSONObject(i).optString("type"));
		}
		return acts;
	}

	private static JSONObject request(String request) {
		try {
			return new JSONObject(ComApiServer.getInfo("comapi", new String[] { "comapi", request }));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
