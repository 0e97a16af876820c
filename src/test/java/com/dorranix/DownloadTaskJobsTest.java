/*
 * Drives the advert download, install and open credits, the advert sync and the event upload end
 * to end under Robolectric, against the backend that AppTestBase helpers reach. Each test calls
 * firstLaunch first, because download() and the task screen read adverts from the local table that
 * the sync fills. The network stays mobile unless a test calls connectedTo before the step that
 * needs Wi-Fi, as taskDownloadWaitsForWifi asserts. Downloads start either from the task screen's
 * button or by building DownloadService by hand. Monitor services are built by hand from the
 * intents the app queued, so a test decides when each one runs and with which start id.
 */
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import com.dorranix.service.AppMonitorService;
import com.dorranix.service.DownloadService;
import com.dorranix.util.SystemSetting;

/**
 * The background download of an app advert, the install and open credits, the
 * advert library sync and the advert event upload.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskJobsTest extends AppTestBase {

	/** The app is in the foreground now, as the usage stats tell it. */
	private static void hostForeground(String pkg) {
		// The usage window spans an hour either side of now and the last use is now, so a daily
		// usage query made around the current time sees pkg as used just now.
		long now = System.currentTimeMillis();
		ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app().getSystemService(Application.USAGE_STATS_SERVICE));
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(pkg).setFirstTimeStamp(now - 3600000).setLastTimeStamp(now + 3600000)
				.setLastTimeUsed(now).build());
	}

	/**
	 * First launch: the splash registers the device and starts the advert sync. On mobile
	 * data the service's own loop only uploads the (empty) event log, so it does not sync again
	 * while a test goes on.
	 */
	private static void firstLaunch() {
		// Registration has to come first: the sync after it fills the advert table that download()
		// and the later assertions read.
		firstStart();
		syncAdverts();
	}

	/**
	 * The path is resolved against the working directory of the test run. These bytes are the
	 * reference that downloaded files are compared with, byte for byte.
	 */
	private static byte[] seedApk(String name) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/backend/seed/apk", name));
	}

	/** The list's download of an app advert (from 2), as the candy list starts it. */
	private void download(String adid, String apk) {
		// The advert must already be stored by the sync, because its name is read off it two lines
		// below.
		Advert ad = new AdvertDAO(app()).getAdvertById(adid);
		// adid doubles as the numeric file id, so a non-numeric id throws NumberFormatException
		// here. The 2 matches the "from" value that the monitor start is later expected to carry.
		FileInfo file = new FileInfo(Integer.parseInt(adid), SystemSetting.SERVICE_ALIYUN_APK_URL + apk, apk,
				ad.getAdvert_name(), 2, 0, 0);
		Intent start = new Intent(app(), DownloadService.class).setAction(DownloadService.ACTION_START)
				.putExtra("fileInfo", file);
		// Building the service by hand runs its create and start steps with start id 1, instead of
		// going through a startService call.
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		// The download counts as finished once the app's download record for this advert exists;
		// every caller relies on this wait before it checks files or installs.
		waitFor("download of " + apk, () -> new AppInfoDAO(app()).isExistsDown(adid));
	}

	@Test
	public void advertLibrarySyncsAndPrefetchesImages() {
		// Wi-Fi is set before the launch, so the sync and the image prefetch both run on it.
		connectedTo(ConnectivityManager.TYPE_WIFI);
		firstLaunch();
		// These are the seed values for advert 11. Its download income of 50 is also the amount
		// that appOpenIsCreditedInTheForeground later expects on the server and in the local user.
		Advert ledger = new AdvertDAO(app()).getAdvertById("11");
		assertEquals("糖果记账", ledger.getAdvert_name());
		assertEquals("com.example.sweet.ledger", ledger.getAdvert_packagename());
		assertEquals(50, ledger.getAdvert_download_income());
		assertEquals(20, ledger.getAdvert_share_click_income());
		// Cached images sit under the local base path with an extra .qkt suffix, for example
		// logo_11.png.qkt.
		waitFor("images", () -> new File(SystemSetting.BaseLocalPath + "/image/shot_31_1.png.qkt").exists());
		assertTrue(new File(SystemSetting.BaseLocalPath + "/image/logo_11.png.qkt").exists());
	}

	@Test
	public void syncRestoresTheInstallsAndOpensTheServerHolds() throws Exception {
		// The device was registered before (a reinstall): the server knows an install and an open
		String device = comapi("{'t':2008,'c':[{'imei':'" + SystemSetting.IMEI + "','channelid':'dorranix'}]}")
				.getString("message");
		// Type 1 lands in the install list and type 2 in the open list, as the two asserts below
		// show; the advert id goes in "keyword".
		comapi("{'t':3011,'c':[{'userid':'" + device + "','type':1,'income':0,'keyword':'11','devid':'','infrom':2}]}");
		comapi("{'t':3011,'c':[{'userid':'" + device + "','type':2,'income':40,'keyword':'12','devid':'','infrom':2}]}");
		// Launching after these server-side records is what makes this a reinstall: the sync is
		// expected to pull both actions back into the local config.
		firstLaunch();
		ConfigDAO config = new ConfigDAO(app());
		// The config value starts as an empty string, so the first non-empty value means the sync
		// has written the actions.
		waitFor("actions", () -> !config.getValue("installstring").equals(""));
		// read the way the lock screen reads them
		assertEquals(Arrays.asList("11"), config.getListValue("installstring"));
		assertEquals(Arrays.asList("12"), config.getOpenList("openstring"));
	}

	@Test
	public void advertEventsAreCountedAndUploaded() throws Exception {
		// The launch runs on mobile data, and Wi-Fi is turned on only before the task screen
		// opens.
		firstLaunch();
		connectedTo(ConnectivityManager.TYPE_WIFI);
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		// Two taps on advert 15's download control; the uploaded row below expects one full show
		// and one download counted for them.
		task.findViewById(R.id.btDownloadControl).performClick();
		task.findViewById(R.id.btDownloadControl).performClick();
		// the service comes back (alarm, boot): its first pass uploads the day's counters
		runUpdateService(null);
		LoggerDAO logger = new LoggerDAO(app());
		// Exactly one uploaded row is expected for both taps.
		waitFor("upload", () -> server.getBackend().eventLogs().size() == 1);
		JSONObject row = server.getBackend().eventLogs().get(0);
		// The task screen reports source 3, while the list's download() uses 2.
		assertEquals(15, row.getInt("adid"));
		assertEquals(3, row.getInt("from"));
		assertEquals(1, row.getInt("showfull"));
		assertEquals(1, row.getInt("ldown"));
		// The row's actime is the day key the local log is read back with; an empty list for it
		// means the uploaded rows were removed locally.
		String day = row.getString("actime");
		waitFor("log cleared", () -> logger.getLogList(day).isEmpty());
	}

	@Test
	public void taskDownloadRunsInTheBackground() throws Exception {
		firstLaunch();
		connectedTo(ConnectivityManager.TYPE_WIFI);
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		// Advert 15's game is the first task; a later change of this name is the sign that the
		// screen moved to the next task.
		assertEquals("糖块消消乐", ((TextView) task.findViewById(R.id.tvFileName)).getText().toString());
		task.findViewById(R.id.btDownloadControl).performClick();
		// Waits on the button's text; the file checks below need the download finished.
		downloaded((TextView) task.findViewById(R.id.tvButtonText));
		// A byte-for-byte match with the seed file shows no chunk was lost or written twice.
		assertArrayEquals(seedApk("sweet_match.apk"),
				Files.readAllBytes(Paths.get(DownloadService.DOWNLOAD_PATH, "sweet_match.apk")));
		assertTrue(new AppInfoDAO(app()).isExistsDown("15"));
		// The thread table holds saved offsets; downloadResumesFromTheSavedOffset shows that a row
		// left here makes the next start resume from it, so a finished download must leave none.
		assertTrue(new ThreadDAOImpl(app()).getThreadList().isEmpty());
		// the download thread opens the installer after the button says so
		Intent install = started("the installer", intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
		assertEquals(Uri.fromFile(new File(DownloadService.DOWNLOAD_PATH, "sweet_match.apk")), install.getData());
	}

	@Test
	public void taskDownloadWaitsForWifi() {
		firstLaunch();
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
		// No connectedTo here, so the network stays mobile, and the task screen must not download
		// on it.
		assertEquals(ConnectivityManager.TYPE_MOBILE, cm.getActiveNetworkInfo().getType());
		task.findViewById(R.id.btDownloadControl).performClick();
		// The label keeps its idle value, and the loop below drains every queued service start to
		// prove none of them was DownloadService.
		assertEquals("下载", ((TextView) task.findViewById(R.id.tvButtonText)).getText().toString());
		for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null;) {
			assertFalse(started.getComponent().getClassName().equals(DownloadService.class.getName()));
		}
		// With no network at all, the same click shows a toast instead of doing nothing.
		offline();
		task.findViewById(R.id.btDownloadControl).performClick();
		assertEquals("当前没有网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadResumesFromTheSavedOffset() throws Exception {
		firstLaunch();
		// an earlier run stopped after 300 bytes and saved its offset
		byte[] apk = seedApk("sweet_ledger.apk");
		String url = SystemSetting.SERVICE_ALIYUN_APK_URL + "sweet_ledger.apk";
		// The url is built exactly as download() builds it, so the saved row matches the download
		// started below.
		new ThreadDAOImpl(app()).insertThread(new ThreadInfo(11, url, 0, apk.length, 300));
		try (RandomAccessFile part = new RandomAccessFile(DownloadService.DOWNLOAD_PATH + "sweet_ledger.apk", "rw")) {
			// setLength(0) drops any longer file left by an earlier test, so the part is exactly
			// 300 bytes long.
			part.setLength(0);
			part.write(apk, 0, 300);
		}
		download("11", "sweet_ledger.apk");
		// A full-length match shows the remaining bytes were written after the first 300.
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(DownloadService.DOWNLOAD_PATH, "sweet_ledger.apk")));
		assertTrue(new ThreadDAOImpl(app()).getThreadList().isEmpty());
	}

	@Test
	public void installIsCreditedWhenThePackageAppears() throws Exception {
		firstLaunch();
		download("11", "sweet_ledger.apk");
		// The install is matched through the package name stored with advert 11 by the sync.
		hostInstalls("com.example.sweet.ledger");
		ConfigDAO config = new ConfigDAO(app());
		// installstring holds each advert id followed by a comma, so a single credit reads "11,".
		waitFor("install credit", () -> config.getValue("installstring").equals("11,"));
		// actions() entries have the form adid:type; a single "11:1" means the install was
		// reported to the server once.
		assertEquals(Arrays.asList("11:1"), actions(SystemSetting.USERID, 0));
		// After the credit, the installed app is launched through an explicit component.
		Intent launch = started("the app's launch", intent -> intent.getComponent() != null);
		assertEquals("com.example.sweet.ledger", launch.getComponent().getPackageName());
		// The monitor start carries the advert and its source; this is the start that later
		// credits the open.
		Intent monitor = nextService(AppMonitorService.class);
		assertEquals("11", ((Advert) monitor.getSerializableExtra("advert")).getAdvert_id());
		assertEquals(2, monitor.getIntExtra("from", 0));
		// Both the download record and the apk file are gone after the install.
		assertFalse(new AppInfoDAO(app()).isExistsDown("11"));
		assertFalse(new File(DownloadService.DOWNLOAD_PATH, "sweet_ledger.apk").exists());
	}

	@Test
	public void installReceiverCreditsTheInstallOnItsOwn() throws Exception {
		firstLaunch();
		connectedTo(ConnectivityManager.TYPE_WIFI);
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		task.findViewById(R.id.btDownloadControl).performClick();
		// The controller is kept so the running service can be destroyed before the install.
		ServiceController<DownloadService> service = downloaded((TextView) task.findViewById(R.id.tvButtonText));
		// the system stops the download service; the manifest's receiver is left
		service.destroy();
		hostInstalls("com.example.sweet.match");
		// The toast shows the broadcast action itself, which proves the manifest receiver handled
		// the install with the service gone.
		assertEquals(Intent.ACTION_PACKAGE_ADDED, ShadowToast.getTextOfLatestToast());
		// Removal of the apk is the sign that the receiver has finished its work.
		waitFor("apk removed", () -> !new File(DownloadService.DOWNLOAD_PATH, "sweet_match.apk").exists());
		assertEquals(Arrays.asList("15:1"), actions(SystemSetting.USERID, 0));
		assertEquals("15", ((Advert) nextService(AppMonitorService.class).getSerializableExtra("advert"))
				.getAdvert_id());
	}

	@Test
	public void oneInstallIsCreditedOnceThroughBothReceivers() throws Exception {
		firstLaunch();
		connectedTo(ConnectivityManager.TYPE_WIFI);
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		task.findViewById(R.id.btDownloadControl).performClick();
		downloaded((TextView) task.findViewById(R.id.tvButtonText));
		// Both the service's receiver and the manifest receiver see this one package, yet the
		// install string and the server actions must record it only once.
		hostInstalls("com.example.sweet.match");
		ConfigDAO config = new ConfigDAO(app());
		waitFor("install credit", () -> config.getValue("installstring").equals("15,"));
		Intent first = nextService(AppMonitorService.class);
		// The second monitor start arrives later, so the test waits for it before taking it from
		// the queue.
		waitFor("second monitor start", () -> shadowOf(app()).peekNextStartedService() != null);
		Intent second = nextService(AppMonitorService.class);
		assertEquals(Arrays.asList("15:1"), actions(SystemSetting.USERID, 0));
		// both monitor starts reach the one service, while the task app is in the foreground
		hostForeground("com.example.sweet.match");
		// Both intents reach the same service instance, with start ids 1 and 2.
		ServiceController<AppMonitorService> monitor = Robolectric.buildService(AppMonitorService.class, first).create()
				.startCommand(0, 1);
		monitor.withIntent(second).startCommand(0, 2);
		// A single "15D," entry means the second start did not credit the open again.
		waitFor("open credit", () -> config.getValue("openstring").equals("15D,"));
		// Crediting the open moves the task screen on to its next task.
		waitFor("next task", () -> !((TextView) task.findViewById(R.id.tvFileName)).getText().toString().equals("糖块消消乐"));
		// One user toast and one type 2 action on the server confirm the single credit.
		assertEquals(1, new UserDAO(app()).getUserToast(SystemSetting.USERID).size());
		assertEquals(Arrays.asList("15:2"), actions(SystemSetting.USERID, 2));
	}

	@Test
	public void appOpenIsCreditedInTheForeground() throws Exception {
		firstLaunch();
		download("11", "sweet_ledger.apk");
		hostInstalls("com.example.sweet.ledger");
		ConfigDAO config = new ConfigDAO(app());
		waitFor("install credit", () -> config.getValue("installstring").equals("11,"));
		// a monitor that gives up after its ten minutes leaves the next one to credit the open
		Intent start = nextService(AppMonitorService.class);
		ServiceController<AppMonitorService> monitor = Robolectric.buildService(AppMonitorService.class, start).create()
				.startCommand(0, 1);
		// Any live thread with that simple class name means the first monitor's loop is still
		// running; none left means it has given up.
		waitFor("the monitor to give up", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getSimpleName().equals("Monitorhread")));
		// Only now is the app in the foreground, and the second start, with id 2, reaches the same
		// service.
		hostForeground("com.example.sweet.ledger");
		monitor.withIntent(start).startCommand(0, 2);
		// Advert 11's open is stored as "11L,".
		waitFor("open credit", () -> config.getValue("openstring").equals("11L,"));
		// The server total and the local user both hold 50, advert 11's download income from the
		// seed.
		assertEquals("50", totals(SystemSetting.USERID).getString("download_income"));
		assertEquals(50, new UserDAO(app()).getUserInfo(SystemSetting.USERID).getUserIncomeDownload());
		// The local log row for advert 11, today and source 2 counts exactly one open.
		assertEquals(1, new LoggerDAO(app()).getLogByTimeId("11", today(), 2).getLdopen());
	}
}
