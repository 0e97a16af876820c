/*
 * Robolectric tests that drive the app's candy list, the advert detail screens, today's tasks and
 * the download service. Each test first sets up account and credit state on the test server
 * through JSON requests, and only then launches the main screen. The private helpers map advert
 * ids to adapter positions, replay taps, a pull-down drag and share-platform picks, and run the
 * DownloadService start the app asked for. Assertions wait on polled conditions, then check view
 * texts, started intents and services, the local DAOs and the server totals. Some state lives in
 * the process across calls: the default TimeZone, the static SystemSetting lists and flags, and
 * NativeAdQueue.sharedQueue().
 */
package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.inmobi.NativeAdQueue;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AppSignup;
import com.dorranix.pojo.FileInfo;
import com.dorranix.pojo.UserInfo;
import com.dorranix.service.BaiLockService;
import com.dorranix.service.DownloadService;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemSetting;

/**
 * The candy list and what starts from it, each from the launcher, against
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CandyListJobsTest extends AppTestBase {

	/* -------------------------------------------------------- the app's requests, the stand-in */

	/**
	 * A user registered and logged in on this device in an earlier run, as the start and the log-in leave the
	 * local store; then the process starts again.
	 */
	private static String loggedInUser(String phone) throws Exception {
		// Asks the server for a device id for SystemSetting.IMEI under the dorranix channel. The
		// id comes back as message and is stored locally under imei_id, beside the registered
		// user.
		String imid = comapi("{'t':2008,'c':[{'imei':'" + SystemSetting.IMEI + "','channelid':'dorranix'}]}")
				.getString("message");
		// The name is tang plus the phone from index 7 on, so 13800000001 gives tang0001, the same
		// value set on the local user below. The password sweet123 is the one withdraw later sends
		// as an md5.
		String userid = register(phone, "sweet123", "tang" + phone.substring(7), "");
		new ConfigDAO(app()).saveValue("imei_id", imid);
		UserDAO users = new UserDAO(app());
		UserInfo user = users.getUserInfo(userid);
		// The local UserInfo for the new id gets the same name and phone the server was given,
		// then is saved back, so the local copy matches the server account.
		user.setUserName("tang" + phone.substring(7));
		user.setUserPhone(phone);
		users.saveUser(user);
		loggedInBefore(userid);
		return userid;
	}

	/**
	 * Credits the user on the server with income 1 for the advert under the given type. type goes
	 * into the JSON unquoted, so it must be a numeric string, as the tests' 2, 6 and 8 are.
	 */
	private static void credit(String userid, String type, String adid) throws Exception {
		comapi("{'t':3011,'c':[{'userid':'" + userid + "', 'type':" + type + ", 'income':1, 'keyword':'" + adid
				+ "', 'devid':'" + SystemSetting.IMID + "', 'infrom':2}]}");
	}

	/** The user installed the advert's app one day (credited by the server); the host's clock now shows the next day. */
	private static String installedTheDayBefore(String phone, String adid) throws Exception {
		// the host's clock: a day boundary lies between these two zones
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
		// The account and the credit are made while the default zone is Etc/GMT+12, twelve hours
		// behind UTC.
		String userid = loggedInUser(phone);
		credit(userid, "2", adid);
		// Pacific/Kiritimati is fourteen hours ahead of UTC, 26 hours ahead of the zone above. Any
		// local date read after this switch is therefore later than the one read during the
		// credit, so a launch now sees the install as at least a day old.
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
		return userid;
	}

	/** The user binds an Alipay account and withdraws. */
	private static void withdraw(String userid, int money) throws Exception {
		// Binds the same account id that the withdrawal below names in accountid.
		comapi("{'t':2004,'c':[{'userid':'" + userid + "', 'accountid':'tang@example.com'}]}");
		// The password is the md5 of sweet123, matching loggedInUser. The token is w plus the
		// amount, so it differs per amount. money is in hundredths of the shown amount: 100
		// appears as 1.0元 and 60 as 0.6元 in the notices the tests read.
		JSONObject withdrawal = comapi("{'t':3012,'c':[{'userid':'" + userid + "', 'passwd':'" + Decode.md5("sweet123")
				+ "', 'money':" + money + ", 'accountid':'tang@example.com', 'acctype':0, 'token':'w" + money + "'}]}");
		// Status 0 is the success answer; any other value stops the test here, before the app
		// runs.
		assertEquals(0, withdrawal.getInt("status"));
	}

	/* ------------------------------------------------------------------------------- host */

	/** The example hosts the app names (the offer page, the images) reach the backend stand-in. */
	@Before
	public void examplesReachTheBackend() {
		proxyToBackend();
	}

	/** The service the app just started, created and started as Android does. */
	private static ServiceController<DownloadService> runStartedDownloadService() {
		// Takes the oldest start request the application recorded and checks that it targets
		// DownloadService before building the service from that very intent.
		Intent start = nextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		// create then startCommand with flags 0 and start id 1 runs the lifecycle the system
		// would. A later start of the same service uses the next id, as
		// listRowDownloadsInstallsAndOpensTheApp does with 2.
		return Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
	}

	/**
	 * Consumes the oldest recorded start and returns null when none is left;
	 * rowDownloadAsksOnMobileDataAndPausesAndResumes relies on that null after a cancel.
	 */
	private static Intent nextStartedService() {
		return shadowOf(app()).getNextStartedService();
	}

	/**
	 * Drops the recorded starts so that nextStartedService returns only what the next tap asks
	 * for, not an earlier request.
	 */
	private static void forgetStartedServices() {
		shadowOf(app()).clearStartedServices();
	}

	/* ----------------------------------------------------------------------- the screens */

	private static ListView candyList(Activity main) {
		return (ListView) main.findViewById(R.id.lvCandyList);
	}

	private static Advert row(ListView list, int i) {
		// The adapter holds two positions that are not adverts, one of them before the first
		// advert. Advert index i therefore sits at position i + 1.
		return (Advert) list.getAdapter().getItem(i + 1);
	}

	private static int rows(ListView list) {
		// Returns 0 while the list has no adapter yet, so a waitFor predicate can poll it before
		// the first answer arrives. For example, a count of 11 means 9 adverts.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
	}

	/**
	 * Advert ids in row order, which the first test compares against the refreshed list's expected
	 * order.
	 */
	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < rows(list); i++) {
			ids.add(row(list, i).getAdvert_id());
		}
		return ids;
	}

	/** The row view the list shows for the advert. */
	private static View rowView(ListView list, String adid) {
		// indexOf gives -1 for an absent advert, which lands on position 0, the non-advert
		// position; each caller waits for the id to be listed first.
		int position = ids(list).indexOf(adid) + 1;
		// Builds a fresh view with no view to recycle, so each call reflects the advert's current
		// state. Tests call it again after a change instead of keeping an older view.
		return list.getAdapter().getView(position, null, list);
	}

	private static TextView rowButton(ListView list, String adid) {
		// tvButtonText carries the row's label, such as +50, 安装, 暂停 or 继续 in these tests.
		return (TextView) rowView(list, adid).findViewById(R.id.tvButtonText);
	}

	/** The user pulls the list down and lets go. */
	private static void pullToRefresh(ListView list) {
		// Sends down at y 10, a move to y 600 at 100 ms, and up at 600 at 200 ms. That is a
		// 590-pixel drag over 200 ms at x 1, dispatched straight to the list.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 1, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 1, 600, 0));
	}

	/** The user taps the advert's row; the screen it opens. */
	private static <T extends Activity> T openRow(ActivityMainNew main, String adid, Class<T> screen) {
		// Uses the same position rule as rowView; the position also serves as the item id in
		// performItemClick.
		ListView list = candyList(main);
		int position = ids(list).indexOf(adid) + 1;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return openNext(main, screen);
	}

	/** The banner on the candy list opens today's tasks. */
	private static ActivityImmeHome openTodaysTasks(ActivityMainNew main) {
		// Waits for the banner to show and the loading view to be gone, so the tap comes after the
		// list load has finished.
		waitFor("the banner", () -> main.findViewById(R.id.llImme).getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.lvLoading).getVisibility() == View.GONE);
		main.findViewById(R.id.llImme).performClick();
		return openNext(main, ActivityImmeHome.class);
	}

	/**
	 * Taps an adapter position with no offset, as used on the tasks screen's lists, where 0 is the
	 * first entry.
	 */
	private static void clickItem(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The user picks a platform in the share pop-up the screen shows. */
	private static void shareTo(Activity activity, int platform) {
		// Searches every root view held by the window manager, since the share pop-up is looked up
		// outside the activity's own layout. The last root that contains gvShareList is used.
		GridView grid = null;
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		for (View view : windows.getViews()) {
			if (view.findViewById(R.id.gvShareList) != null) {
				grid = (GridView) view.findViewById(R.id.gvShareList);
			}
		}
		// platform is a position in the share grid and is also passed as the item id; the tests
		// use 0 to 3.
		grid.performItemClick(grid.getAdapter().getView(platform, null, grid), platform, platform);
	}

	private static String buttonText(Activity detail) {
		// Reads the label inside the advert_download control, which the tests see as 立即下载, 安装,
		// 体验应用 or 继续.
		return ((TextView) detail.findViewById(R.id.advert_download).findViewById(R.id.buttin_text)).getText().toString();
	}

	/* ----------------------------------------------------------------------------- jobs */

	@Test
	public void candyListShowsServerAdvertsAndTheCandyLeftToday() throws Exception {
		// Advert 11 is credited with type 2 before launch, so the server already counts it as
		// opened.
		String userid = loggedInUser("13800000001");
		// an app advert opened earlier, not yet shared
		credit(userid, "2", "11");

		ActivityMainNew main = launchMain();
		ListView list = candyList(main);
		waitFor("the candy list", () -> rows(list) > 0 && main.findViewById(R.id.lvLoading).getVisibility() == View.GONE);
		// the first answer comes before the user's actions are known here
		assertEquals(9, rows(list));

		// pulled down: the adverts again, without the one already opened, the highest income first
		pullToRefresh(list);
		// Eight of the nine first rows come back: 11 drops out and the rest arrive in the order
		// checked below.
		waitFor("the refreshed list", () -> rows(list) == 8);
		assertEquals(Arrays.asList("12", "13", "14", "15", "16", "21", "22", "31"), ids(list));

		// back on the tab, the banner counts what is left today
		main.findViewById(R.id.radio_my).performClick();
		// Switching to radio_my and back to radio_match, with idle after each tap, makes the
		// screen count the banner again.
		idle();
		main.findViewById(R.id.radio_match).performClick();
		idle();
		TextView banner = (TextView) main.findViewById(R.id.tvImmeInfo);
		// handbook 30 + exam 50 + download task 75 + sharing the opened advert 11 (10 + 2*10)
		assertEquals(View.VISIBLE, main.findViewById(R.id.llImme).getVisibility());
		// The three tasks give 30 + 50 + 75 = 155, plus 30 for sharing advert 11, which makes 185.
		assertEquals("今日还有185糖块待你收集【点我！】", banner.getText().toString());
		// The tab switch leaves the eight refreshed rows in place.
		assertEquals(8, rows(candyList(main)));
	}

	/**
	 * A withdrawal settled on the server before launch is shown once in a dialog at start, and the
	 * OK tap is reported back to the server.
	 */
	@Test
	public void settledWithdrawalIsShownOnceOnTheCandyList() throws Exception {
		String userid = loggedInUser("13800000002");
		credit(userid, "2", "11");
		credit(userid, "2", "16");
		// 110 candies earned; 100 of them withdrawn through the app's request, then paid out
		withdraw(userid, 100);
		// true leads to the paid notice; failedWithdrawalIsShownAsFailed passes false and gets the
		// failure layout.
		server.getBackend().settle(true);

		ActivityMainNew main = launchMain();
		waitFor("the withdrawal notice", () -> ShadowDialog.getLatestDialog() != null);
		Dialog notice = ShadowDialog.getLatestDialog();
		// Month and day are cut from today() at indexes 5 to 7 and 8 to 10, which fits a
		// yyyy-MM-dd form and keeps the zero padding.
		assertEquals("您在" + today().substring(5, 7) + "月" + today().substring(8, 10) + "日申请的 ",
				((TextView) notice.findViewById(R.id.tv_withdraw_date)).getText().toString());
		// The 100 sent in the request shows as 1.0元.
		assertEquals("1.0元 ", ((TextView) notice.findViewById(R.id.tv_withdraw_income)).getText().toString());

		notice.findViewById(R.id.quest_button_ok).performClick();
		assertTrue(shadowOf(notice).hasBeenDismissed());
		// Polls the server's user messages with status 1 until none is left, so the OK tap must
		// reach the server and not only close the dialog.
		waitFor("the notice to be read", () -> comapi("{'t':2018,'c':[{'userid':'" + userid + "', 'status':1}]}")
				.optJSONObject("message").optJSONArray("usermessage").length() == 0);
	}

	@Test
	public void webAdvertShowsTodaysBudgetAndSharingItEarnsShareCandy() throws Exception {
		String userid = loggedInUser("13800000003");
		ActivityMainNew main = launchMain();
		waitFor("the candy list", () -> rows(candyList(main)) > 0);

		// Advert 21 opens the URL detail screen, not the install one.
		Activity detail = openRow(main, "21", ActivityAdvertUrlDetail.class);
		TextView budget = (TextView) detail.findViewById(R.id.tvYusuan);
		// The budget text fills in later, so the test polls until it is non-empty.
		waitFor("today's budget", () -> budget.getText().length() > 0);
		assertEquals("剩余：2000块糖", budget.getText().toString());
		assertEquals("分享可得55块糖", ((TextView) detail.findViewById(R.id.tvShareIncome)).getText().toString());

		detail.findViewById(R.id.llShare).performClick();
		// Picks platform 0 in the share grid.
		shareTo(detail, 0);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// The local share total and the server's share_income both reach 15 after one share.
		waitFor("the share credit", () -> new UserDAO(detail).getUserInfo(userid).getUserIncomeShare() == 15);
		assertEquals("15", totals(userid).getString("share_income"));
	}

	@Test
	public void appAdvertIsDownloadedInstalledAndOpenedForItsCandy() throws Exception {
		String userid = loggedInUser("13800000007");
		// On Wi-Fi the download starts without the data question that the row and detail tests
		// below see.
		connectedTo(ConnectivityManager.TYPE_WIFI);
		ActivityMainNew main = launchMain();
		waitFor("the candy list", () -> ids(candyList(main)).contains("12"));

		ActivityAdvertNewInstall detail = openRow(main, "12", ActivityAdvertNewInstall.class);
		assertEquals("甜心天气", ((TextView) detail.findViewById(R.id.tbMyTitle).findViewById(R.id.tvTitle)).getText().toString());
		// An app neither downloaded nor installed shows 立即下载.
		assertEquals("立即下载", buttonText(detail));

		forgetStartedServices();
		detail.findViewById(R.id.advert_download).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.advert_download_progressbar).getVisibility());
		// The tap only queued a DownloadService start; running it here lets the download proceed,
		// and the button then changes to 安装.
		ServiceController<DownloadService> downloads = runStartedDownloadService();
		waitFor("the download", () -> buttonText(detail).equals("安装"));
		// SystemSetting.mInstallList gains 12 once the file is down.
		assertTrue(SystemSetting.mInstallList.contains("12"));

		// Clearing earlier activity starts lets the next read return the install intent.
		shadowOf(detail).clearNextStartedActivities();
		detail.findViewById(R.id.advert_download).performClick();
		Intent install = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/download/sweet_weather.apk"));

		// The host now reports the package as installed, and the button moves on to 体验应用.
		hostInstalls("com.example.sweet.weather");
		waitFor("the installed app", () -> buttonText(detail).equals("体验应用"));

		shadowOf(detail).clearNextStartedActivities();
		detail.findViewById(R.id.advert_download).performClick();
		// Tapping 体验应用 launches the installed package. The open is recorded locally as 12L, in
		// openstring, and the server's download_income becomes 40.
		assertEquals("com.example.sweet.weather", shadowOf(detail).getNextStartedActivity().getComponent().getPackageName());
		waitFor("the open credit", () -> new ConfigDAO(detail).getValue("openstring").contains("12L,"));
		assertEquals("40", totals(userid).getString("download_income"));
		assertEquals(40, new UserDAO(detail).getUserInfo(userid).getUserIncomeDownload());
		// Destroying the service ends the ServiceController built above.
		downloads.destroy();
	}

	@Test
	public void appAdvertDetailSharesForCandy() throws Exception {
		String userid = loggedInUser("13800000018");
		ActivityMainNew main = launchMain();
		waitFor("the candy list", () -> ids(candyList(main)).contains("16"));
		ActivityAdvertNewInstall detail = openRow(main, "16", ActivityAdvertNewInstall.class);

		// advert_share opens the pop-up, and platform 3 is picked. The credit for advert 16 is 10,
		// locally and on the server.
		detail.findViewById(R.id.advert_share).performClick();
		shareTo(detail, 3);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		waitFor("the share credit", () -> new UserDAO(detail).getUserInfo(userid).getUserIncomeShare() == 10);
		assertEquals("10", totals(userid).getString("share_income"));
	}

	@Test
	public void listRowDownloadsInstallsAndOpensTheApp() throws Exception {
		String userid = loggedInUser("13800000008");
		connectedTo(ConnectivityManager.TYPE_WIFI);
		ActivityMainNew main = launchMain();
		ListView list = candyList(main);
		waitFor("the candy list", () -> ids(list).contains("13"));
		// install 40 + two sign-ups of 5
		assertEquals("+50", rowButton(list, "13").getText().toString());

		forgetStartedServices();
		// The row's own control starts the download without opening the detail screen.
		rowView(list, "13").findViewById(R.id.btDownloadControl).performClick();
		ServiceController<DownloadService> downloads = runStartedDownloadService();
		waitFor("the download", () -> rowButton(list, "13").getText().toString().equals("安装"));

		shadowOf(main).clearNextStartedActivities();
		// A second tap on the same control, now labelled 安装, asks the system to install the APK.
		rowView(list, "13").findViewById(R.id.btDownloadControl).performClick();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue(install.getData().getPath().endsWith("/download/sweet_reader.apk"));
		// the download thread asks for the service again after the row says 安装
		waitFor("the service start", () -> shadowOf(app()).peekNextStartedService() != null);
		// The repeated start request goes to the running service with start id 2, continuing the
		// controller built above.
		downloads.withIntent(nextStartedService()).startCommand(0, 2);

		hostInstalls("com.example.sweet.reader");
		waitFor("the installed app", () -> rowButton(list, "13").getText().toString().equals("体验应用"));

		rowView(list, "13").findViewById(R.id.btDownloadControl).performClick();
		// The open credit removes advert 13 from the list. The wait ends there, and the local
		// stores and the server are checked after.
		waitFor("the open credit", () -> !ids(list).contains("13"));
		assertEquals("40", totals(userid).getString("download_income"));
		// openstring records the open as the id followed by L and a comma, while
		// SystemSetting.mOpenList holds the plain id.
		assertTrue(new ConfigDAO(main).getValue("openstring").contains("13L,"));
		assertTrue(SystemSetting.mOpenList.contains("13"));
		downloads.destroy();
	}

	@Test
	public void mysteryBoxOpensTheOfferAndEarnsItsCandy() throws Exception {
		String userid = loggedInUser("13800000005");
		ActivityMainNew main = launchMain();
		ListView list = candyList(main);
		ConfigDAO config = new ConfigDAO(main);
		// Row 31 and a non-empty inmobi_namespace must both be there; with an empty namespace the
		// box finishes at once, as the end of this test shows.
		waitFor("the list and the InMobi offer", () -> ids(list).contains("31") && config.getValue("inmobi_namespace").length() > 0);

		// the queue lives as long as the process: this test's impression is one added from now on
		int before = NativeAdQueue.sharedQueue().getImpressions().size();
		// Opening the box removes row 31 from the list.
		ActivityInmobiCandy box = openRow(main, "31", ActivityInmobiCandy.class);
		assertFalse(ids(list).contains("31"));
		assertEquals("sweetbox", text(box, R.id.namespace));
		assertEquals("offer-0001", text(box, R.id.contet));
		List<String> impressions = NativeAdQueue.sharedQueue().getImpressions();
		// Impressions are stored as the namespace, a bar, then the content. Only entries added
		// after the count taken above are searched.
		assertTrue(impressions.subList(before, impressions.size()).contains("sweetbox|offer-0001"));

		box.findViewById(R.id.advert_open).performClick();
		// advert_open fires a VIEW intent for the offer page on the test server's HTTP port and
		// finishes the box.
		Intent offer = shadowOf(box).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, offer.getAction());
		assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/inmobi_offer.html", offer.getDataString());
		assertTrue(box.isFinishing());
		// The wait ends when the static SystemSetting.haschanged turns true; by then the server's
		// download_income is 20.
		waitFor("the gift credit", () -> SystemSetting.haschanged);
		assertEquals("20", totals(userid).getString("download_income"));

		// with no offer fetched, the box closes instead of staying blank
		config.saveValue("inmobi_namespace", "");
		// A new box that has only been created finishes at once.
		assertTrue(Robolectric.buildActivity(ActivityInmobiCandy.class).create().get().isFinishing());
	}

	@Test
	public void todaysTasksShareAnOpenedAdvertForCandy() throws Exception {
		String userid = loggedInUser("13800000009");
		// Adverts 11 and 12, both credited as opened, make the two rows of the share list.
		credit(userid, "2", "11");
		credit(userid, "2", "12");
		ActivityMainNew main = launchMain();
		ActivityImmeHome tasks = openTodaysTasks(main);

		// handbook 30, exam 50, download task 75
		assertEquals(3, ((ListView) tasks.findViewById(R.id.income_candy_list)).getAdapter().getCount());
		// The three tasks add up to 30 + 50 + 75 = 155.
		assertEquals("任务收益：155块糖", ((TextView) tasks.findViewById(R.id.tvTaskIncome)).getText().toString());
		ListView shares = (ListView) tasks.findViewById(R.id.income_share_list);
		assertEquals(2, shares.getAdapter().getCount());

		// The first share row is advert 11. Picking platform 1 shares it, the row leaves the list,
		// and share_income becomes 10.
		clickItem(shares, 0);
		shareTo(tasks, 1);
		waitFor("the share credit", () -> shares.getAdapter().getCount() == 1);
		assertTrue(SystemSetting.mShareList.contains("11"));
		assertEquals("10", totals(userid).getString("share_income"));
	}

	@Test
	public void nextDaySignUpReopensTheAppForSignUpCandy() throws Exception {
		// Advert 11's app is credited under the earlier zone and then installed on the host, so a
		// sign-up is due for it at launch.
		String userid = installedTheDayBefore("13800000011", "11");
		hostInstalls("com.example.sweet.ledger");

		ActivityMainNew main = launchMain();
		// The launch adds exactly one entry to AppInfoDAO's sign-up list.
		waitFor("yesterday's sign-up", () -> new AppInfoDAO(main).getSignupList().size() == 1);
		ActivityImmeHome tasks = openTodaysTasks(main);
		ListView signups = (ListView) tasks.findViewById(R.id.income_imme_list);
		assertEquals(1, signups.getAdapter().getCount());
		assertEquals("任务收益：5块糖", ((TextView) tasks.findViewById(R.id.tvSignupIncome)).getText().toString());

		shadowOf(tasks).clearNextStartedActivities();
		// Tapping the sign-up launches the installed package, shows the opening toast, and hides
		// the sign-up section, whose only entry is now handled.
		clickItem(signups, 0);
		assertEquals("com.example.sweet.ledger", shadowOf(tasks).getNextStartedActivity().getComponent().getPackageName());
		assertEquals("糖果记账正在被打开", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, tasks.findViewById(R.id.llSignupRast).getVisibility());
		// ohter_income is the server field as spelled; it turns 5 once the sign-up credit lands.
		waitFor("the sign-up credit", () -> totals(userid).optString("ohter_income").equals("5"));
	}

	@Test
	public void olderCandyListKeepsASignUpUntilItsCheckInsAreDone() throws Exception {
		// 糖块消消乐: installed one day, checked in once the next; 2 check-ins of 1 candy each
		String userid = installedTheDayBefore("13800000019", "15");
		// Type 8, credited after the zone moved ahead, records the one check-in already done.
		credit(userid, "8", "15");
		// The zone goes back to Etc/GMT+12 before the screen is built.
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));

		// the banner counts the level task (75) and the check-in still to do (1), also when pulled down
		ActivityCandyList candy = Robolectric.buildActivity(ActivityCandyList.class).setup().get();
		TextView banner = (TextView) candy.findViewById(R.id.tvImmeInfo);
		waitFor("the sign-up still to do", () -> banner.getText().toString().equals("今日还有76糖块待你收集"));
		pullToRefresh(candyList(candy));
		// settle lets the refresh finish before the banner is read again, and the total stays at
		// 76.
		settle();
		assertEquals("今日还有76糖块待你收集", banner.getText().toString());
	}

	@Test
	public void sharingFromAListRowEarnsShareCandyAndMarksTheRow() throws Exception {
		String userid = loggedInUser("13800000004");
		ActivityMainNew main = launchMain();
		ListView list = candyList(main);
		waitFor("the candy list", () -> rows(list) > 0 && main.findViewById(R.id.lvLoading).getVisibility() == View.GONE);

		// img_share on the row opens the share pop-up over the main screen, and idle lets it
		// appear before shareTo searches the windows.
		rowView(list, "22").findViewById(R.id.img_share).performClick();
		idle();
		shareTo(main, 2);
		waitFor("the share credit", () -> SystemSetting.mShareList.contains("22"));
		// Advert 22's share pays 12, and only the share income moves; the download income stays 0.
		assertEquals("12", totals(userid).getString("share_income"));
		UserInfo user = new UserDAO(main).getUserInfo(userid);
		assertEquals(12, user.getUserIncomeShare());
		assertEquals(0, user.getUserIncomeDownload());
		// mShareList is saved as ids, each followed by a comma.
		assertEquals("22,", new ConfigDAO(main).getValue("mShareList"));
		// A new row view shows the llScreen overlay with the shared-all drawable.
		View row = rowView(list, "22");
		assertEquals(View.VISIBLE, row.findViewById(R.id.llScreen).getVisibility());
		assertEquals(R.drawable.image_candy_sharedall,
				shadowOf(((ImageView) row.findViewById(R.id.ivDone)).getDrawable()).getCreatedFromResId());
	}

	/* ---------------------------------------------------- rules, branches, error paths */

	@Test
	public void withoutNetworkOrServerTheListSaysSo() throws Exception {
		loggedInUser("13800000012");
		// Offline at launch, the screen shows the nowifi view.
		offline();
		ActivityMainNew main = launchMain();
		assertEquals(View.VISIBLE, main.findViewById(R.id.nowifi).getVisibility());

		connectedTo(ConnectivityManager.TYPE_MOBILE);
		// downfresh reloads after a mobile connection appears, and the nine rows arrive.
		main.findViewById(R.id.downfresh).performClick();
		ListView list = candyList(main);
		waitFor("the candy list", () -> rows(list) == 9);
		assertEquals(View.GONE, main.findViewById(R.id.nowifi).getVisibility());

		// With the server stopped, a pull-down shows the connection error toast and keeps the nine
		// rows.
		server.stop();
		pullToRefresh(list);
		waitFor("the failed refresh", () -> "服务器链接错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(9, rows(list));
	}

	@Test
	public void failedWithdrawalIsShownAsFailed() throws Exception {
		String userid = loggedInUser("13800000013");
		credit(userid, "2", "16");
		// The 60 sent here is shown as 0.6元.
		withdraw(userid, 60);
		server.getBackend().settle(false);

		launchMain();
		waitFor("the withdrawal notice", () -> ShadowDialog.getLatestDialog() != null);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("0.6元 ", ((TextView) notice.findViewById(R.id.tv_withdraw_failure)).getText().toString());
		// The failure notice has no tv_withdraw_income view at all, so its layout differs from the
		// paid notice's.
		assertEquals(null, notice.findViewById(R.id.tv_withdraw_income));
	}

	@Test
	public void spentBudgetMarksTheRowTakenAndTheShareUnpaid() throws Exception {
		loggedInUser("13800000014");
		// other users' shares use up today's budget of advert 21 (2000 candies, 15 a share)
		for (int i = 0; i < 134; i++) {
			// Each other user is a new device id from the same request loggedInUser uses, and its
			// message serves as the user id for the credit.
			String other = comapi("{'t':2008,'c':[{'imei':'other" + i + "','channelid':'dorranix'}]}").getString("message");
			// Type 6 is the share credit type, the same suffix
			// clearedAdvertsCountAsSharedWithoutCandy counts.
			credit(other, "6", "21");
		}
		ActivityMainNew main = launchMain();
		ListView list = candyList(main);
		waitFor("the candy list", () -> ids(list).contains("21"));
		View row = rowView(list, "21");
		// The row shows its overlay with the taken-all drawable.
		assertEquals(View.VISIBLE, row.findViewById(R.id.llScreen).getVisibility());
		assertEquals(R.drawable.image_candy_takedall,
				shadowOf(((ImageView) row.findViewById(R.id.ivDone)).getDrawable()).getCreatedFromResId());

		Activity detail = openRow(main, "21", ActivityAdvertUrlDetail.class);
		TextView budget = (TextView) detail.findViewById(R.id.tvYusuan);
		waitFor("today's budget", () -> budget.getText().length() > 0);
		assertEquals("剩余：0块糖", budget.getText().toString());
		// With nothing left, the share label reads 无偿分享 instead of a candy amount.
		assertEquals("无偿分享", ((TextView) detail.findViewById(R.id.tvShareIncome)).getText().toString());
	}

	@Test
	public void rowDownloadAsksOnMobileDataAndPausesAndResumes() throws Exception {
		loggedInUser("13800000015");
		ActivityMainNew main = launchMain();
		ListView list = candyList(main);
		waitFor("the candy list", () -> ids(list).contains("14"));
		forgetStartedServices();

		// No Wi-Fi connection is set in this test, so the tap shows the question dialog first.
		rowView(list, "14").findViewById(R.id.btDownloadControl).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("当前尚未链接WIFI，是否确认下载。", ((TextView) ask.findViewById(R.id.quest_tipInfo)).getText().toString());
		ask.findViewById(R.id.quest_button_cancel).performClick();
		// Cancel starts nothing.
		assertEquals(null, nextStartedService());

		rowView(list, "14").findViewById(R.id.btDownloadControl).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.quest_button_ok).performClick();
		Intent start = nextStartedService();
		assertEquals(DownloadService.ACTION_START, start.getAction());
		FileInfo file = (FileInfo) start.getSerializableExtra("fileInfo");
		assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/apk/sweet_camera.apk", file.getUrl());
		// from 2 marks a download started from a list row; the detail screen opened from a sign-up
		// sends 4.
		assertEquals(2, file.getFrom());
		assertEquals("暂停", rowButton(list, "14").getText().toString());

		// Each later tap toggles: pausing sends ACTION_STOP and the label becomes 继续, and resuming
		// sends ACTION_START and brings back 暂停.
		rowView(list, "14").findViewById(R.id.btDownloadControl).performClick();
		assertEquals(DownloadService.ACTION_STOP, nextStartedService().getAction());
		assertEquals("继续", rowButton(list, "14").getText().toString());
		rowView(list, "14").findViewById(R.id.btDownloadControl).performClick();
		assertEquals(DownloadService.ACTION_START, nextStartedService().getAction());
		assertEquals("暂停", rowButton(list, "14").getText().toString());
	}

	@Test
	public void detailDownloadNeedsNetworkAsksOnMobileDataPausesAndRetries() throws Exception {
		loggedInUser("13800000016");
		ActivityMainNew main = launchMain();
		waitFor("the candy list", () -> ids(candyList(main)).contains("15"));
		ActivityAdvertNewInstall detail = openRow(main, "15", ActivityAdvertNewInstall.class);

		offline();
		// Offline, the tap only shows the no-network toast.
		detail.findViewById(R.id.advert_download).performClick();
		assertEquals("当前没有网络", ShadowToast.getTextOfLatestToast());

		connectedTo(ConnectivityManager.TYPE_MOBILE);
		forgetStartedServices();
		detail.findViewById(R.id.advert_download).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The detail screen asks with its own wording on mobile data.
		assertEquals("3G下载会消耗你的流量，是否确认下载！", ((TextView) ask.findViewById(R.id.quest_tipInfo)).getText().toString());
		ask.findViewById(R.id.quest_button_ok).performClick();
		assertEquals(DownloadService.ACTION_START, nextStartedService().getAction());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.advert_download_progressbar).getVisibility());

		// The progress bar itself acts as the pause control.
		detail.findViewById(R.id.advert_download_progressbar).performClick();
		assertEquals(DownloadService.ACTION_STOP, nextStartedService().getAction());
		assertEquals("继续", buttonText(detail));

		// on Wi-Fi it goes on at once; after the service reports a failure the next tap starts again
		connectedTo(ConnectivityManager.TYPE_WIFI);
		// On Wi-Fi the resume tap sends ACTION_START with no dialog.
		detail.findViewById(R.id.advert_download).performClick();
		Intent start = nextStartedService();
		assertEquals(DownloadService.ACTION_START, start.getAction());
		// The failure broadcast carries the same FileInfo that was started. idle delivers it
		// before the next tap, which starts the download again.
		detail.sendBroadcast(new Intent("COM.DORRANIX.ACTION.ACTION_FAILED").putExtra("fileInfo",
				start.getSerializableExtra("fileInfo")));
		idle();
		detail.findViewById(R.id.advert_download).performClick();
		assertEquals(DownloadService.ACTION_START, nextStartedService().getAction());
	}

	@Test
	public void boxSeenWithinTheHourStaysOnTheRefreshedList() throws Exception {
		loggedInUser("13800000006");
		// the lock service the splash's alarm keeps running
		Robolectric.buildService(BaiLockService.class).create().startCommand(0, 1);
		ActivityMainNew main = launchMain();
		ListView list = candyList(main);
		ConfigDAO config = new ConfigDAO(main);
		waitFor("the list and the InMobi offer", () -> ids(list).contains("31") && config.getValue("inmobi_namespace").length() > 0);
		openRow(main, "31", ActivityInmobiCandy.class).finish();
		idle();
		// Closing the box records when it was shown in SystemSetting.sInmobiShowTime.
		assertTrue(SystemSetting.sInmobiShowTime > 0);

		// the ad library arrived after this process started; the box shown within the hour is kept
		pullToRefresh(list);
		waitFor("the refreshed list", () -> ids(list).contains("31") && main.findViewById(R.id.lvLoading).getVisibility() == View.GONE);
		// The kept box row shows +? as its income.
		assertEquals("+?", ((TextView) rowView(list, "31").findViewById(R.id.tvShareIncome)).getText().toString());
	}

	@Test
	public void clearedAdvertsCountAsSharedWithoutCandy() throws Exception {
		String userid = loggedInUser("13800000010");
		credit(userid, "2", "11");
		credit(userid, "2", "12");
		ActivityMainNew main = launchMain();
		ActivityImmeHome tasks = openTodaysTasks(main);
		ListView shares = (ListView) tasks.findViewById(R.id.income_share_list);
		Button clear = (Button) tasks.findViewById(R.id.btClear);

		// The first tap enters a selection mode labelled 确定, and the item taps pick both share
		// rows. The second tap on the button clears them and brings back 清除.
		clear.performClick();
		assertEquals("确定", clear.getText().toString());
		clickItem(shares, 0);
		clickItem(shares, 1);
		clear.performClick();
		assertEquals("清除", clear.getText().toString());
		waitFor("the cleared adverts", () -> tasks.findViewById(R.id.llShareRast).getVisibility() == View.GONE);
		assertTrue(SystemSetting.mShareList.containsAll(Arrays.asList("11", "12")));
		// actions(userid, 0) gives the user's recorded actions. Those ending in :6 are shares, one
		// for each cleared advert, while share_income stays 0.
		List<String> shared = new ArrayList<String>(actions(userid, 0));
		shared.removeIf(action -> !action.endsWith(":6"));
		assertEquals(2, shared.size());
		assertEquals("0", totals(userid).getString("share_income"));
	}

	@Test
	public void nextDaySignUpForAnUninstalledAppOpensItsDetail() throws Exception {
		// Advert 12 is credited the day before but not installed on the host, so its sign-up opens
		// the install detail instead of an app.
		String userid = installedTheDayBefore("13800000017", "12");
		connectedTo(ConnectivityManager.TYPE_WIFI);

		ActivityMainNew main = launchMain();
		waitFor("yesterday's sign-up", () -> new AppInfoDAO(main).getSignupList().size() == 1);
		ActivityImmeHome tasks = openTodaysTasks(main);
		clickItem((ListView) tasks.findViewById(R.id.income_imme_list), 0);
		Intent next = shadowOf(tasks).getNextStartedActivity();
		assertEquals(ActivityAdvertNewInstall.class.getName(), next.getComponent().getClassName());
		// from 1 is what the tasks screen passes for a sign-up, and the AppSignup extra carries
		// advert id 12.
		assertEquals(1, next.getIntExtra("from", -1));
		assertEquals("12", ((AppSignup) next.getSerializableExtra("signup")).getAd_id());

		// The detail is built from the very intent the tasks screen started.
		ActivityAdvertNewInstall detail = Robolectric.buildActivity(ActivityAdvertNewInstall.class, next).setup().get();
		forgetStartedServices();
		detail.findViewById(R.id.advert_download).performClick();
		FileInfo file = (FileInfo) nextStartedService().getSerializableExtra("fileInfo");
		// Downloads started from this detail carry from 4, where list rows use 2.
		assertEquals(4, file.getFrom());
	}
}
