/*
 * Robolectric tests for the message centre, the background message poll, the message detail and
 * delete screens, and the about, feedback and FAQ pages. The helpers at the end seed server state
 * through comapi requests and settle withdrawals through the test backend. They open each screen
 * from the profile tab of a freshly built ActivityMainNew. The poll is run by invoking the service
 * thread's private method by reflection, so no timer has to run. Rows are read either as laid out
 * by the ListView or freshly built by its adapter.
 */
package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorranix.pojo.SerializableMap;
import com.dorranix.service.AdUpdateService;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemSetting;

/** Messages, about us, feedback and the FAQ. */
@RunWith(RobolectricTestRunner.class)
public class MessageAboutJobsTest extends AppTestBase {

	/**
	 * Used for registration and login, and also sent as its MD5 hash when a withdrawal is
	 * requested.
	 */
	private static final String PASSWORD = "abc123";


	@Test
	public void messageCentreListsNoticeAndReminderAndMarksReadOnTap() throws Exception {
		String me = register("13800000001", PASSWORD, "u0001", "");
		String friend = register("13800000002", PASSWORD, "u0002", "");
		// A money value of 50 is shown as 0.5元, so the screens divide the amount by 100.
		withdrawAndSettle(me, 50, true);
		remind(friend, me, "来自小糖的提醒消息", "今天的任务还没做完哦");
		logIn("13800000001", PASSWORD);

		ActivityMessageHome home = openMessageCentreFromProfile();
		ListView list = (ListView) home.findViewById(R.id.message_list);
		// Two rows are expected, the withdrawal notice and the reminder.
		waitFor("the message list", () -> list.getChildCount() == 2);

		// Newest first: the reminder, then the withdrawal notice reworded by the screen
		assertEquals("来自小糖的提醒消息", rowText(list, 0, R.id.message_title));
		assertEquals("今天的任务还没做完哦", rowText(list, 0, R.id.message_content));
		// The list row shows only characters 5 to 15 of the server's crttime, while the detail
		// screen shows it whole.
		assertEquals(messages(me, 10).getJSONObject(0).getString("crttime").substring(5, 16),
				rowText(list, 0, R.id.message_date));
		assertEquals("提现通知", rowText(list, 1, R.id.message_title));
		assertEquals("您在 " + today() + " 提现0.5元成功！", rowText(list, 1, R.id.message_content));
		// A visible ivMessageRead marks the row as unread.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ivMessageRead).getVisibility());

		// Tapping the unread reminder marks it read on the server and expands it
		list.performItemClick(row(list, 0), 0, 0);
		waitFor("the reminder read", () -> row(list, 0).findViewById(R.id.ivMessageRead).getVisibility() == View.INVISIBLE);
		// An expanded row shows all its lines, and a folded row shows one.
		assertEquals(Integer.MAX_VALUE, ((TextView) row(list, 0).findViewById(R.id.message_content)).getMaxLines());
		// The flag stays set because the withdrawal notice is still unread. The unread query then
		// returns only that notice, which comes from sender 10000, while a reminder carries the
		// friend's id.
		assertTrue(SystemSetting.hasNewMessage);
		JSONArray unread = messages(me, 0);
		assertEquals(1, unread.length());
		assertEquals("10000", unread.getJSONObject(0).getString("msgfrom"));

		// Tapping a read row folds it back to one line, without asking the server
		list.performItemClick(row(list, 0), 0, 0);
		// The second tap only folds the row; the unread count on the server is not checked again
		// here.
		waitFor("the reminder folded", () -> ((TextView) row(list, 0).findViewById(R.id.message_content)).getMaxLines() == 1);
	}

