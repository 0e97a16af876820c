/*
 * Drives the app's start, guide, registration, login, password reset, Me tab and settings screens
 * under Robolectric, and checks each screen's outcome against the backend `server` as well as on
 * the device. Each test builds real activities, types into their CustomeEditer fields and clicks
 * views by id. It then follows the next started activity or service and waits for the alert dialog
 * or toast that results. The shared state is the static fields of SystemSetting, the values in
 * ConfigDAO and the `qktconfig` and `qiketangconfig` shared preferences; tests seed or reload
 * these before starting a screen. Helpers here compose the app's multi-step flows, such as the
 * phone and SMS steps or the route to settings, so that the tests can begin at a later step.
 */
package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import cn.smssdk.SMSSDK;

import com.dorranix.dao.ConfigDAO;
import com.dorranix.fragment.FragmentOwnInfo;
import com.dorranix.pojo.Advert;
import com.dorranix.service.AdUpdateService;
import com.dorranix.service.DownloadService;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomeEditer;

/** Start, guide, register, log in, password and phone, inviter, settings. */
@RunWith(RobolectricTestRunner.class)
public class StartAccountJobsTest extends AppTestBase {

	/**
	 * PHONE is the number most flows register or log in with. INVITER is a second account, used
	 * where an inviter's number is needed.
	 */
	private static final String PHONE = "13800000001";
	private static final String INVITER = "13900000002";

	/**
	 * Sends a request of type 2007 with the phone, the MD5 of the password and an empty devid
	 * through comapi, and is true only when the reply's status is 0. This lets a test see which
	 * password the server now accepts.
	 */
	private static boolean canLogIn(String phone, String password) throws Exception {
		return comapi("{'t':2007,'c':[{'mobile':'" + phone + "', 'passwd':'" + Decode.md5(password)
				+ "', 'devid':''}]}").getInt("status") == 0;
	}

	/**
	 * The cast throws ClassCastException if the id names a widget other than CustomeEditer, so
	 * only the app's custom input fields can be filled this way.
	 */
	private static void type(Activity activity, int id, String text) {
		((CustomeEditer) activity.findViewById(id)).setText(text);
	}

