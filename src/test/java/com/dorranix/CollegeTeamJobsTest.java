/*
 * Robolectric tests of the later college steps on the main screen: the welcome and entrance pages,
 * the five-task step, building the candy team and managing it. They also cover the older tab-host
 * screens. Tests log in with startAs, tap the college tab and wait for a given fragment type in
 * R.id.tabcontent. toTeamStep and toTeamManager move through the steps in order, checking the
 * "candystep" value kept in shared preferences. Dialogs are answered through the latest dialog and
 * invite choices through the latest popup window. The last two tests run ActivityMain under a
 * TabActivity shadow and build each tab's activity from that tab's intent.
 */
package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorranix.fragment.CollegeTaskFragment;
import com.dorranix.fragment.CollegeUnionFragment;
import com.dorranix.fragment.EntranceFragment;
import com.dorranix.fragment.TeamManagerFragment;
import com.dorranix.fragment.WelcomeFragment;
import com.dorranix.layout.LayoutChildInfo;
import com.dorranix.layout.LayoutSchoolChild;
import com.dorranix.pojo.Advert;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomeEditer;

/**
 * The college tab of the main screen and its steps, the candy team and its reminders,
 * and the older tab host with its college.
 */
@RunWith(RobolectricTestRunner.class)
public class CollegeTeamJobsTest extends AppTestBase {

	/** The password every test user types. */
	private static final String PASSWORD = "123456";