	@Test
	public void swipedRowDeletesThatMessageAndTrashDeletesAll() throws Exception {
		String me = register("13800000001", PASSWORD, "u0001", "");
		String friend = register("13800000002", PASSWORD, "u0002", "");
		// With paid false, the settlement fails and the notice text switches to 失败.
		withdrawAndSettle(me, 50, false);
		remind(friend, me, "来自小糖的提醒消息", "今天的任务还没做完哦");
		logIn("13800000001", PASSWORD);

		ActivityMessageHome home = openMessageCentreFromProfile();
		ListView list = (ListView) home.findViewById(R.id.message_list);
		waitFor("the message list and the unread flag", () -> list.getChildCount() == 2 && SystemSetting.hasNewMessage);
		assertEquals("您在 " + today() + " 提现0.5元失败！", rowText(list, 1, R.id.message_content));

		// A horizontal swipe of more than 30 px over the notice shows its delete button
		View notice = row(list, 1);
		// The vertical middle of the notice row in list coordinates, because getTop is relative to
		// the ListView.
		float y = notice.getTop() + notice.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 200, y);
		// Moves from x 200 to x 100, a 100 px swipe to the left, which is above the 30 px
		// threshold.
		touch(list, MotionEvent.ACTION_UP, 100, y);
		idle();
		View delete = row(list, 1).findViewById(R.id.tvDeleteMsg);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Only the swiped row shows its delete button.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.tvDeleteMsg).getVisibility());

		delete.performClick();
		waitFor("the notice deleted", () -> list.getChildCount() == 1);
		JSONArray left = messages(me, 10);
		assertEquals(1, left.length());
		// The remaining message is the friend's reminder, so the swipe deleted only the notice.
		assertEquals(friend, left.getJSONObject(0).getString("msgfrom"));

		// The trash button asks first; "clear all" deletes every shown message
		home.findViewById(R.id.tbMyTitle).findViewById(R.id.btRight).performClick();
		// popupWindow is read directly, and bt_delete inside it is the clear-all choice.
		assertTrue(home.popupWindow.isShowing());
		home.popupWindow.getContentView().findViewById(R.id.bt_delete).performClick();
		waitFor("the empty view", () -> home.findViewById(R.id.message_nomessage).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		// Clearing everything also clears the shared unread flag and empties the inbox on the
		// server.
		assertFalse(SystemSetting.hasNewMessage);
		assertEquals(0, messages(me, 10).length());
	}

	@Test
	public void emptyInboxShowsNoMessageView() throws Exception {
		register("13800000001", PASSWORD, "u0001", "");
		logIn("13800000001", PASSWORD);

		ActivityMessageHome home = openMessageCentreFromProfile();
		waitFor("the empty view", () -> home.findViewById(R.id.message_nomessage).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.message_list).getVisibility());

		// With nothing listed the trash button opens no popup
		home.findViewById(R.id.tbMyTitle).findViewById(R.id.btRight).performClick();
		// With an empty list the popup is never created, so the field stays null.
		assertNull(home.popupWindow);
	}


	@Test
	public void messagePollNotifiesAndTheNotificationOpensMessageCentre() throws Exception {
		String me = register("13800000001", PASSWORD, "u0001", "");
		withdrawAndSettle(me, 50, true);
		logIn("13800000001", PASSWORD);

		// Runs one pass of the service's message loop at once instead of after its wait.
		pollOnce(runUpdateService(null).get());

		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		// The first notification is posted under id 1000.
		Notification notification = shadowOf(manager).getNotification(1000);
		String day = today();
		assertEquals("恭喜您！", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The date is built from characters 5 to 6 and 8 to 9 of today(), joined with 月 and 日.
		assertEquals("您在" + day.substring(5, 7) + "月" + day.substring(8, 10) + "日申请的 0.5元提现成功。",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.icon_log_noti, notification.icon);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Auto-cancel is set, and sound is the only default used.
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);

		// Fires the notification's intent, then opens the activity the application was asked to
		// start.
		notification.contentIntent.send();
		ActivityMessageHome home = open(shadowOf(app()).getNextStartedActivity(), ActivityMessageHome.class);
		ListView list = (ListView) home.findViewById(R.id.message_list);
		waitFor("the message list", () -> list.getChildCount() == 1);
		assertEquals("您在 " + day + " 提现0.5元成功！", rowText(list, 0, R.id.message_content));
	}

	@Test
	public void eachPollNotifiesTheNewestUnnotifiedMessageUnderANewId() throws Exception {
		String me = register("13800000001", PASSWORD, "u0001", "");
		String friend = register("13800000002", PASSWORD, "u0002", "");
		logIn("13800000001", PASSWORD);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

		// The same service instance is used for every poll, so what it has already notified and
		// its next id carry over between calls.
		AdUpdateService service = runUpdateService(null).get();
		pollOnce(service);
		assertEquals(0, shadowOf(manager).size());

		// A reminder from a user keeps its own title and text; a second poll has nothing new
		remind(friend, me, "来自小糖的提醒消息", "今天的任务还没做完哦");
		pollOnce(service);
		// The second poll finds nothing new, so the count stays at one.
		pollOnce(service);
		assertEquals(1, shadowOf(manager).size());
		Notification reminder = shadowOf(manager).getNotification(1000);
		assertEquals("来自小糖的提醒消息", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("今天的任务还没做完哦", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Two waiting messages are notified one per poll, the newest first, each under the next id
		withdrawAndSettle(me, 50, false);
		remind(friend, me, "来自小糖的提醒消息", "明天也要来哦");
		pollOnce(service);
		pollOnce(service);
		// The two new messages add ids 1001 and 1002. The newer reminder comes first, then the
		// failed withdrawal, for three in all.
		assertEquals(3, shadowOf(manager).size());
		assertEquals("明天也要来哦", shadowOf(manager).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Notification failed = shadowOf(manager).getNotification(1002);
		assertEquals("提现失败！", failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// A failed withdrawal gets the service's own title and text rather than the server's.
		assertTrue(failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("提现失败，糖块已返回"));
	}


	@Test
	public void messageDetailShowsTheMessageTheCentreHolds() throws Exception {
		String me = register("13800000001", PASSWORD, "u0001", "");
		String friend = register("13800000002", PASSWORD, "u0002", "");
		remind(friend, me, "来自小糖的提醒消息", "今天的任务还没做完哦");
		logIn("13800000001", PASSWORD);
		ActivityMessageHome home = openMessageCentreFromProfile();
		// contents holds the rows the centre loaded, as SerializableMap entries.
		waitFor("the message list", () -> home.contents.size() == 1);
		SerializableMap message = home.contents.get(0);

		Intent intent = new Intent(app(), ActivityMessageDetail.class);
		// The detail screen reads the whole message from the message extra rather than loading it
		// from the server.
		intent.putExtra("message", message);
		ActivityMessageDetail detail = Robolectric.buildActivity(ActivityMessageDetail.class, intent).setup().get();
		assertEquals("消息详情", text(detail, R.id.title_text));
		assertEquals("来自小糖的提醒消息", text(detail, R.id.message_detail_tile));
		assertEquals(messages(me, 10).getJSONObject(0).getString("crttime"), text(detail, R.id.message_detail_date));
		assertEquals("今天的任务还没做完哦", text(detail, R.id.message_detail_content));

		detail.findViewById(R.id.leftbutton).performClick();
		assertTrue(detail.isFinishing());

		ActivityMessageDelete delete = Robolectric.buildActivity(ActivityMessageDelete.class,
				new Intent(app(), ActivityMessageDelete.class)).setup().get();
		assertEquals("清空全部消息", text(delete, R.id.bt_delete));
		assertEquals("取消", text(delete, R.id.bt_cancel));
	}


	@Test
	public void aboutShowsVersionThanksAndOpensFeedback() throws Exception {
		ActivityAbout about = openFromProfile(R.id.my_about, ActivityAbout.class);
		String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		// The version row ends with a full-width colon and the installed versionName.
		assertTrue(text(about, R.id.about_version).endsWith("：" + version));
		assertEquals("关于我们", text(about, R.id.tvTitle));

		about.findViewById(R.id.about_dz).performClick();
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertTrue(thanks.isShowing());
		assertTrue(((TextView) thanks.findViewById(R.id.quest_tipInfo)).getText().toString()
				.endsWith("的肯定，我们会更努力的"));
		// The thanks dialog closes by itself within two seconds of looper time.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(thanks.isShowing());

		about.findViewById(R.id.about_tc).performClick();
		assertEquals(ActivityFeedback.class.getName(),
				shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}


	@Test
	public void feedbackIsSentAndShownWithTheHintReply() throws Exception {
		ActivityFeedback feedback = openFromProfile(R.id.my_feedback, ActivityFeedback.class);
		ListView list = (ListView) feedback.findViewById(R.id.fb_reply_list);
		EditText input = (EditText) feedback.findViewById(R.id.fb_send_content);

		input.setText("希望能加个夜间模式");
		feedback.findViewById(R.id.fb_send_btn).performClick();
		// The input is emptied after a send.
		assertEquals("", input.getText().toString());
		// The conversation lives as long as the process: a first reply comes before the hint, a later one last
		int count = list.getAdapter().getCount();
		// After a first send the list is the new message then the hint (count 2), so the message
		// is at position 0. After later sends, for example count 3, it is last at position 2, and
		// the hint stays at position 1 either way.
		View mine = bound(list, count == 2 ? 0 : count - 1);
		assertEquals("希望能加个夜间模式", ((TextView) mine.findViewById(R.id.fb_userlogo_item)).getText().toString());
		assertEquals(View.GONE, mine.findViewById(R.id.fb_admin_item).getVisibility());
		View hint = bound(list, 1);
		assertTrue(((TextView) hint.findViewById(R.id.fb_admin_item)).getText().toString().contains("官方QQ群"));
		assertEquals(View.GONE, hint.findViewById(R.id.fb_userlogo_item).getVisibility());
	}

	@Test
	public void emptyFeedbackIsNotSentAndRefreshStopsTheSpinner() throws Exception {
		ActivityFeedback feedback = openFromProfile(R.id.my_feedback, ActivityFeedback.class);
		ListView list = (ListView) feedback.findViewById(R.id.fb_reply_list);
		// The item count before an empty send, which must stay unchanged.
		int count = list.getAdapter().getCount();

		feedback.findViewById(R.id.fb_send_btn).performClick();
		assertEquals(count, list.getAdapter().getCount());

		SwipeRefreshLayout refresh = (SwipeRefreshLayout) feedback.findViewById(R.id.fb_reply_refresh);
		refresh.setRefreshing(true);
		// mListener is a private field of SwipeRefreshLayout. It is read by reflection so
		// onRefresh can be called as a pull gesture would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
		// The refresh handler turns the spinner off without adding rows.
		assertFalse(refresh.isRefreshing());
		assertEquals(count, list.getAdapter().getCount());
	}


	@Test
	public void faqPageLoadsTheQuestionsUrl() throws Exception {
		ActivityProblem problem = openFromProfile(R.id.my_problem, ActivityProblem.class);
		assertEquals("常见问题", text(problem, R.id.tvTitle));
		WebView web = (WebView) problem.findViewById(R.id.wv_problem);
		// The WebView loads exactly the url that the profile row passed as the url extra.
		assertEquals(problem.getIntent().getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/android_question.html"));
	}

	// ------------------------------------------------------------------------------- helpers

	/**
	 * Credits the user (an install open of advert 16), binds an Alipay account, withdraws money and
	 * has the operator settle it.
	 */
	private void withdrawAndSettle(String userid, int money, boolean paid) throws Exception {
		// The credit request must succeed with status 0 before any withdrawal is asked for.
		assertEquals(0, comapi("{'t':3011,'c':[{'userid':'" + userid
				+ "','type':2,'income':60,'keyword':'16','devid':'','infrom':2}]}").getInt("status"));
		// Sets only accountid on the user; every other profile field is sent blank.
		assertEquals(0, comapi("{'t':2004,'c':[{'userid':'" + userid + "', 'mobile':'', 'username':'', 'avatar':''"
				+ ",'passwd':'', 'imei':'', 'accountid':'pay@example.com', 'ummobile':'', 'thirdkey':'', 'sex':''"
				+ ", 'interest':'', 'occupation':'', 'birthday':''}]}").getInt("status"));
		// The password goes as its MD5 hash. The token comes from System.nanoTime, so each
		// withdrawal request carries a different one.
		assertEquals(0, comapi("{'t':3012,'c':[{'userid':'" + userid + "', 'passwd':'" + Decode.md5(PASSWORD)
				+ "', 'money':" + money + ", 'accountid':'pay@example.com','acctype':0,'token':'"
				+ System.nanoTime() + "'}]}").getInt("status"));
		// Settles the pending withdrawal: paid true makes it succeed and false makes it fail,
		// which the screens show as 成功 or 失败.
		server.getBackend().settle(paid);
	}

	/**
	 * Title and text are put inside single-quoted JSON values, so they must contain no single
	 * quote.
	 */
	private void remind(String from, String to, String title, String text) throws Exception {
		assertEquals(0, comapi("{'t':2015,'c':[{'fromuserid':'" + from + "','touserid':'" + to + "','title':'" + title
				+ "','message':'" + text + "'}]}").getInt("status"));
	}

	/**
	 * Builds a fresh main screen and switches to the profile tab. idle lets the fragment
	 * transaction finish before callers look up its views.
	 */
	private ActivityMainNew openProfile() {
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		main.findViewById(R.id.radio_my).performClick();
		idle();
		return main;
	}

	/** The profile tab's title-bar message button. */
	private ActivityMessageHome openMessageCentreFromProfile() {
		ActivityMainNew main = openProfile();
		// The lookup is scoped to tabcontent, so it finds the title bar of the fragment now shown
		// there.
		View title = main.findViewById(R.id.tabcontent).findViewById(R.id.tbMyTitle);
		title.findViewById(R.id.btLeft).performClick();
		// Returns the message centre that the main screen asked to start.
		return openNext(main, ActivityMessageHome.class);
	}

	/** A row of the profile tab (常见问题, 意见反馈, 关于我们) and the screen it opens. */
	private <T extends Activity> T openFromProfile(int row, Class<T> screen) {
		ActivityMainNew main = openProfile();
		main.findViewById(R.id.tabcontent).findViewById(row).performClick();
		idle();
		return openNext(main, screen);
	}

	/** One pass of the service's message loop, after its 30-minute wait. */
	private static void pollOnce(AdUpdateService service) throws Exception {
		// Msgthread is a field of the service, and getServerMessage is private on its class, so
		// both are reached by reflection.
		Object thread = field(service, "Msgthread");
		Method poll = thread.getClass().getDeclaredMethod("getServerMessage");
		poll.setAccessible(true);
		poll.invoke(thread);
	}

	/** The row the list shows for that position. */
	private static View row(ListView list, int position) {
		// ListView children cover only the laid-out rows, so the child index is the position minus
		// the first visible position. For example, position 1 with first visible 0 is child 1. An
		// off-screen position gives null and fails the assertion.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull(row);
		return row;
	}

	/** The row the adapter makes for that position (the list may have scrolled it out of sight). */
	private static View bound(ListView list, int position) {
		// A null convertView makes the adapter build a new row, so positions scrolled out of sight
		// can still be checked.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return text(row(list, position), id);
	}
}