	/**
	 * performClick returns true only when a click listener is attached, so this also fails when a
	 * view is not wired up.
	 */
	private static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Runs the action and returns the message of the alert (custom_regiter_alert) it leads to. */
	private static String alertAfter(Runnable action) {
		// The dialog showing before the action is remembered so that an older alert, still the
		// latest, is not taken for the new one.
		Dialog before = ShadowDialog.getLatestDialog();
		action.run();
		// A one-element array lets the lambda hand the found dialog out, because lambdas can
		// capture only effectively final locals.
		Dialog[] alert = new Dialog[1];
		waitFor("an alert", () -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			// Only a new, showing dialog that holds an alert_info view counts, so question dialogs
			// or date pickers opened meanwhile are passed over.
			if (latest != null && latest != before && latest.isShowing() && latest.findViewById(R.id.alert_info) != null) {
				alert[0] = latest;
			}
			return alert[0] != null;
		});
		return text(alert[0].getWindow().getDecorView(), R.id.alert_info);
	}

	private static String toastAfter(Runnable action) {
		// Clearing the recorded toasts first keeps a toast from an earlier step from satisfying
		// the wait at once.
		ShadowToast.reset();
		action.run();
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The logintype extra tells the register screen where it was opened from: 0 on the start path,
	 * and 1 when the Me tab opens it (see the check in logInFromTheMeTabRefreshesIt). setup()
	 * takes the activity through create, start and resume.
	 */
	private static ActivityRegister registerScreen(int logintype) {
		return Robolectric.buildActivity(ActivityRegister.class,
				new Intent(app(), ActivityRegister.class).putExtra("logintype", logintype)).setup().get();
	}

	/** ActivityRegister steps 1 and 2: the phone, then the code the SMS brings. */
	private static void phoneAndCode(ActivityRegister register, String phone) {
		// Typing the number and pressing register_welcome starts the SMS step; the number must be
		// valid and have no account, or an alert appears instead.
		type(register, R.id.register_phone, phone);
		click(register, R.id.register_welcome);
		waitFor("the SMS code step", () -> register.findViewById(R.id.layout_smscode).isShown());
		// The SMS step echoes the typed number back, so a mismatch here means the step did not
		// take the input.
		assertEquals(phone, text(register, R.id.getsms_phone));
		// SMSSDK.lastCode returns the code sent for this number, which lets the test pass the
		// check without a phone.
		type(register, R.id.register_sms, SMSSDK.lastCode(phone));
		click(register, R.id.register_checkSMS);
		// Callers go on from the inviter step, where they either enter an inviter or cancel to
		// reach the profile step.
		waitFor("the inviter step", () -> register.findViewById(R.id.layout_invent).isShown());
	}

	/**
	 * Opens the Me tab of a fresh main screen and presses the right button of its title bar.
	 * Callers must be logged in first; logged out, the same button shows a dialog and opens
	 * nothing (see settingsSwitchTheLockScreenAndLogOut).
	 */
	private static ActivitySettingHome settingsOpenedFromMeTab() {
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		click(main, R.id.radio_my);
		// idle lets the tab switch's fragment transaction run, so the fragment can be found by its
		// tag and has a view.
		idle();
		FragmentOwnInfo me = (FragmentOwnInfo) main.getSupportFragmentManager().findFragmentByTag("owninfoFragment");
		assertTrue(me.getView().findViewById(R.id.tbMyTitle).findViewById(R.id.btRight).performClick());
		return openNext(main, ActivitySettingHome.class);
	}

	@Test
	public void firstStartRegistersTheDeviceAndOpensTheGuide() throws Exception {
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		assertScreen(ActivityGuideView.class, nextScreen(splash));
		// The splash screen finishes itself after routing, so Back cannot return to it.
		assertTrue(splash.isFinishing());

		// On a first start the server assigns one id, and the code uses it both as the user id and
		// as the device id.
		String id = SystemSetting.USERID;
		assertFalse(id.equals(""));
		assertEquals(id, SystemSetting.IMID);
		// Both ConfigDAO keys hold that id, which is what a later start reads back (see the
		// returning-start tests).
		assertEquals(id, new ConfigDAO(app()).getValue("user_id"));
		assertEquals(id, new ConfigDAO(app()).getValue("imei_id"));
		assertEquals(id, serverUser(id).getString("userId"));
		// The first start also asks AdUpdateService for an immediate update, tagged with the
		// device id.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(AdUpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals("ACTION_UPDATE_IMMEDIATELY", service.getAction());
		assertEquals(id, service.getStringExtra("imeiid"));
		// An alarm is scheduled whose PendingIntent carries the wakeup broadcast action.
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals("com.qiketang.broadcast.wakeup",
				shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getAction());
	}

	@Test
	public void startWithoutNetworkOrServerSaysSoAndGoesOnToRegister() {
		// With no network the splash shows the no-network toast, goes to registration and gets no
		// id.
		offline();
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		assertEquals("当前网络不可用，请检查网络！", ShadowToast.getTextOfLatestToast());
		assertScreen(ActivityRegister.class, nextScreen(splash));
		assertEquals("", SystemSetting.USERID);

		// The second pass has Wi-Fi but a stopped server, which yields the server-error toast
		// instead. The order matters, because the server stays stopped for the rest of this test.
		connectedTo(ConnectivityManager.TYPE_WIFI);
		server.stop();
		ActivitySplashScreen again = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		assertScreen(ActivityRegister.class, nextScreen(again));
		assertEquals("连接服务器错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", SystemSetting.USERID);
	}

	@Test
	public void returningStartRefreshesTheSavedUserAndOpensTheMainScreen() throws Exception {
		// register returns the new account's id, which is then saved as both the user and the
		// device id.
		String id = register(PHONE, "secret1", "tangtang", "");
		// what the earlier run left on the device: the guide seen, the user logged in
		app().getSharedPreferences("qktconfig", Context.MODE_PRIVATE).edit().putBoolean("firstuse", false).commit();
		ConfigDAO config = new ConfigDAO(app());
		config.saveValue("user_id", id);
		config.saveValue("imei_id", id);
		config.saveValue("loginstatus", "true");
		// Calling onCreate again makes the application reload SystemSetting from the saved config,
		// as the two assertions after it confirm.
		app().onCreate();
		assertEquals(id, SystemSetting.USERID);
		assertTrue(SystemSetting.loginStatus);

		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		assertScreen(ActivityMainNew.class, nextScreen(splash));
		assertEquals("tangtang", SystemSetting.CURRENT_USER.getUserName());
		assertEquals(PHONE, SystemSetting.CURRENT_USER.getUserPhone());
		// The splash start leaves flip_income set to 1 and exam_income at 50; both are read after
		// the refresh of the saved user.
		assertEquals(1, app().getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE).getInt("flip_income", -1));
		assertEquals(50, SystemSetting.exam_income);
	}

	@Test
	public void returningStartRoutesByLoginAndReRegistersAnUnknownDevice() throws Exception {
		app().getSharedPreferences("qktconfig", Context.MODE_PRIVATE).edit().putBoolean("firstuse", false).commit();
		ConfigDAO config = new ConfigDAO(app());
		// a device id the server does not know (its data were lost): t:2001 says 2001, t:2008 gives a new one
		config.saveValue("user_id", "100999");
		config.saveValue("imei_id", "100999");
		app().onCreate();
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		// An id the server does not know sends the start to registration with a new id. That id
		// replaces the old one in memory and in ConfigDAO.
		assertScreen(ActivityRegister.class, nextScreen(splash));
		assertNotEquals("100999", SystemSetting.USERID);
		assertEquals(SystemSetting.USERID, config.getValue("user_id"));
		// serverUser looks the new id up on the server, to check that the server has registered
		// it.
		serverUser(SystemSetting.USERID);

		// skipped registration before: the main screen, not logged in
		app().getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE).edit().putBoolean("ignorelogin", true).commit();
		// onCreate runs again so the ignorelogin flag just written is loaded before the next
		// start.
		app().onCreate();
		splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		assertScreen(ActivityMainNew.class, nextScreen(splash));
		assertFalse(SystemSetting.loginStatus);
	}

	@Test
	public void guideShowsTwoAppsNotInstalledAndDownloadsThem() throws Exception {
		// the first app of the guide slot is on the phone already
		onPhone("com.example.sweet.music");

		ActivityGuideView guide = Robolectric.buildActivity(ActivityGuideView.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		// The pager is waited on until it is enabled, which is the signal that the recommended
		// apps have loaded.
		waitFor("the recommended apps", pager::isEnabled);
		// Page 2 shows the two recommended apps. The installed first app is skipped, so slot 1 and
		// slot 2 hold the next two.
		pager.setCurrentItem(2, false);
		idle();
		View decor = guide.getWindow().getDecorView();
		assertEquals("糖果记账", text(decor, R.id.tvAdvert1));
		assertEquals("随手记一笔，月底不吃土", text(decor, R.id.tvTuijian1));
		assertEquals("甜心天气", text(decor, R.id.tvAdvert2));

		// Page 3 is the last page; lastPage finds it among the pager's children.
		pager.setCurrentItem(3, false);
		idle();
		// on mobile data the app asks first
		Dialog before = ShadowDialog.getLatestDialog();
		// The click goes to the whole last page, and with no Wi-Fi it raises a question dialog
		// before any download starts.
		lastPage(pager).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertNotEquals(before, ask);
		assertEquals("当前尚未链接WIFI，是否确认下载。", text(ask.getWindow().getDecorView(), R.id.quest_tipInfo));
		assertTrue(ask.findViewById(R.id.quest_button_ok).performClick());

		// Finishing the guide clears firstuse, so later starts skip the guide.
		assertFalse(app().getSharedPreferences("qktconfig", Context.MODE_PRIVATE).getBoolean("firstuse", true));
		Intent download = shadowOf(app()).getNextStartedService();
		assertEquals(DownloadService.ACTION_START_GUIDE, download.getAction());
		// The two adverts passed to DownloadService are the ones shown (ids 11 and 12), and
		// registration opens with logintype 0.
		assertEquals("11", ((Advert) download.getSerializableExtra("advert1")).getAdvert_id());
		assertEquals("12", ((Advert) download.getSerializableExtra("advert2")).getAdvert_id());
		Intent register = shadowOf(guide).getNextStartedActivity();
		assertScreen(ActivityRegister.class, register);
		assertEquals(0, register.getIntExtra("logintype", -1));

		// the service fetches both APKs from the server
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		// The expected bytes are read from the seed APK files, so the downloaded files must match
		// them byte for byte.
		byte[] ledger = Files.readAllBytes(Paths.get("stubs/backend/seed/apk/sweet_ledger.apk"));
		byte[] weather = Files.readAllBytes(Paths.get("stubs/backend/seed/apk/sweet_weather.apk"));
		File dir = new File(DownloadService.DOWNLOAD_PATH);
		// same returns false until the file exists and matches, so a partly written file keeps the
		// wait going.
		waitFor("both APKs", () -> same(new File(dir, "sweet_ledger.apk"), ledger)
				&& same(new File(dir, "sweet_weather.apk"), weather));
	}

	@Test
	public void guideWithFewerThanTwoNewAppsShowsTheBannerAndDownloadsNothing() {
		// With two of the apps installed, fewer than two new ones remain. The last page then shows
		// the banner, hides the app layout and starts no download on its click.
		onPhone("com.example.sweet.music");
		onPhone("com.example.sweet.ledger");
		ActivityGuideView guide = Robolectric.buildActivity(ActivityGuideView.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		waitFor("the recommended apps", pager::isEnabled);
		pager.setCurrentItem(3, false);
		idle();
		View banner = guide.getWindow().getDecorView().findViewById(R.id.ivBanner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// lladvert is found through the banner's parent, because it sits beside the banner in the
		// same layout.
		assertEquals(View.GONE, ((View) banner.getParent()).findViewById(R.id.lladvert).getVisibility());
		lastPage(pager).performClick();
		assertNull(shadowOf(app()).getNextStartedService());
		assertScreen(ActivityRegister.class, shadowOf(guide).getNextStartedActivity());
	}

	/** The guide's last page, the one with the start button. */
	private static View lastPage(ViewPager pager) {
		// Only the pages the pager currently holds as children are searched. The page wanted is
		// the one whose guide_button is visible; if none is, an AssertionError is thrown.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.guide_button);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no last page");
	}

	/**
	 * A missing file or a read error counts as not the same, so waitFor keeps trying instead of
	 * failing on an IOException.
	 */
	private static boolean same(File file, byte[] content) {
		try {
			return file.exists() && Arrays.equals(Files.readAllBytes(file.toPath()), content);
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void registerWithCodeInviterAndPasswordThenInterestsThenMain() throws Exception {
		String inviterId = register(INVITER, "secret1", "yaoqing", "");
		// The inviter is given college step 2; an inviter without it is refused with the
		// not-joined alert (see noLevel in registerChecksShowTheirMessages).
		collegeStep(inviterId, 2);

		ActivityRegister register = registerScreen(0);
		phoneAndCode(register, PHONE);
		type(register, R.id.register_invitation_phone, INVITER);
		click(register, R.id.register_invent);
		// A valid inviter moves the screen on to the profile step (layout_baseinfo).
		waitFor("the profile step", () -> register.findViewById(R.id.layout_baseinfo).isShown());
		type(register, R.id.register_usernmae, "小糖果");
		type(register, R.id.register_password, "abc123");
		// register_ok creates the account and opens the interests screen; register_finish, by
		// contrast, skips the interests.
		click(register, R.id.register_ok);
		Intent interest = nextScreen(register);

		assertTrue(SystemSetting.loginStatus);
		assertEquals(SystemSetting.USERID, new ConfigDAO(app()).getValue("user_id"));
		JSONObject user = serverUser(PHONE);
		assertEquals(SystemSetting.USERID, user.getString("userId"));
		assertEquals("小糖果", user.getString("userName"));
		// umtelephone holds the inviter's phone for the new user.
		assertEquals(INVITER, user.getString("umtelephone"));
		// The password typed in the profile step is the one the server now accepts.
		assertTrue(canLogIn(PHONE, "abc123"));

		// leaving the interests with Back: the account is made, on to the main screen
		ActivityRegisterInterest details = open(interest, ActivityRegisterInterest.class);
		// Back on the interests screen returns a result to the register screen, which opens the
		// main screen and finishes itself.
		details.onBackPressed();
		giveBack(details, register);
		assertScreen(ActivityMainNew.class, shadowOf(register).getNextStartedActivity());
		assertTrue(register.isFinishing());
	}

	@Test
	public void registerChecksShowTheirMessages() throws Exception {
		// noLevel is registered without college step 2, so it serves as an inviter the app
		// refuses.
		String noLevel = "13700000003";
		register(noLevel, "secret1", "nolevel", "");
		register(INVITER, "secret1", "yaoqing", "");

		ActivityRegister register = registerScreen(0);
		// A 5-digit number fails the phone check before any SMS is sent.
		assertEquals("您输入的是一个无效的手机号", alertAfter(() -> {
			type(register, R.id.register_phone, "12345");
			click(register, R.id.register_welcome);
		}));
		// a phone with an account goes to the login
		assertEquals("你输入的手机号码已经注册，请登录", alertAfter(() -> {
			type(register, R.id.register_phone, INVITER);
			click(register, R.id.register_welcome);
		}));
		// The alert's OK opens the login for a result, with the taken phone passed along in the
		// phone extra.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		Intent login = shadowOf(register).getNextStartedActivityForResult().intent;
		assertScreen(ActivityLogin.class, login);
		assertEquals(INVITER, login.getStringExtra("phone"));
		// the login stays unopened: the register screen's next screen comes later
		shadowOf(register).clearNextStartedActivities();

		type(register, R.id.register_phone, PHONE);
		click(register, R.id.register_welcome);
		waitFor("the SMS code step", () -> register.findViewById(R.id.layout_smscode).isShown());
		assertEquals("请输入4位的短信验证码", alertAfter(() -> {
			type(register, R.id.register_sms, "12");
			click(register, R.id.register_checkSMS);
		}));
		// The wrong code is picked so that it always differs from the real one: if the sent code
		// is 0000 the test uses 1111, otherwise 0000.
		String wrong = SMSSDK.lastCode(PHONE).equals("0000") ? "1111" : "0000";
		assertEquals("您输入的验证码错误，请重新输入", alertAfter(() -> {
			type(register, R.id.register_sms, wrong);
			click(register, R.id.register_checkSMS);
		}));
		// After a wrong code the screen stays on the SMS step, so the right code can still be
		// entered.
		assertTrue(register.findViewById(R.id.layout_smscode).isShown());
		type(register, R.id.register_sms, SMSSDK.lastCode(PHONE));
		click(register, R.id.register_checkSMS);
		waitFor("the inviter step", () -> register.findViewById(R.id.layout_invent).isShown());

		// The inviter checks come in this order: the user's own number, then a number with no
		// account, then an account without the college step.
		assertEquals("您注册的手机号不能和邀请者手机号相同", alertAfter(() -> {
			type(register, R.id.register_invitation_phone, PHONE);
			click(register, R.id.register_invent);
		}));
		assertEquals("该邀请人手机号尚未注册", alertAfter(() -> {
			type(register, R.id.register_invitation_phone, "13600000009");
			click(register, R.id.register_invent);
		}));
		assertEquals("该邀请人尚未加入糖果学院", alertAfter(() -> {
			type(register, R.id.register_invitation_phone, noLevel);
			click(register, R.id.register_invent);
		}));
		// Cancelling the inviter goes straight to the profile step and leaves umtelephone empty
		// (checked at the end of this test).
		click(register, R.id.register_invent_cancel);
		assertTrue(register.findViewById(R.id.layout_baseinfo).isShown());

		type(register, R.id.register_usernmae, "xiaotang");
		// The name stays valid while the password cases run, so each alert comes from the password
		// alone. 'abc12' is one character short of 6, and the underscore in 'abc_123' is refused.
		String[][] passwords = { { "abc12", "密码最少6位" }, { "abc_123", "密码中又非法的字符" } };
		for (String[] p : passwords) {
			assertEquals(p[1], alertAfter(() -> {
				type(register, R.id.register_password, p[0]);
				click(register, R.id.register_finish);
			}));
		}
		type(register, R.id.register_password, "abc123");
		// The password is valid again, so the name cases are checked on their own. A single
		// Chinese character is too short, and the underscore in 'tang_tang' is refused.
		String[][] names = { { "糖", "昵称不能少于2个汉字或者4个字母" }, { "tang_tang", "昵称中包含非法的字符" } };
		for (String[] n : names) {
			assertEquals(n[1], alertAfter(() -> {
				type(register, R.id.register_usernmae, n[0]);
				click(register, R.id.register_finish);
			}));
		}
		// "直接完成注册" skips the interests
		type(register, R.id.register_usernmae, "糖果");
		click(register, R.id.register_finish);
		assertScreen(ActivityMainNew.class, nextScreen(register));
		assertEquals("", serverUser(PHONE).getString("umtelephone"));
	}

	@Test
	public void skipRegistrationOpensTheMainScreenAndIsRemembered() {
		ActivityRegister register = registerScreen(0);
		// Skipping sets ignorelogin both in memory and in preferences, which sends the next start
		// to the main screen.
		click(register, R.id.register_cancel);
		assertScreen(ActivityMainNew.class, shadowOf(register).getNextStartedActivity());
		assertTrue(SystemSetting.ignorelogin);
		assertTrue(app().getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE).getBoolean("ignorelogin", false));
	}

	@Test
	public void agreementPageShowsTheAgreement() throws Exception {
		ActivityRegister register = registerScreen(0);
		click(register, R.id.viewxieyi);
		ActivityXieyi page = openNext(register, ActivityXieyi.class);
		WebView web = (WebView) page.findViewById(R.id.xieyiweb);
		// The agreement page loads a fixed URL in the WebView.
		assertEquals("http://www.sweetapp.example/xieyi.html", shadowOf(web).getLastLoadedUrl());
		// the host reaches that page through the proxy setting the README names
		HttpURLConnection served = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getHttpPort())));
		// The test connects itself to show that the server answers that URL with 200.
		assertEquals(200, served.getResponseCode());
		served.disconnect();
	}

	@Test
	public void logInWithPhoneAndPasswordOpensTheMainScreen() throws Exception {
		String id = register(PHONE, "secret1", "tangtang", "");
		ActivityRegister register = registerScreen(0);
		click(register, R.id.tologin);
		ActivityLogin login = openForResult(register, ActivityLogin.class);

		type(login, R.id.login_phone, PHONE);
		// A wrong password gets an alert and leaves the user logged out.
		assertEquals("密码错误", alertAfter(() -> {
			type(login, R.id.login_password, "secret2");
			click(login, R.id.login_login);
		}));
		assertFalse(SystemSetting.loginStatus);
		// A 3-character password is refused by the length check.
		assertEquals("密码最少6位", alertAfter(() -> {
			type(login, R.id.login_password, "sec");
			click(login, R.id.login_login);
		}));

		type(login, R.id.login_password, "secret1");
		click(login, R.id.login_login);
		// A successful login finishes the login screen and saves the loginstatus flag as "true".
		waitFor("the login", login::isFinishing);
		assertTrue(SystemSetting.loginStatus);
		assertEquals(id, SystemSetting.USERID);
		assertEquals("tangtang", SystemSetting.CURRENT_USER.getUserName());
		assertEquals("true", new ConfigDAO(app()).getValue("loginstatus"));
		// The login's result goes back to the register screen, which then opens the main screen.
		giveBack(login, register);
		assertScreen(ActivityMainNew.class, shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void resetForgottenPasswordBySms() throws Exception {
		register(PHONE, "secret1", "tangtang", "");
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(login, R.id.login_phone, PHONE);
		// The typed phone goes along to the reset screen, which shows it on its SMS step.
		click(login, R.id.login_change_password);
		ActivityLoginPhone reset = openNext(login, ActivityLoginPhone.class);

		click(reset, R.id.login_button_welcome);
		waitFor("the SMS code step", () -> reset.findViewById(R.id.layout_getsms).isShown());
		assertEquals(PHONE, text(reset, R.id.login_change_phone));
		type(reset, R.id.login_change_sms, SMSSDK.lastCode(PHONE));
		click(reset, R.id.login_button_sms);
		waitFor("the new password step", () -> reset.findViewById(R.id.layout_change_password).isShown());
		type(reset, R.id.login_change_pswd, "newpass9");
		assertEquals("修改密码成功", toastAfter(() -> click(reset, R.id.login_button_ok)));
		assertTrue(reset.isFinishing());
		// Once the reset succeeds, only the new password logs in.
		assertTrue(canLogIn(PHONE, "newpass9"));
		assertFalse(canLogIn(PHONE, "secret1"));

		// A fresh reset screen, opened with no phone, refuses a number that has no account.
		ActivityLoginPhone other = Robolectric.buildActivity(ActivityLoginPhone.class).setup().get();
		assertEquals("该手机号码未被注册！", alertAfter(() -> {
			type(other, R.id.register_phone, "13600000009");
			click(other, R.id.login_button_welcome);
		}));
	}

	@Test
	public void logInFromTheMeTabRefreshesIt() throws Exception {
		register(PHONE, "secret1", "tangtang", "");
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		click(main, R.id.radio_my);
		idle();
		FragmentOwnInfo me = (FragmentOwnInfo) main.getSupportFragmentManager().findFragmentByTag("owninfoFragment");
		// Logged out, the name field shows the login prompt, and a click on it opens registration
		// with logintype 1.
		assertEquals("请登录", text(me.getView(), R.id.my_username));
		assertTrue(me.getView().findViewById(R.id.my_username).performClick());

		ActivityRegister register = openForResult(main, ActivityRegister.class);
		assertEquals(1, register.getIntent().getIntExtra("logintype", -1));
		click(register, R.id.tologin);
		ActivityLogin login = openForResult(register, ActivityLogin.class);
		type(login, R.id.login_phone, PHONE);
		type(login, R.id.login_password, "secret1");
		click(login, R.id.login_login);
		// The results are passed back in order, from login to register and then from register to
		// main, before the Me tab shows the user's name.
		giveBack(login, register);
		giveBack(register, main);
		idle();
		assertEquals("tangtang", text(me.getView(), R.id.my_username));
	}

	@Test
	public void registerFromTheMeTabRefreshesIt() throws Exception {
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		click(main, R.id.radio_my);
		idle();
		FragmentOwnInfo me = (FragmentOwnInfo) main.getSupportFragmentManager().findFragmentByTag("owninfoFragment");
		assertTrue(me.getView().findViewById(R.id.my_username).performClick());
		ActivityRegister register = openForResult(main, ActivityRegister.class);
		phoneAndCode(register, PHONE);
		// This path skips the inviter and finishes without the interests, and the Me tab still
		// picks up the new name.
		click(register, R.id.register_invent_cancel);
		type(register, R.id.register_usernmae, "xiaotang");
		type(register, R.id.register_password, "abc123");
		click(register, R.id.register_finish);
		giveBack(register, main);
		idle();
		assertEquals("xiaotang", text(me.getView(), R.id.my_username));
	}

	@Test
	public void chooseBirthdayOccupationAndInterests() throws Exception {
		register(PHONE, "secret1", "tangtang", "");
		logIn(PHONE, "secret1");
		ActivityRegisterInterest details = Robolectric.buildActivity(ActivityRegisterInterest.class,
				new Intent(app(), ActivityRegisterInterest.class).putExtra("logintype", 0)).setup().get();
		assertEquals("tangtang", text(details, R.id.user_name));
		// Next is refused until a birthday is chosen, and after that until an occupation is
		// chosen.
		assertEquals("请选择您的生日", toastAfter(() -> click(details, R.id.button_next)));

		click(details, R.id.rlbirth);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at 0, so month 4 is May, shown as 1998-05-20.
		date.updateDate(1998, 4, 20);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1998-05-20", text(details, R.id.user_birth));
		assertEquals("请选择您的职业", toastAfter(() -> click(details, R.id.button_next)));
		// Choosing student is saved as occupation "1" on the server.
		details.findViewById(R.id.student).performClick();
		click(details, R.id.button_next);
		assertTrue(details.findViewById(R.id.layout_interest).isShown());

		GridView interests = (GridView) details.findViewById(R.id.interestlist);
		// populateItems makes the GridView create its item views, so the item clicks below reach
		// the adapter.
		shadowOf(interests).populateItems();
		// The interests at positions 2 and 5 are picked, so the chosen list holds 2 entries, which
		// are saved as the comma-joined string checked below.
		interests.performItemClick(null, 2, 2);
		interests.performItemClick(null, 5, 5);
		GridView chosen = (GridView) details.findViewById(R.id.interest_select_list);
		assertEquals(2, chosen.getAdapter().getCount());
		click(details, R.id.button_finish);
		waitFor("the details saved", details::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		JSONObject user = serverUser(PHONE);
		assertEquals("1998-05-20", user.getString("birthday"));
		assertEquals("1", user.getString("occupation"));
		assertEquals("电影,购物", SystemSetting.CURRENT_USER.getUserInterest());
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		register(PHONE, "secret1", "tangtang", "");
		logIn(PHONE, "secret1");
		ActivitySettingHome settings = settingsOpenedFromMeTab();
		click(settings, R.id.myinfo_password_layout);
		ActivityMyInfoChanged change = openNext(settings, ActivityMyInfoChanged.class);

		type(change, R.id.userinfo_change_password, "wrong12");
		type(change, R.id.userinfo_change_newppassword, "newpass9");
		assertEquals("密码验证失败", toastAfter(() -> click(change, R.id.userinfo_change_button)));
		// The old password is still wrong here, yet the short new password gets the length alert,
		// so the length check runs before the server verifies the old password.
		assertEquals("密码最少6位", alertAfter(() -> {
			type(change, R.id.userinfo_change_newppassword, "new");
			click(change, R.id.userinfo_change_button);
		}));
		type(change, R.id.userinfo_change_password, "secret1");
		type(change, R.id.userinfo_change_newppassword, "newpass9");
		assertEquals("修改密码成功", toastAfter(() -> click(change, R.id.userinfo_change_button)));
		assertTrue(change.isFinishing());
		assertTrue(canLogIn(PHONE, "newpass9"));
	}

	@Test
	public void changePhoneFromSettings() throws Exception {
		String taken = "13700000003";
		String id = register(PHONE, "secret1", "tangtang", "");
		register(taken, "secret1", "other", "");
		logIn(PHONE, "secret1");
		ActivitySettingHome settings = settingsOpenedFromMeTab();
		assertEquals(PHONE, text(settings, R.id.myinfo_phone));
		click(settings, R.id.myinfo_phone_layout);
		ActivityMyPhoneChanged change = openNext(settings, ActivityMyPhoneChanged.class);

		// The phone change first checks the current password and refuses a wrong one with a toast.
		assertEquals("密码验证失败", toastAfter(() -> {
			type(change, R.id.password, "wrong12");
			click(change, R.id.nextstep);
		}));
		type(change, R.id.password, "secret1");
		click(change, R.id.nextstep);
		waitFor("step two", () -> change.findViewById(R.id.step_two).isShown());
		assertEquals("不能更换为相同的手机号", toastAfter(() -> {
			type(change, R.id.newphone, PHONE);
			click(change, R.id.getsms);
		}));

		// a number that has an account already
		type(change, R.id.newphone, taken);
		click(change, R.id.getsms);
		type(change, R.id.sms, SMSSDK.lastCode(taken));
		assertEquals("新绑定的手机号已经被注册", alertAfter(() -> click(change, R.id.nextstep)));

		String next = "15800000005";
		type(change, R.id.newphone, next);
		click(change, R.id.getsms);
		type(change, R.id.sms, SMSSDK.lastCode(next));
		click(change, R.id.nextstep);
		// The wait checks the toast text directly, because toasts were not reset before this step.
		waitFor("the new number", () -> "重新绑定手机成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(change.isFinishing());
		// The same user id is now found under the new phone.
		assertEquals(id, serverUser(next).getString("userId"));
		// onResume makes the settings screen read the phone again, which brings it up to date.
		settings.onResume();
		assertEquals(next, text(settings, R.id.myinfo_phone));
	}

	@Test
	public void addTheInviterLaterFromSettings() throws Exception {
		String noLevel = "13700000003";
		register(noLevel, "secret1", "nolevel", "");
		collegeStep(register(INVITER, "secret1", "yaoqing", ""), 2);
		register(PHONE, "secret1", "tangtang", "");
		logIn(PHONE, "secret1");
		ActivitySettingHome settings = settingsOpenedFromMeTab();
		click(settings, R.id.myinfo_inviter);
		ActivityInventPhone inviter = openNext(settings, ActivityInventPhone.class);

		assertEquals("【邀请者】和【被邀请者】的手机号不能相同", alertAfter(() -> {
			type(inviter, R.id.et_invent_phone, PHONE);
			click(inviter, R.id.bt_finish);
		}));
		// The expected message starts with a space, and the match is exact.
		assertEquals(" 该邀请人的手机号尚未注册", alertAfter(() -> {
			type(inviter, R.id.et_invent_phone, "13600000009");
			click(inviter, R.id.bt_finish);
		}));
		assertEquals("该邀请人尚未加入糖果学院", alertAfter(() -> {
			type(inviter, R.id.et_invent_phone, noLevel);
			click(inviter, R.id.bt_finish);
		}));
		type(inviter, R.id.et_invent_phone, INVITER);
		assertEquals("恭喜您，邀请人成功。", toastAfter(() -> click(inviter, R.id.bt_finish)));
		assertTrue(inviter.isFinishing());
		assertEquals(INVITER, serverUser(PHONE).getString("umtelephone"));
		settings.onResume();
		assertEquals(INVITER, text(settings, R.id.myinfo_tv_inviter));
		// Once an inviter is set, its number is shown and the row for adding one is hidden.
		assertFalse(settings.findViewById(R.id.view_myinfo_inviter).isShown());
	}

	@Test
	public void settingsSwitchTheLockScreenAndLogOut() throws Exception {
		register(PHONE, "secret1", "tangtang", "");
		// the device user the first start registered
		String device = firstStart();
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		click(main, R.id.radio_my);
		idle();
		FragmentOwnInfo me = (FragmentOwnInfo) main.getSupportFragmentManager().findFragmentByTag("owninfoFragment");
		// logged out: no balance, the withdrawal stays closed and settings only say so
		assertEquals("0", text(me.getView(), R.id.my_cancash));
		click(main, R.id.proptlycash);
		me.getView().findViewById(R.id.tbMyTitle).findViewById(R.id.btRight).performClick();
		assertEquals("您还没有登录哦", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.quest_tipInfo));
		assertNull(shadowOf(main).peekNextStartedActivity());

		logIn(PHONE, "secret1");
		// A fresh main screen is built after logIn, so its Me tab starts in the logged-in state.
		ActivityMainNew shell = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		click(shell, R.id.radio_my);
		idle();
		FragmentOwnInfo mine = (FragmentOwnInfo) shell.getSupportFragmentManager().findFragmentByTag("owninfoFragment");
		assertEquals("tangtang", text(mine.getView(), R.id.my_username));
		assertTrue(mine.getView().findViewById(R.id.tbMyTitle).findViewById(R.id.btRight).performClick());
		ActivitySettingHome settings = openForResult(shell, ActivitySettingHome.class);
		assertEquals("tangtang", text(settings, R.id.tv_head));
		// Each click on the lock-screen switch flips lockunable between "1" and "0".
		click(settings, R.id.myinfo_lock_screen);
		assertEquals("1", new ConfigDAO(app()).getValue("lockunable"));
		click(settings, R.id.myinfo_lock_screen);
		assertEquals("0", new ConfigDAO(app()).getValue("lockunable"));

		// Logging out finishes settings and clears the login. The user id falls back to the device
		// id from the first start, and the Me tab shows the login prompt once the result returns.
		click(settings, R.id.myinfo_unlogin);
		assertTrue(settings.isFinishing());
		assertFalse(SystemSetting.loginStatus);
		assertEquals(device, SystemSetting.USERID);
		assertEquals("false", new ConfigDAO(app()).getValue("loginstatus"));
		giveBack(settings, shell);
		idle();
		assertEquals("请登录", text(mine.getView(), R.id.my_username));
	}
}