	/** What the tab area of the main screen shows. */
	private static Fragment shown(ActivityMainNew main) {
		// idle() runs first so that a fragment change posted by a tap is done before the tab area
		// is read.
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.tabcontent);
	}

	/** Taps the college tab and waits until it shows a fragment of that type. */
	private static <T extends Fragment> T openCollege(ActivityMainNew main, Class<T> type) {
		main.findViewById(R.id.radio_club).performClick();
		return waitShown(main, type);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T waitShown(ActivityMainNew main, Class<T> type) {
		// The isInstance check in the awaited condition is what lets the unchecked cast below
		// hold. The wait message names the fragment type being awaited.
		waitFor("the college tab to show " + type.getSimpleName(), () -> type.isInstance(shown(main)));
		return (T) shown(main);
	}

	/** From the five-task step of a user who has a level: "next" opens the candy team step. */
	private static CollegeUnionFragment toTeamStep(ActivityMainNew main) {
		CollegeTaskFragment task = openCollege(main, CollegeTaskFragment.class);
		// The task step must already show llGoNext, as it does for the users given step 2 in these
		// tests; btNewRast then opens the team step.
		assertEquals(View.VISIBLE, task.getView().findViewById(R.id.llGoNext).getVisibility());
		task.getView().findViewById(R.id.btNewRast).performClick();
		return waitShown(main, CollegeUnionFragment.class);
	}

	/** Taps a button of the latest dialog. */
	private static void confirm(int buttonId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Asserting that the dialog is showing makes a dismissed or never-shown dialog fail here
		// instead of being tapped anyway.
		assertTrue(dialog.isShowing());
		dialog.findViewById(buttonId).performClick();
		idle();
	}

	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static PopupWindow popup() {
		// The application's shadow keeps the latest popup window; the invite choices are buttons
		// in its content view.
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	private static int candystep() {
		// Returns -1 when the key is missing, a value no test expects, so a step that never saved
		// fails its assertion.
		return app().getSharedPreferences("qiketangconfig", 0).getInt("candystep", -1);
	}


	@Test
	public void collegeTabShowsTheStepTheUserReached() throws Exception {
		String id = register("13800000001", PASSWORD, "小明", "");
		// Step 3 alone marks only the handbook. The exam row is enabled but not done, and next
		// stays disabled.
		collegeStep(id, 3);
		ActivityMainNew main = startAs(id);

		EntranceFragment entrance = openCollege(main, EntranceFragment.class);
		View view = entrance.getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.ivDoneEntrance).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.ivDonePlacement).getVisibility());
		assertTrue(view.findViewById(R.id.rlPlacementHome).isEnabled());
		assertFalse(view.findViewById(R.id.btNext).isEnabled());
	}


	@Test
	public void welcomeStartsTheCollege() throws Exception {
		// logged in, nothing done and never started: the welcome page
		String id = register("13800000011", PASSWORD, "小明", "");
		// Nothing is done and the college has never been started, so the tab shows
		// WelcomeFragment.
		ActivityMainNew main = startAs(id);
		WelcomeFragment welcome = openCollege(main, WelcomeFragment.class);

		welcome.getView().findViewById(R.id.btEntrance).performClick();

		EntranceFragment entrance = waitShown(main, EntranceFragment.class);
		// Starting the college from the welcome page saves candystep 1, and the exam row stays
		// disabled until the handbook is read.
		assertEquals(1, candystep());
		assertFalse(entrance.getView().findViewById(R.id.rlPlacementHome).isEnabled());
	}

	@Test
	public void welcomeAsksALoggedOutUserToLogInFirst() throws Exception {
		String id = register("13800000012", PASSWORD, "小明", "");
		collegeStep(id, 3);
		// The main screen is built without logging in, so the welcome page asks for a login first.
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		WelcomeFragment welcome = openCollege(main, WelcomeFragment.class);

		welcome.getView().findViewById(R.id.btEntrance).performClick();
		assertEquals("请登录", dialogText(R.id.quest_tipInfo));
		// Confirming the prompt opens the register screen with logintype 1, and its tologin link
		// opens the login screen.
		confirm(R.id.quest_button_ok);

		ActivityRegister register = openForResult(main, ActivityRegister.class);
		assertEquals(1, register.getIntent().getIntExtra("logintype", -1));
		register.findViewById(R.id.tologin).performClick();
		ActivityLogin login = openForResult(register, ActivityLogin.class);
		((CustomeEditer) login.findViewById(R.id.login_phone)).setText("13800000012");
		((CustomeEditer) login.findViewById(R.id.login_password)).setText(PASSWORD);
		login.findViewById(R.id.login_login).performClick();
		// Results go back in the reverse order of opening, login to register and then register to
		// main, so the main screen sees the logged-in user.
		giveBack(login, register);
		giveBack(register, main);

		// the user read the handbook before: the college tab goes on at the entrance
		EntranceFragment entrance = waitShown(main, EntranceFragment.class);
		assertEquals(View.VISIBLE, entrance.getView().findViewById(R.id.ivDoneEntrance).getVisibility());
	}


	@Test
	public void entranceHandbookAndExamThenOn() throws Exception {
		// the handbook (CollegeStepJobsTest) and the exam done: both marked, and next is open
		String id = register("13800000021", PASSWORD, "小明", "");
		collegeStep(id, 1);
		collegeStep(id, 3);
		ActivityMainNew main = startAs(id);
		View view = openCollege(main, EntranceFragment.class).getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.ivDonePlacement).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.ivDoneEntrance).getVisibility());
		assertTrue(view.findViewById(R.id.btNext).isEnabled());

		// Next opens the five-task step and saves candystep 2.
		view.findViewById(R.id.btNext).performClick();
		waitShown(main, CollegeTaskFragment.class);
		assertEquals(2, candystep());
	}


	@Test
	public void buildACandyTeamOfThreePartners() throws Exception {
		String id = register("13800000031", PASSWORD, "队长", "");
		collegeStep(id, 2);
		// The last argument is the leader's mobile, which registers each user as a partner invited
		// by the leader.
		String a = register("13800000032", PASSWORD, "阿一", "13800000031");
		String b = register("13800000033", PASSWORD, "阿二", "13800000031");
		String c = register("13800000034", PASSWORD, "阿三", "13800000031");
		collegeStep(a, 2);
		collegeStep(b, 2);
		// With 阿一 and 阿二 at step 2 and 阿三 at step 3, the count reads two and the lcChild row shows
		// 阿三. The team manager button stays disabled.
		collegeStep(c, 3);
		ActivityMainNew main = startAs(id);

		CollegeUnionFragment union = toTeamStep(main);
		View view = union.getView();
		assertEquals(3, candystep());
		assertEquals("成功邀请2位小伙伴", text(view, R.id.tvInventInfo));
		LayoutChildInfo row = (LayoutChildInfo) view.findViewById(R.id.lcChild);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals("阿三", text(row, R.id.tvUserName));
		assertFalse(view.findViewById(R.id.btGoTeamManager).isEnabled());

		// the invite: link, QR code, share
		String link = SystemSetting.BASE_SHARE_URL + "?u=" + id;
		view.findViewById(R.id.btInvent).performClick();
		// vwCollegeScreen shows while the invite popup is open and is gone once the link option
		// has been chosen.
		assertEquals(View.VISIBLE, view.findViewById(R.id.vwCollegeScreen).getVisibility());
		popup().getContentView().findViewById(R.id.btInventLink).performClick();
		idle();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getText().toString());
		assertEquals("分享链接已经复制到剪贴板", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view.findViewById(R.id.vwCollegeScreen).getVisibility());

		view.findViewById(R.id.btInvent).performClick();
		popup().getContentView().findViewById(R.id.btInventCode).performClick();
		// The QR code option encodes the same link that was copied to the clipboard.
		assertEquals(link, qrCode());

		view.findViewById(R.id.btInvent).performClick();
		popup().getContentView().findViewById(R.id.btInventWechat).performClick();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}


	@Test
	public void remindAnInvitedPartnerTwiceADay() throws Exception {
		String id = register("13800000041", PASSWORD, "队长", "");
		collegeStep(id, 2);
		String a = register("13800000042", PASSWORD, "阿一", "13800000041");
		ActivityMainNew main = startAs(id);
		View view = toTeamStep(main).getView();
		assertEquals("尚未邀请成功", text(view, R.id.tvInventInfo));
		Button remind = (Button) view.findViewById(R.id.btNotification);

		// Each round confirms the reminder dialog and waits for the success toast. Requiring the
		// toast count to reach the round number keeps round two from passing on round one's toast.
		// sent copies i because the lambda needs an effectively final value.
		for (int i = 1; i <= 2; i++) {
			assertTrue(remind.isEnabled());
			remind.performClick();
			idle();
			assertEquals("是否要提醒阿一抓紧完成任务？", dialogText(R.id.quest_tipInfo));
			assertEquals("每日可提醒2次", dialogText(R.id.quest_title));
			confirm(R.id.quest_button_ok);
			int sent = i;
			waitFor("the reminder", () -> ("已经成功提醒阿一").equals(ShadowToast.getTextOfLatestToast())
					&& ShadowToast.shownToastCount() >= sent);
		}
		// After two reminders the button is disabled, and the partner's inbox holds exactly two
		// messages sent from the leader's id.
		assertFalse(remind.isEnabled());
		JSONArray inbox = messages(a, 10);
		assertEquals(2, inbox.length());
		assertEquals("来自队长的提醒消息", inbox.getJSONObject(0).getString("title"));
		assertEquals("时间紧迫哦~抓紧完成糖果学院的任务！加油！", inbox.getJSONObject(0).getString("content"));
		assertEquals(id, inbox.getJSONObject(0).getString("msgfrom"));
	}

	@Test
	public void teamRequestsThatCannotReachTheServerChangeNothing() throws Exception {
		String id = register("13800000043", PASSWORD, "队长", "");
		collegeStep(id, 2);
		register("13800000044", PASSWORD, "阿一", "13800000043");
		ActivityMainNew main = startAs(id);
		View view = toTeamStep(main).getView();
		// Binding port 0 takes a free port, and closing it leaves a port number with nothing
		// listening, so requests sent to NEW_SERVER_PORT fail to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		SystemSetting.NEW_SERVER_PORT = closed.getLocalPort();

		view.findViewById(R.id.btNotification).performClick();
		idle();
		confirm(R.id.quest_button_ok);
		waitFor("the failed reminder", () -> "服务器链接错误".equals(ShadowToast.getTextOfLatestToast()));
		// A failed reminder saves nothing under notificatioin1 and leaves the button enabled, so
		// it does not count toward the daily limit.
		assertEquals("", main.getSharedPreferences("qiketangconfig", 0).getString("notificatioin1", ""));
		assertTrue(view.findViewById(R.id.btNotification).isEnabled());

		view.findViewById(R.id.btReInvent).performClick();
		idle();
		confirm(R.id.quest_button_ok);
		// Dropping a partner needs two confirmations. The second toast is the drop's connection
		// error, after the reminder's, and the partner still shows in lcChild.
		confirm(R.id.quest_button_ok);
		waitFor("the failed drop", () -> ShadowToast.shownToastCount() == 2);
		assertEquals("服务器链接错误", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view.findViewById(R.id.lcChild).getVisibility());
		assertEquals("阿一", text(view.findViewById(R.id.lcChild), R.id.tvUserName));
	}


	@Test
	public void dropAPartnerAndInviteAgain() throws Exception {
		String id = register("13800000051", PASSWORD, "队长", "");
		collegeStep(id, 2);
		String a = register("13800000052", PASSWORD, "阿一", "13800000051");
		ActivityMainNew main = startAs(id);
		View view = toTeamStep(main).getView();

		view.findViewById(R.id.btReInvent).performClick();
		idle();
		assertEquals("确定要放弃阿一，重新邀请别人吗？", dialogText(R.id.quest_tipInfo));
		confirm(R.id.quest_button_ok);
		assertEquals("再次确认，是否重新邀请？", dialogText(R.id.quest_tipInfo));
		confirm(R.id.quest_button_ok);

		// The drop is awaited through llwelcome becoming visible. Afterwards childAId is empty
		// locally, the leader's partner list from the server is empty, and the partner's
		// umtelephone on the server is cleared.
		waitFor("the partner to be dropped", () -> view.findViewById(R.id.llwelcome).getVisibility() == View.VISIBLE);
		assertEquals("成功解除与阿一关系", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view.findViewById(R.id.lcChild).getVisibility());
		assertEquals("", SystemSetting.CURRENT_USER.getChildAId());
		assertEquals(0, comapi("{'t':2013,'c':[{'userid':'" + id + "'}]}").getJSONObject("message")
				.getJSONArray("childs").length());
		assertEquals("", serverUser(a).getString("umtelephone"));

		// the freed place is offered again
		view.findViewById(R.id.btInvent).performClick();
		// The freed place can be offered again, here through the QQ share.
		popup().getContentView().findViewById(R.id.btInventQQ).performClick();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aJoinedPartnerOffersTheNextInvite() throws Exception {
		String id = register("13800000053", PASSWORD, "队长", "");
		collegeStep(id, 2);
		collegeStep(register("13800000054", PASSWORD, "阿一", "13800000053"), 2);
		ActivityMainNew main = startAs(id);
		View view = toTeamStep(main).getView();
		// With one partner at a level, llInventNew offers the next invite and the drop button is
		// disabled.
		assertEquals("成功邀请1位小伙伴", text(view, R.id.tvInventInfo));
		assertEquals(View.VISIBLE, view.findViewById(R.id.llInventNew).getVisibility());
		assertFalse(view.findViewById(R.id.btReInvent).isEnabled());

		view.findViewById(R.id.btInventNew).performClick();
		idle();
		popup().getContentView().findViewById(R.id.btInventCode).performClick();
		// The new-invite popup encodes the same share link in its QR code.
		assertEquals(SystemSetting.BASE_SHARE_URL + "?u=" + id, qrCode());
	}


	/** A leader at 棒棒糖: three partners with a level; the first has one partner of its own. */
	private String team() throws Exception {
		String id = register("13800000061", PASSWORD, "队长", "");
		collegeStep(id, 2);
		String a = register("13800000062", PASSWORD, "阿一", "13800000061");
		collegeStep(a, 2);
		collegeStep(register("13800000063", PASSWORD, "阿二", "13800000061"), 2);
		collegeStep(register("13800000064", PASSWORD, "阿三", "13800000061"), 2);
		// 小一 is registered with 阿一's mobile, so 阿一 has one partner of their own; 小一 is given no
		// step.
		register("13800000065", PASSWORD, "小一", "13800000062");
		return id;
	}

	/** From the candy team step of a full team: its button opens the team manager. */
	private TeamManagerFragment toTeamManager(ActivityMainNew main) {
		View union = toTeamStep(main).getView();
		assertEquals("成功邀请3位小伙伴", text(union, R.id.tvInventInfo));
		assertEquals(View.VISIBLE, union.findViewById(R.id.vwInventSuc).getVisibility());
		// With three partners at a level, the manager button opens the team manager and saves
		// candystep 4.
		union.findViewById(R.id.btGoTeamManager).performClick();
		TeamManagerFragment manager = waitShown(main, TeamManagerFragment.class);
		assertEquals(4, candystep());
		return manager;
	}

	@Test
	public void teamManagerShowsLevelProgressAndPartners() throws Exception {
		String id = team();
		// The profile update sets only the leader's avatar, to logo_11.png from the server's seed
		// images.
		comapi("{'t':2004,'c':[{'userid':'" + id + "','mobile':'','username':'','avatar':'logo_11.png','passwd':'','imei':'',"
				+ "'accountid':'','ummobile':'','thirdkey':'','sex':'','interest':'','occupation':'','birthday':''}]}");
		ActivityMainNew main = startAs(id);
		View view = toTeamManager(main).getView();
		// the avatar, round
		ImageView logo = (ImageView) view.findViewById(R.id.ivUserLogo);
		Bitmap avatar = BitmapFactory.decodeFile("stubs/backend/seed/image/logo_11.png");
		// The avatar arrives asynchronously. Comparing only the centre pixel with the seed image
		// checks the picture while leaving out the corners a round crop changes.
		waitFor("the avatar", () -> logo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(48, 48) == avatar.getPixel(48, 48));

		assertEquals("队长", text(view, R.id.ivUserName));
		assertEquals("级别：棒棒糖", text(view, R.id.ivUserLevel));
		assertEquals("5", text(view, R.id.ivUserChildCount));
		assertEquals("0", text(view, R.id.ivUserCandys));
		assertEquals("棒棒糖", text(view, R.id.tvStartLevel));
		assertEquals("巧克力糖", text(view, R.id.tvEndLevel));
		assertEquals("3个小伙伴都组建起他的糖小队后，你就可以升级为巧克力糖啦！", text(view, R.id.tvInfo2));
		// 1 of 9: the first partner's team has one more member
		View bar = view.findViewById(R.id.layoutProgress).findViewById(R.id.pbProgress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar's full track is 235 dp less 10 dp, and one of nine reached gives track / 9 by
		// integer division. At a density of 1.0 that is 225 / 9 = 25 pixels.
		int track = SystemInfo.dip2px(main, 235) - SystemInfo.dip2px(main, 10);
		assertEquals(track / 9, bar.getLayoutParams().width);

		LayoutSchoolChild first = (LayoutSchoolChild) view.findViewById(R.id.lcChildA);
		assertEquals("阿一", text(first, R.id.ivUserName));
		assertEquals("尚未邀请成功", text(first, R.id.ivUserLevel));
		assertEquals("阅读新手手册", text(first, R.id.tvStartLevel));
		assertEquals("阿二", text(view.findViewById(R.id.lcChildB), R.id.ivUserName));
		assertEquals("阿三", text(view.findViewById(R.id.lcChildC), R.id.ivUserName));
	}

	@Test
	public void remindAPartnerToPushTheirTeamOnceADay() throws Exception {
		String id = team();
		ActivityMainNew main = startAs(id);
		View view = toTeamManager(main).getView();
		View second = view.findViewById(R.id.lcChildB);
		Button remind = (Button) second.findViewById(R.id.btNotification);
		assertTrue(remind.isEnabled());

		remind.performClick();
		idle();
		// In the team manager, each partner can be reminded once a day.
		assertEquals("每日可提醒1次", dialogText(R.id.quest_title));
		assertEquals("是否要提醒阿二去督促他的队员抓紧完成任务？", dialogText(R.id.quest_tipInfo));
		confirm(R.id.quest_button_ok);
		waitFor("the reminder", () -> "已经成功提醒阿二".equals(ShadowToast.getTextOfLatestToast()));

		// Only the reminded partner's button is disabled; 阿一's still works, so the limit is
		// counted per partner.
		assertFalse(remind.isEnabled());
		assertTrue(view.findViewById(R.id.lcChildA).findViewById(R.id.btNotification).isEnabled());
		// The second partner's user id is read from the logged-in user so the test can query that
		// inbox.
		String b = SystemSetting.CURRENT_USER.getChildB().getUserId();
		JSONArray inbox = messages(b, 10);
		assertEquals(1, inbox.length());
		assertEquals("时间紧迫哦~抓紧提醒你的小伙伴完成任务！加油！", inbox.getJSONObject(0).getString("content"));
		assertEquals("来自队长的提醒消息", inbox.getJSONObject(0).getString("title"));
	}


	/**
	 * The host side of a TabActivity: Robolectric's own TabActivity shadow hands out a TabHost of
	 * its own, outside the content view, which has no tabs to set up. This one leaves the
	 * activity the TabHost its content view holds (@android:id/tabhost), as Android does.
	 */
	@Implements(TabActivity.class)
	public static class TabActivityWithItsTabHost extends ShadowActivityGroup {
	}

	private static Intent tabContent(TabHost tabs, String tag) {
		// Extracting the shadows of the TabHost and of the spec found by tag gives back the intent
		// that tab was set up with.
		ShadowTabHost host = Shadow.extract(tabs);
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(host.getSpecByTag(tag));
		return spec.getContentAsIntent();
	}

	/** The older tab host, from its manifest entry. */
	private static ActivityMain olderHost() {
		// The intent names the class so that the activity is built with its manifest entry.
		return Robolectric.buildActivity(ActivityMain.class,
				new Intent().setClassName(app(), ActivityMain.class.getName())).setup().get();
	}

	@Test
	@Config(shadows = TabActivityWithItsTabHost.class)
	public void olderTabHostOpensCandyListCollegeAndMyspace() throws Exception {
		String id = register("13800000081", PASSWORD, "小明", "");
		startAs(id);
		ActivityMain host = olderHost();
		TabHost tabs = host.getTabHost();
		// The first tab, tagged 糖列, holds the candy list and is current on start.
		assertEquals(ActivityCandyList.class.getName(), tabContent(tabs, "糖列").getComponent().getClassName());
		assertEquals(0, tabs.getCurrentTab());

		host.findViewById(R.id.radio_club).performClick();
		// The club tap switches to tab 1 and colours the college label rgb(0, 194, 184).
		assertEquals(1, tabs.getCurrentTab());
		assertEquals(Color.rgb(0, 194, 184),
				((TextView) host.findViewById(R.id.radio_umbrella_text)).getCurrentTextColor());
		// The college activity is built by the test itself from the intent of the 糖果学院 tab.
		ActivityCandyCollege college = Robolectric.buildActivity(ActivityCandyCollege.class,
				tabContent(tabs, "糖果学院")).setup().get();
		assertEquals(View.VISIBLE, college.findViewById(R.id.rlPreSchool).getVisibility());
		college.findViewById(R.id.btEntrance).performClick();
		// 500 ms of main-looper time pass before the entrance panel is checked, by which point
		// candystep is 1 and rlEntranceSchool has a left margin of 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, candystep());
		View entrance = college.findViewById(R.id.rlEntranceHome);
		assertEquals(View.VISIBLE, entrance.getVisibility());
		assertEquals(0, ((RelativeLayout.LayoutParams) college.findViewById(R.id.rlEntranceSchool)
				.getLayoutParams()).leftMargin);
		assertFalse(entrance.findViewById(R.id.rlPlacementHome).isEnabled());

		host.findViewById(R.id.radio_match).performClick();
		ActivityCandyList list = Robolectric.buildActivity(ActivityCandyList.class, tabContent(tabs, "糖列")).setup().get();
		ListView adverts = (ListView) list.findViewById(R.id.lvCandyList);
		// The list view wraps its adapter in HeaderViewListAdapter, so rows are counted on the
		// wrapped adapter to leave out headers and footers.
		waitFor("the candy list", () -> SystemSetting.mCandyList.size() > 0);
		// the adverts the candy list holds, one a row
		ListAdapter rows = ((HeaderViewListAdapter) adverts.getAdapter()).getWrappedAdapter();
		assertEquals(SystemSetting.mCandyList.size(), rows.getCount());
		assertEquals(SystemSetting.mCandyList.get(0).getAdvert_name(), ((Advert) rows.getItem(0)).getAdvert_name());

		// the account tab shows the account and logs out
		host.findViewById(R.id.radio_my).performClick();
		ActivityMyspace myspace = Robolectric.buildActivity(ActivityMyspace.class, tabContent(tabs, "糖主")).setup().get();
		assertEquals("小明", text(myspace, R.id.myinfo_username));
		assertEquals("13800000081", text(myspace, R.id.myinfo_phone));
		assertEquals("未绑定", text(myspace, R.id.myinfo_alipay_id));
		// Logging out clears loginStatus and hides the logout button; after that, opening the
		// password item shows a login prompt.
		myspace.findViewById(R.id.myinfo_unlogin).performClick();
		assertFalse(SystemSetting.loginStatus);
		assertFalse(myspace.findViewById(R.id.myinfo_unlogin).isShown());
		myspace.findViewById(R.id.myinfo_password_layout).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = TabActivityWithItsTabHost.class)
	public void olderCollegeBuildsAndManagesTheTeam() throws Exception {
		String id = team();
		startAs(id);
		ActivityMain host = olderHost();
		host.findViewById(R.id.radio_club).performClick();
		ActivityCandyCollege college = Robolectric.buildActivity(ActivityCandyCollege.class,
				tabContent(host.getTabHost(), "糖果学院")).setup().get();
		View create = college.findViewById(R.id.rlTeamCreate);
		// The team panel loads asynchronously; with three partners at a level it reports three
		// invited.
		waitFor("the team panel", () -> create.getVisibility() == View.VISIBLE);
		assertEquals("成功邀请3位小伙伴", text(create, R.id.tvInventInfo));

		create.findViewById(R.id.btInvent).performClick();
		idle();
		popup().getContentView().findViewById(R.id.btInventLink).performClick();
		ClipboardManager clipboard = (ClipboardManager) college.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(SystemSetting.BASE_SHARE_URL + "?u=" + id, clipboard.getText().toString());

		// The manager button saves candystep 4 and shows rlTeamManager within the same activity
		// after 500 ms of looper time.
		create.findViewById(R.id.btGoTeamManager).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(4, candystep());
		View manager = college.findViewById(R.id.rlTeamManager);
		assertEquals(View.VISIBLE, manager.getVisibility());
		assertEquals("级别：棒棒糖", text(manager, R.id.ivUserLevel));

		// Reminding the third partner once disables that button and leaves exactly one message in
		// their inbox.
		manager.findViewById(R.id.lcChildC).findViewById(R.id.btNotification).performClick();
		idle();
		assertEquals("是否要提醒阿三去督促他的队员抓紧完成任务？", dialogText(R.id.quest_tipInfo));
		confirm(R.id.quest_button_ok);
		waitFor("the reminder", () -> "已经成功提醒阿三".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(manager.findViewById(R.id.lcChildC).findViewById(R.id.btNotification).isEnabled());
		assertEquals(1, messages(SystemSetting.CURRENT_USER.getChildC().getUserId(), 10).length());
	}
}
