package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dorranix.util.SystemSetting;

/**
 * The lock screen as the phone drives it: the launcher arms the keep-alive alarm, the
 * alarm starts the lock service, and the screen going off or on brings up the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenJobsTest extends AppTestBase {

	/** Every advert of the seed, for leaving all but some off the lock screen. */
	private static final List<String> ADVERTS = Arrays.asList("11", "12", "13", "14", "15", "16", "21", "22", "31");

	@Test
	public void screenOffShowsAnAdvertOnTheLockScreen() {
		startedAndSynced();
		lockService();

		Date before = new Date();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ActivityLockNew lock = nextLockScreen();
		Date after = new Date();

		Advert shown = lock.mAdvert;
		assertTrue(ADVERTS.contains(shown.getAdvert_id()));
		assertEquals(label(shown), text(lock, R.id.downloadincome));
		assertShownBetween(before, after, "HH:mm", text(lock, R.id.time));
		assertShownBetween(before, after, "yyyy年M月d日", text(lock, R.id.date));
		ImageView cover = (ImageView) lock.findViewById(R.id.lockImage);
		waitFor("the cover image", () -> cover.getDrawable() != null);
		assertEquals(1, new LoggerDAO(app()).getLogByTimeId(shown.getAdvert_id(), today(), 1).getShow());
		// the first lock screen explains the swipes until it is closed
		assertEquals(View.VISIBLE, lock.findViewById(R.id.guidview).getVisibility());
		lock.findViewById(R.id.closeme).performClick();
		assertEquals(View.GONE, lock.findViewById(R.id.guidview).getVisibility());
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(nextLockScreen().findViewById(R.id.guidview));
	}

	@Test
	public void lockScreenStaysAwayWhileSwitchedOff() {
		startedAndSynced();
		lockService();
		ActivitySettingHome settings = Robolectric.buildActivity(ActivitySettingHome.class).setup().get();
		settings.findViewById(R.id.myinfo_lock_screen).performClick();
		assertEquals("1", new ConfigDAO(app()).getValue("lockunable"));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertNoLockScreen();

		settings.findViewById(R.id.myinfo_lock_screen).performClick();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNotNull(nextLockScreen().mAdvert);
	}

	@Test
	public void swipeRightUnlocksAndEarnsUnlockCandyByTheConfigRules() {
		startedAndSynced();
		returningStart();
		lockService();
		String userid = SystemSetting.USERID;

		// appconfig: every 5th unlock pays 1 candy, at most once in 30 minutes
		for (int i = 1; i <= 5; i++) {
			app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			ActivityLockNew lock = nextLockScreen();
			assertEquals(i == 5 ? "+1" : "", text(lock, R.id.unlockincome));
			drag(lock.findViewById(R.id.control), 310);
			assertTrue(lock.isFinishing());
		}
		waitFor("the unlock candy", () -> income(userid, "flip_income") == 1);
		waitFor("the count to restart", () -> lockconfig().getInt("unlock_count", -1) == 0);
		assertTrue(SystemSetting.haschanged);

		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ActivityLockNew lock = nextLockScreen();
		assertEquals("", text(lock, R.id.unlockincome));
		drag(lock.findViewById(R.id.control), 310);
		assertEquals(1, lockconfig().getInt("unlock_count", -1));
		assertEquals(1, income(userid, "flip_income"));
	}

	@Test
	public void swipeLeftOpensTheShownAdvert() {
		startedAndSynced();
		lockService();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ActivityLockNew lock = nextLockScreen();
		Advert shown = lock.mAdvert;

		drag(lock.findViewById(R.id.control), 10);
		assertTrue(lock.isFinishing());
		Intent next = nextActivity();
		Class<?>[] screens = { null, ActivityAdvertUrlLock.class, ActivityAdvertDetail.class, ActivityInmobi.class };
		assertEquals(screens[shown.getAdvert_type()].getName(), next.getComponent().getClassName());
		String key = shown.getAdvert_type() == 1 ? ((Advert) next.getSerializableExtra("advert")).getAdvert_id()
				: next.getStringExtra("adkey");
		assertEquals(shown.getAdvert_id(), key);
		assertEquals(1, new LoggerDAO(app()).getLogByTimeId(shown.getAdvert_id(), today(), 1).getLeft());
	}

	@Test
	public void lockAppAdvertDownloadsInstallsOpensAndShares() {
		startedAndSynced(allBut("11"));
		lockService();
		String userid = SystemSetting.USERID;
		ActivityAdvertDetail detail = openFromLockScreen(ActivityAdvertDetail.class);
		assertEquals("11", detail.advert.getAdvert_id());
		TextView button = (TextView) detail.findViewById(R.id.advert_download).findViewById(R.id.buttin_text);

		// on mobile data the download asks first
		detail.findViewById(R.id.advert_download).performClick();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.quest_button_ok);
		dialog.performClick();
		downloaded(button);

		detail.findViewById(R.id.advert_download).performClick();
		assertEquals("application/vnd.android.package-archive", nextView().getType());
		hostInstalls("com.example.sweet.ledger");
		waitFor("the install", () -> button.getText().toString().equals(app().getString(R.string.app_advert_open)));
		waitFor("the install record", () -> actions(userid, 0).contains("11:1"));

		// without usage access the open is credited at once, with the advert's open candy
		detail.findViewById(R.id.advert_download).performClick();
		assertEquals("com.example.sweet.ledger", nextActivity().getComponent().getPackageName());
		assertEquals("糖果记账正在打开", ShadowToast.getTextOfLatestToast());
		waitFor("the open candy", () -> income(userid, "download_income") == 50);
		waitFor("the open", () -> new ConfigDAO(app()).getValue("openstring").contains("11L,"));
		assertEquals(50, SystemSetting.CURRENT_USER.getUserIncomeDownload());

		detail.findViewById(R.id.advert_share).performClick();
		GridView targets = (GridView) detail.popupWindow.getContentView().findViewById(R.id.gvShareList);
		targets.performItemClick(null, 0, 0);
		waitFor("the share candy", () -> income(userid, "share_income") == 10);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lockWebAdvertShowsItsBudgetAndShares() {
		startedAndSynced(allBut("21"));
		lockService();
		String userid = SystemSetting.USERID;
		ActivityAdvertUrlLock web = openFromLockScreen(ActivityAdvertUrlLock.class);
		assertEquals("21", web.advert.getAdvert_id());
		// the share candy and the candy for 20 friends' clicks at 2 each
		assertEquals("分享可得55块糖", text(web, R.id.tvShareIncome));
		JSONObject budget = comapi("{'t':1001,'c':[{'adid':'21'}]}").optJSONObject("message")
				.optJSONArray("advert").optJSONObject(0);
		int left = budget.optInt("adYusuanDaily") - budget.optInt("adYusuanDailyUsed");
		waitFor("the budget", () -> text(web, R.id.tvYusuan).equals("剩余：" + left + "块糖"));

		web.findViewById(R.id.llShare).performClick();
		GridView targets = (GridView) web.popupWindow.getContentView().findViewById(R.id.gvShareList);
		targets.performItemClick(null, 1, 1);
		waitFor("the share candy", () -> income(userid, "share_income") == 15);
		assertTrue(actions(userid, 0).contains("21:6"));
	}

	@Test
	public void lockInMobiAdvertOpensTheOfferAndEarnsCandy() {
		startedAndSynced(allBut("31"));
		lockService();
		String userid = SystemSetting.USERID;
		// the queue lives as long as the process: this test's records are the ones added from now on
		int impressions = NativeAdQueue.sharedQueue().getImpressions().size();
		ActivityInmobi inmobi = openFromLockScreen(ActivityInmobi.class);
		assertTrue(added(NativeAdQueue.sharedQueue().getImpressions(), impressions).contains("sweetbox|offer-0001"));
		waitFor("the InMobi time", () -> SystemSetting.sInmobiShowTime > 0);
		assertEquals(SystemSetting.sInmobiShowTime, app().getSharedPreferences("qiketangconfig", 0).getLong("sInmobiShowTime", 0));
		assertEquals("", new AdvertDAO(app()).getAdvertById("31").getAdvert_weburl());

		int clicks = NativeAdQueue.sharedQueue().getClicks().size();
		inmobi.findViewById(R.id.advert_open).performClick();
		assertEquals(SystemSetting.WEB_HOME_URL + "/inmobi_offer.html", nextView().getDataString());
		assertTrue(added(NativeAdQueue.sharedQueue().getClicks(), clicks).contains("sweetbox|offer-0001"));
		waitFor("the gift candy", () -> income(userid, "download_income") == 20);
	}

	@Test
	public void lockWindowRotatesAndFetchesTheInMobiOffer() {
		proxyToBackend();
		startedAndSynced("11", "12", "13", "14", "15");
		lockService();
		List<String> all = new ArrayList<String>(BaiLockService.sLockAllAdvertList.keySet());
		assertEquals(Arrays.asList("16", "21", "22", "31"), sorted(all));

		// the first start finds no window yet; the one it builds starts one past startlevel (1)
		ActivityLock first = lockActivity();
		assertTrue(first.isFinishing());
		waitFor("the window", () -> BaiLockService.sLockAdvertIdList != null && BaiLockService.sThreadisFinish);
		assertEquals(window(all, 2), BaiLockService.sLockAdvertIdList);

		Advert offer = new AdvertDAO(app()).getAdvertById("31");
		assertEquals(SystemSetting.WEB_HOME_URL + "/inmobi_offer.html", offer.getAdvert_weburl());
		assertEquals("sweetbox|offer-0001", offer.getAdvert_candy_task_specification());
		assertEquals("限时活动：进入页面逛一逛，好礼天天送。", offer.getAdvert_introduction());
		assertEquals(SystemSetting.WEB_HOME_URL + "/inmobi_offer.html",
				app().getSharedPreferences("qiketangconfig", 0).getString("inmobi_landingURL", ""));
		assertTrue(SystemSetting.sInmobiInitTime > 0);

		// the next start shows that window and moves it on by one
		List<String> shown = BaiLockService.sLockAdvertIdList;
		ActivityLock second = lockActivity();
		waitFor("the shown advert", () -> second.mAdvert != null);
		assertEquals(shown.get(0), second.mAdvert.getAdvert_id());
		waitFor("the next window", () -> BaiLockService.sLockAdvertIdList != shown && BaiLockService.sThreadisFinish);
		assertEquals(window(all, 3), BaiLockService.sLockAdvertIdList);
		assertEquals(2, app().getSharedPreferences("qiketangconfig", 0).getInt("startlevel", 0));
	}

	@Test
	public void olderPagerLockScreenTurnsAdvertsAndOpensTheShownOne() {
		startedAndSynced("11", "12", "13", "14", "15", "31");
		lockService();
		lockActivity();
		waitFor("the window", () -> BaiLockService.sLockAdvertIdList != null && BaiLockService.sThreadisFinish);
		List<String> window = BaiLockService.sLockAdvertIdList;

		ActivityLock lock = lockActivity();
		waitFor("the shown advert", () -> lock.mAdvert != null);
		assertEquals(window.get(0), lock.mAdvert.getAdvert_id());
		assertEquals(label(lock.mAdvert), text(lock, R.id.downloadincome));
		View control = lock.findViewById(R.id.control);
		touch(control, MotionEvent.ACTION_DOWN, 160, 300);
		touch(control, MotionEvent.ACTION_MOVE, 165, 150);
		touch(control, MotionEvent.ACTION_UP, 165, 150);
		waitFor("the next advert", () -> lock.mAdvert.getAdvert_id().equals(window.get(1)));
		assertEquals(label(lock.mAdvert), text(lock, R.id.downloadincome));
		assertEquals(1, new LoggerDAO(app()).getLogByTimeId(window.get(1), today(), 2).getShow());

		drag(control, 10);
		assertTrue(lock.isFinishing());
		Intent next = nextActivity();
		String key = lock.mAdvert.getAdvert_type() == 1 ? ((Advert) next.getSerializableExtra("advert")).getAdvert_id()
				: next.getStringExtra("adkey");
		assertEquals(window.get(1), key);
	}

	@Test
	public void keepAliveAlarmStartsTheServicesThatAreGone() {
		firstStart();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(3000, alarm.interval);
		drainServices();

		alarms.fireAlarm(alarm);
		idle();
		assertEquals(Arrays.asList(AdUpdateService.class.getName(), BaiLockService.class.getName()), startedServices());

		RunningServiceInfo running = new RunningServiceInfo();
		running.service = new ComponentName(app(), BaiLockService.class);
		shadowOf((ActivityManager) app().getSystemService(ActivityManager.class))
				.setServices(Collections.singletonList(running));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		assertEquals(Arrays.asList(AdUpdateService.class.getName()), startedServices());
	}

	@Test
	public void bootBringsBackTheServicesAndTheAlarm() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(Arrays.asList(AdUpdateService.class.getName(), BaiLockService.class.getName()), startedServices());
		// the keep-alive alarm is armed again (what it starts: keepAliveAlarmStartsTheServicesThatAreGone)
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
		assertNotNull(alarms.peekNextScheduledAlarm().operation);
	}

	@Test
	public void lockServiceKeepsItsAdvertCacheAndUserIdCurrent() {
		firstStart();
		Intent syncIntent = nextService(AdUpdateService.class);
		// the alarm starts the lock service before the first advert sync has landed
		lockService();
		assertEquals(0, BaiLockService.sLockAllAdvertList.size());
		assertEquals(SystemSetting.IMID, AdUpdateService.IMID);

		stop(syncAdverts(syncIntent));
		waitFor("the reload", () -> BaiLockService.sLockAllAdvertList.size() == 9);
		// showing the lock screen leaves the cache as the service loaded it
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		nextLockScreen();
		assertEquals(9, BaiLockService.sLockAllAdvertList.size());

		// the advert the task screen takes as the download task leaves the lock screen
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		assertEquals("糖块消消乐", text(task, R.id.tvFileName));
		waitFor("the task advert", () -> !BaiLockService.sLockAllAdvertList.containsKey("15"));
		assertEquals(8, BaiLockService.sLockAllAdvertList.size());

		// a login hands the account's id on to the advert service
		String account = register("13800138000", "sweet123", "糖主", "");
		logIn("13800138000", "sweet123");
		waitFor("the account id", () -> AdUpdateService.USERID.equals(account));
	}

	@Test
	public void lockScreenKeepsAnInstalledAppOnlyWhenInstalledThroughTheApp() {
		// both apps are on the phone; the user installed the weather app from its advert
		onPhone("com.example.sweet.ledger");
		onPhone("com.example.sweet.weather");
		firstStart();
		assertEquals("succeed", comapi("{'t':3011,'c':[{'userid':'" + SystemSetting.USERID
				+ "','type':1,'income':0,'keyword':'12','devid':'" + SystemSetting.IMID + "','infrom':2}]}")
				.optString("message"));
		for (String adid : allBut("11")) {
			if (!adid.equals("12")) {
				open(adid);
			}
		}
		stop(syncAdverts());
		lockService();
		assertEquals(Collections.singleton("12"), BaiLockService.sLockAllAdvertList.keySet());

		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("12", nextLockScreen().mAdvert.getAdvert_id());
	}

	/* ------------------------------------------------------------------------------ helpers */

	/**
	 * The first start from the launcher: the device user, then the advert sync the splash starts
	 * (after the user has opened the given adverts as download tasks, without candy, so that the
	 * sync leaves them off the lock screen); the sync ends once the library is in.
	 */
	private static void startedAndSynced(String... opened) {
		firstStart();
		for (String adid : opened) {
			open(adid);
		}
		stop(syncAdverts());
	}

	private static void startedAndSynced(List<String> opened) {
		startedAndSynced(opened.toArray(new String[0]));
	}

	/** An open of a download task (no candy), as the server then lists it for the user. */
	private static void open(String adid) {
		assertEquals("succeed", comapi("{'t':3011,'c':[{'userid':'" + SystemSetting.USERID + "','type':2,'income':0,'keyword':'"
				+ adid + "','devid':'" + SystemSetting.IMID + "','infrom':2}]}").optString("message"));
	}

	/** The start after the guide: the splash fetches the user's app() config. */
	private static void returningStart() {
		// the guide's last page marks the first use done
		app().getSharedPreferences("qktconfig", 0).edit().putBoolean("firstuse", false).commit();
		Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		waitFor("the app() config", () -> SystemSetting.unlock_income_count == 5);
	}

	/** The keep-alive alarm fires and starts the lock service it finds missing. */
	private static void lockService() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		Robolectric.buildService(BaiLockService.class, nextService(BaiLockService.class)).create().startCommand(0, 1);
	}

	private static List<String> allBut(String adid) {
		List<String> opened = new ArrayList<String>(ADVERTS);
		opened.remove(adid);
		return opened;
	}

	/** The screen goes off, the lock screen shows the only advert left, the user swipes left. */
	private static <T extends Activity> T openFromLockScreen(Class<T> screen) {
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ActivityLockNew lock = nextLockScreen();
		drag(lock.findViewById(R.id.control), 10);
		return open(nextActivity(), screen);
	}

	private static void drainServices() {
		while (shadowOf(app()).getNextStartedService() != null) {
		}
	}

	private static List<String> startedServices() {
		List<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			started.add(intent.getComponent().getClassName());
		}
		return started;
	}

	/** The screen the app() opened last (the app()'s own screens and launches name a component). */
	private static Intent nextActivity() {
		return started("the next screen", intent -> intent.getComponent() != null);
	}

	/** The page or installer the app() handed to another app() last (ACTION_VIEW). */
	private static Intent nextView() {
		return started("the next view", intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
	}

	/** The lock screen the service started last (screens started before it are passed over). */
	private static ActivityLockNew nextLockScreen() {
		idle();
		Intent lock = lockScreenIntent();
		assertNotNull("no lock screen", lock);
		return open(lock, ActivityLockNew.class);
	}

	/** No lock screen came up, once the screen event and any background work have had their chance. */
	private static void assertNoLockScreen() {
		settle();
		assertNull(lockScreenIntent());
	}

	private static Intent lockScreenIntent() {
		Intent found = null;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(ActivityLockNew.class.getName())) {
				found = intent;
			}
		}
		return found;
	}

	private static ActivityLock lockActivity() {
		return Robolectric.buildActivity(ActivityLock.class, new Intent(app(), ActivityLock.class)).setup().get();
	}

	/** A drag from the middle of the screen (320 px wide) to x, then release. */
	private static void drag(View control, int x) {
		touch(control, MotionEvent.ACTION_DOWN, 160, 300);
		touch(control, MotionEvent.ACTION_MOVE, x, 300);
		touch(control, MotionEvent.ACTION_MOVE, x, 300);
		touch(control, MotionEvent.ACTION_UP, x, 300);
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

	/** The records a process-wide list got after it held count of them: this test's own. */
	private static List<String> added(List<String> records, int count) {
		return records.subList(count, records.size());
	}

	/** The screen showed that moment in the pattern, taken between before and after (a minute may turn meanwhile). */
	private static void assertShownBetween(Date before, Date after, String pattern, String shown) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		assertTrue(shown, shown.equals(format.format(before)) || shown.equals(format.format(after)));
	}

	private static SharedPreferences lockconfig() {
		return app().getSharedPreferences("lockconfig", 0);
	}

	/** The user's income of one kind, as the stand-in holds it. */
	private static int income(String userid, String kind) {
		return totals(userid).optInt(kind);
	}
}
