package com.dorranix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.ThreadDAOImpl;
import com.dorranix.dao.UserDAO;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.FileInfo;
import com.dorranix.pojo.ThreadInfo;
import com.dorranix.service.AdUpdateService;
import com.dorranix.service.AppMonitorService;
import com.dorranix.service.DownloadService;
import com.dorranix.service.InstallReceiver;
import com.dorranix.util.ComApiServer;
import com.dorranix.util.SystemSetting;

/**
 * The background download of an app advert (C4), the install and open credits (C5-C7), the
 * advert library sync (J3) and the advert event upload (J4).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskJobsTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	static void wifi(Application app) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The next service the app asked for, of that class (others started on the way are skipped). */
	static Intent nextService(Application app, Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		throw new AssertionError("no start of " + service.getSimpleName());
	}

	/**
	 * First launch: the splash registers the device and starts the advert sync (A1, J3). On mobile
	 * data the service's own loop only uploads the (empty) event log, so it does not sync again
	 * while a test goes on.
	 */
	static void firstLaunch(Application app) {
		Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		waitFor("device id", () -> !SystemSetting.IMID.equals(""));
		Robolectric.buildService(AdUpdateService.class, nextService(app, AdUpdateService.class)).create()
				.startCommand(0, 1);
		waitFor("advert library", () -> new AdvertDAO(app).getAllAdverts().size() == 9);
	}

	/** The host installs the downloaded package (with a launcher activity) and announces it. */
	static void hostInstalls(Application app, String apk) {
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(DownloadService.DOWNLOAD_PATH + apk, 0);
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(info.packageName, info.packageName + ".MainActivity");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName));
		app.sendBroadcast(added);
		// Robolectric registers the manifest's receivers by their actions only, so a broadcast with
		// data is handed to the manifest's package receiver the way Android does: a new instance
		new InstallReceiver().onReceive(app, added);
	}

	/** The app is in the foreground now, as the usage stats tell it. */
	static void hostForeground(Application app, String pkg) {
		long now = System.currentTimeMillis();
		ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Application.USAGE_STATS_SERVICE));
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(pkg).setFirstTimeStamp(now - 3600000).setLastTimeStamp(now + 3600000)
				.setLastTimeUsed(now).build());
	}

	static JSONObject request(String request) throws Exception {
		return new JSONObject(ComApiServer.getInfo("comapi", new String[] { "comapi", request }));
	}

	/** The user's actions the stand-in holds (t:3013): "adid:type" entries. */
	static String actions(String userid, int acttype) throws Exception {
		JSONArray list = request("{'t':3013,'c':[{'userid':'" + userid + "','devid':'','acttype':" + acttype + "}]}")
				.getJSONObject("message").getJSONArray("actlist");
		String[] acts = new String[list.length()];
		for (int i = 0; i < list.length(); i++) {
			acts[i] = list.getJSONObject(i).getString("adid") + ":" + list.getJSONObject(i).getString("type");
		}
		return Arrays.toString(acts);
	}

	private static byte[] seedApk(String name) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/backend/seed/apk", name));
	}

	/** The list's download of an app advert (from 2), as the candy list starts it. */
	private void download(String adid, String apk) {
		Advert ad = new AdvertDAO(app).getAdvertById(adid);
		FileInfo file = new FileInfo(Integer.parseInt(adid), SystemSetting.SERVICE_ALIYUN_APK_URL + apk, apk,
				ad.getAdvert_name(), 2, 0, 0);
		Intent start = new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_START)
				.putExtra("fileInfo", file);
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		waitFor("download of " + apk, () -> new AppInfoDAO(app).isExistsDown(adid));
	}

	@Test
	public void advertLibrarySyncsAndPrefetchesImages() {
		wifi(app);
		firstLaunch(app);
		Advert ledger = new AdvertDAO(app).getAdvertById("11");
		assertEquals("糖果记账", ledger.getAdvert_name());
		assertEquals("com.example.sweet.ledger", ledger.getAdvert_packagename());
		assertEquals(50, ledger.getAdvert_download_income());
		assertEquals(20, ledger.getAdvert_share_click_income());
		waitFor("images", () -> new File(SystemSetting.BaseLocalPath + "/image/shot_31_1.png.qkt").exists());
		assertTrue(new File(SystemSetting.BaseLocalPath + "/image/logo_11.png.qkt").exists());
	}

	@Test
	public void syncRestoresTheInstallsAndOpensTheServerHolds() throws Exception {
		// The device was registered before (a reinstall): the server knows an install and an open
		String device = request("{'t':2008,'c':[{'imei':'" + SystemSetting.IMEI + "','channelid':'dorranix'}]}")
				.getString("message");
		request("{'t':3011,'c':[{'userid':'" + device + "','type':1,'income':0,'keyword':'11','devid':'','infrom':2}]}");
		request("{'t':3011,'c':[{'userid':'" + device + "','type':2,'income':40,'keyword':'12','devid':'','infrom':2}]}");
		firstLaunch(app);
		ConfigDAO config = new ConfigDAO(app);
		waitFor("actions", () -> !config.getValue("installstring").equals(""));
		// read the way the lock screen reads them
		assertEquals(Arrays.asList("11"), config.getListValue("installstring"));
		assertEquals(Arrays.asList("12"), config.getOpenList("openstring"));
	}

	@Test
	public void advertEventsAreCountedAndUploaded() throws Exception {
		firstLaunch(app);
		wifi(app);
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		task.findViewById(R.id.btDownloadControl).performClick();
		task.findViewById(R.id.btDownloadControl).performClick();
		// the service comes back (alarm, boot): its first pass uploads the day's counters
		Robolectric.buildService(AdUpdateService.class).create().startCommand(0, 1);
		LoggerDAO logger = new LoggerDAO(app);
		waitFor("upload", () -> server.getBackend().eventLogs().size() == 1);
		JSONObject row = server.getBackend().eventLogs().get(0);
		assertEquals(15, row.getInt("adid"));
		assertEquals(3, row.getInt("from"));
		assertEquals(1, row.getInt("showfull"));
		assertEquals(1, row.getInt("ldown"));
		String day = row.getString("actime");
		waitFor("log cleared", () -> logger.getLogList(day).isEmpty());
	}

	@Test
	public void taskDownloadRunsInTheBackground() throws Exception {
		firstLaunch(app);
		wifi(app);
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		assertEquals("糖块消消乐", ((TextView) task.findViewById(R.id.tvFileName)).getText().toString());
		task.findViewById(R.id.btDownloadControl).performClick();
		Robolectric.buildService(DownloadService.class, nextService(app, DownloadService.class)).create()
				.startCommand(0, 1);
		TextView button = (TextView) task.findViewById(R.id.tvButtonText);
		waitFor("download", () -> button.getText().toString().equals("安装"));
		assertArrayEquals(seedApk("sweet_match.apk"),
				Files.readAllBytes(Paths.get(DownloadService.DOWNLOAD_PATH, "sweet_match.apk")));
		assertTrue(new AppInfoDAO(app).isExistsDown("15"));
		assertTrue(new ThreadDAOImpl(app).getThreadList().isEmpty());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(DownloadService.DOWNLOAD_PATH, "sweet_match.apk")), install.getData());
	}

	@Test
	public void taskDownloadWaitsForWifi() {
		firstLaunch(app);
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		assertEquals(ConnectivityManager.TYPE_MOBILE, cm.getActiveNetworkInfo().getType());
		task.findViewById(R.id.btDownloadControl).performClick();
		assertEquals("下载", ((TextView) task.findViewById(R.id.tvButtonText)).getText().toString());
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			assertFalse(started.getComponent().getClassName().equals(DownloadService.class.getName()));
		}
		shadowOf(cm).setActiveNetworkInfo(null);
		task.findViewById(R.id.btDownloadControl).performClick();
		assertEquals("当前没有网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadResumesFromTheSavedOffset() throws Exception {
		firstLaunch(app);
		// an earlier run stopped after 300 bytes and saved its offset
		byte[] apk = seedApk("sweet_ledger.apk");
		String url = SystemSetting.SERVICE_ALIYUN_APK_URL + "sweet_ledger.apk";
		new ThreadDAOImpl(app).insertThread(new ThreadInfo(11, url, 0, apk.length, 300));
		try (RandomAccessFile part = new RandomAccessFile(DownloadService.DOWNLOAD_PATH + "sweet_ledger.apk", "rw")) {
			part.setLength(0);
			part.write(apk, 0, 300);
		}
		download("11", "sweet_ledger.apk");
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(DownloadService.DOWNLOAD_PATH, "sweet_ledger.apk")));
		assertTrue(new ThreadDAOImpl(app).getThreadList().isEmpty());
	}

	@Test
	public void installIsCreditedWhenThePackageAppears() throws Exception {
		firstLaunch(app);
		download("11", "sweet_ledger.apk");
		hostInstalls(app, "sweet_ledger.apk");
		ConfigDAO config = new ConfigDAO(app);
		waitFor("install credit", () -> config.getValue("installstring").equals("11,"));
		assertEquals("[11:1]", actions(SystemSetting.USERID, 0));
		assertEquals("com.example.sweet.ledger", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		Intent monitor = nextService(app, AppMonitorService.class);
		assertEquals("11", ((Advert) monitor.getSerializableExtra("advert")).getAdvert_id());
		assertEquals(2, monitor.getIntExtra("from", 0));
		assertFalse(new AppInfoDAO(app).isExistsDown("11"));
		assertFalse(new File(DownloadService.DOWNLOAD_PATH, "sweet_ledger.apk").exists());
	}

	@Test
	public void installReceiverCreditsTheInstallOnItsOwn() throws Exception {
		firstLaunch(app);
		wifi(app);
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		task.findViewById(R.id.btDownloadControl).performClick();
		ServiceController<DownloadService> service = Robolectric
				.buildService(DownloadService.class, nextService(app, DownloadService.class)).create().startCommand(0, 1);
		TextView button = (TextView) task.findViewById(R.id.tvButtonText);
		waitFor("download", () -> button.getText().toString().equals("安装"));
		// the system stops the download service; the manifest's receiver is left
		service.destroy();
		hostInstalls(app, "sweet_match.apk");
		assertEquals(Intent.ACTION_PACKAGE_ADDED, ShadowToast.getTextOfLatestToast());
		waitFor("apk removed", () -> !new File(DownloadService.DOWNLOAD_PATH, "sweet_match.apk").exists());
		assertEquals("[15:1]", actions(SystemSetting.USERID, 0));
		assertEquals("15", ((Advert) nextService(app, AppMonitorService.class).getSerializableExtra("advert"))
				.getAdvert_id());
	}

	@Test
	public void oneInstallIsCreditedOnceThroughBothReceivers() throws Exception {
		firstLaunch(app);
		wifi(app);
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		task.findViewById(R.id.btDownloadControl).performClick();
		Robolectric.buildService(DownloadService.class, nextService(app, DownloadService.class)).create()
				.startCommand(0, 1);
		TextView button = (TextView) task.findViewById(R.id.tvButtonText);
		waitFor("download", () -> button.getText().toString().equals("安装"));
		hostInstalls(app, "sweet_match.apk");
		ConfigDAO config = new ConfigDAO(app);
		waitFor("install credit", () -> config.getValue("installstring").equals("15,"));
		Intent first = nextService(app, AppMonitorService.class);
		waitFor("second monitor start", () -> shadowOf(app).peekNextStartedService() != null);
		Intent second = nextService(app, AppMonitorService.class);
		assertEquals("[15:1]", actions(SystemSetting.USERID, 0));
		// both monitor starts reach the one service, while the task app is in the foreground
		hostForeground(app, "com.example.sweet.match");
		ServiceController<AppMonitorService> monitor = Robolectric.buildService(AppMonitorService.class, first).create()
				.startCommand(0, 1);
		monitor.withIntent(second).startCommand(0, 2);
		waitFor("open credit", () -> config.getValue("openstring").equals("15D,"));
		waitFor("next task", () -> !((TextView) task.findViewById(R.id.tvFileName)).getText().toString().equals("糖块消消乐"));
		assertEquals(1, new UserDAO(app).getUserToast(SystemSetting.USERID).size());
		assertEquals("[15:2]", actions(SystemSetting.USERID, 2));
	}

	@Test
	public void appOpenIsCreditedInTheForeground() throws Exception {
		firstLaunch(app);
		download("11", "sweet_ledger.apk");
		hostInstalls(app, "sweet_ledger.apk");
		ConfigDAO config = new ConfigDAO(app);
		waitFor("install credit", () -> config.getValue("installstring").equals("11,"));
		hostForeground(app, "com.example.sweet.ledger");
		Robolectric.buildService(AppMonitorService.class, nextService(app, AppMonitorService.class)).create()
				.startCommand(0, 1);
		waitFor("open credit", () -> config.getValue("openstring").equals("11L,"));
		JSONObject income = request("{'t':3001,'c':[{'userid':'" + SystemSetting.USERID + "'}]}")
				.getJSONObject("message").getJSONObject("totalincome");
		assertEquals("50", income.getString("download_income"));
		assertEquals(50, new UserDAO(app).getUserInfo(SystemSetting.USERID).getUserIncomeDownload());
		assertEquals(1, new LoggerDAO(app).getLogByTimeId("11", new java.text.SimpleDateFormat("yyyy-MM-dd")
				.format(new java.util.Date()), 2).getLdopen());
	}
}
