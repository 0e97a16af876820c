/*
 * Checks the me tab, the income breakdowns, Alipay binding, withdrawals and donations against the
 * backend that AppTestBase helpers reach. Income is created on the server with credit() and
 * collegeStep() before any screen opens, so each screen loads it by itself and the tests wait on
 * the text it shows. Navigation follows the app: next() takes the intent a screen started and
 * builds that activity from it, so the extras pass through as the app set them. Dialogs are driven
 * by view id on the latest one shown, lists are read through their adapters, and server state is
 * checked again with withdrawals(), totals() and serverUser().
 */
package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.fragment.FragmentMain;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemSetting;

/**
 * All amounts are candies; the withdrawal screens show yuan at 100 candies per yuan, so 110 shows
 * as 1.1 and 171 as 1.71.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomeJobsTest extends AppTestBase {

	/**
	 * The phone and password of the one user these tests register. The password is also the one
	 * the withdrawal and donation dialogs must accept.
	 */
	private static final String PHONE = "13800001111";
	private static final String PASSWORD = "sweet123";

	/** What the income lists show for earn(): the advert and its candy. */
	private static final List<String> INSTALLS = Arrays.asList("糖果记账|收益：50块糖", "甜蜜音乐|收益：60块糖");
	/**
	 * earn() leaves one share row, advert 12 at 10 candies.
	 */
	private static final List<String> SHARES = Arrays.asList("甜心天气|收益：10块糖");
	/** What they show for the exam (collegeStep 1). */
	private static final List<String> EXAM = Arrays.asList("分班考试|收益：50块糖");

	/** Binds an Alipay account as the withdrawal screen does (t:2004). */
	private static void bind(String userid, String account) throws Exception {
		// The account goes in as given, for example "13800002222(张小糖)" with the name in brackets,
		// which the withdrawal screen then shows in two separate views.
		comapi("{'t':2004,'c':[{'userid':'" + userid + "', 'accountid':'" + account + "'}]}");
	}

	/** The user's withdrawals and donations, newest first (t:3015). */
	private static JSONArray withdrawals(String userid) throws Exception {
		// Page 0 is the first page; the tests read index 0 as the newest record.
		return comapi("{'t':3015,'c':[{'userid':'" + userid + "', 'pages':0}]}").getJSONObject("message")
				.getJSONArray("income_list");
	}

	/** The withdrawal screen, opened from the me tab once the balance has come in. */
	private static ActivityIncomeWithdrawal openWithdrawal(ActivityMainNew main, String balance) {
		// The tab is awaited until it shows the expected balance, so the withdrawal screen opens
		// with that balance already loaded.
		main.findViewById(R.id.radio_my).performClick();
		waitFor("balance", () -> balance.equals(text(main, R.id.my_cancash)));
		main.findViewById(R.id.proptlycash).performClick();
		return next(main, ActivityIncomeWithdrawal.class);
	}

	/** The user registered (t:2014) and logged in on the login screen; the user's id. */
	private static String loggedIn() {
		// credit() sends SystemSetting.USERID, so it has to run after this login.
		String userid = register(PHONE, PASSWORD, "小糖", "");
		logIn(PHONE, PASSWORD);
		return userid;
	}

	/** Opens of the app adverts 11 and 16 (50 and 60 candies) and a share of 12 (10). */
	private static void earn() {
		// The three credits add up to 50 + 60 + 10 = 120, of which 110 counts as download income
		// and 10 as share income.
		credit(2, "11");
		credit(2, "16");
		credit(6, "12");
	}

	/** Credits the user as the app reports an action (t:3011). */
	private static void credit(int type, String adid) {
		// The request always carries income 1; the amounts actually credited come from the server
		// for each advert, as the 50, 60 and 10 above show.
		comapi("{'t':3011,'c':[{'userid':'" + SystemSetting.USERID + "', 'type':" + type
				+ ", 'income':1, 'keyword':'" + adid + "', 'devid':'', 'infrom':2}]}");
	}

	/** Each row of a list as its adapter draws it, the texts of the given views joined by "|". */
	private static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Asking the adapter for each row with no recycled view builds every row fresh, so
			// rows outside the visible area are read too.
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder texts = new StringBuilder();
			for (int id : ids) {
				// The separator goes only between texts, so two ids give "a|b".
				texts.append(texts.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
			}
			rows.add(texts.toString());
		}
		return rows;
	}

	/** The rows of an advert income list: name and income. */
	private static List<String> adverts(ListView list) {
		// Only row 0 is inspected to choose between item_advert_count and item_advert_income,
		// since the lists use one or the other; the list therefore needs at least one row.
		View row = list.getAdapter().getView(0, null, list);
		return rows(list, R.id.item_advert_name, row.findViewById(R.id.item_advert_count) != null
				? R.id.item_advert_count : R.id.item_advert_income);
	}

	/** Waits for the rows of an advert income list and checks them. */
	private static void assertAdverts(List<String> expected, ListView list) {
		// The adapter fills in the background, so the row count is awaited before adverts() reads
		// row 0.
		waitFor("the income list", () -> list.getAdapter().getCount() == expected.size());
		assertEquals(expected, adverts(list));
	}

	/** The right-hand text of an income row. */
	private static String rowIncome(Activity screen, int id) {
		// Income rows are included layouts; each row keeps its value in its item_right_text view.
		return text(screen.findViewById(id), R.id.item_right_text);
	}

	/** The main screen once its candy list has loaded the adverts into the local table. */
	private static ActivityMainNew openMain() {
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		// Waits until advert 16 is in the local table, so screens that look up adverts by id can
		// find the ones earn() credits.
		waitFor("candy list", () -> new AdvertDAO(main).getAdvertById("16") != null);
		return main;
	}

	/** The intent of the screen the given one started last, which must be of the given type. */
	private static Intent opened(Activity from, Class<? extends Activity> type) {
		// Peeking leaves the intent queued while waiting; getNextStartedActivity then takes it off
		// the queue.
		waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertScreen(type, intent);
		return intent;
	}

	/** Opens the screen the given one started last. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Building the activity from the started intent keeps its extras.
		return Robolectric.buildActivity(type, opened(from, type)).setup().get();
	}

	/** Types into a view of the dialog shown last and taps one of its buttons. */
	private static void dialog(int field, String value, int button) {
		dialog(ShadowDialog.getLatestDialog(), field, value, button);
	}

	/** Types into a view of a dialog and taps one of its buttons. */
	private static void dialog(Dialog dialog, int field, String value, int button) {
		// The check fails at once if the dialog was already closed.
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(field)).setText(value);
		dialog.findViewById(button).performClick();
	}

	/** The message of the alert shown last (custom_regiter_alert). */
	private static String alert() {
		return alert(ShadowDialog.getLatestDialog());
	}

	/** The title and message of an alert (custom_regiter_alert). */
	private static String alert(Dialog dialog) {
		// Title and message are joined as "title|message", the form the tests compare against.
		return ((TextView) dialog.findViewById(R.id.alert_title)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.alert_info)).getText();
	}

	@Test
	public void meTabShowsBalancesFromTheServer() throws Exception {
		// Here collegeStep runs before the login, and step 2 decides the level text checked below.
		String userid = register(PHONE, PASSWORD, "小糖", "");
		collegeStep(userid, 2);
		logIn(PHONE, PASSWORD);
		earn();
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		main.findViewById(R.id.radio_my).performClick();
		// 120 = 50 + 60 + 10 from earn(); today's and the total income equal it because all of it
		// was earned today.
		waitFor("balance", () -> "120".equals(text(main, R.id.my_cancash)));
		assertEquals("120糖块", text(main, R.id.today_income));
		assertEquals("120块糖", text(main, R.id.total_income));
		assertEquals("小糖", text(main, R.id.my_username));
		assertEquals("级别：小奶糖", text(main, R.id.my_level));
		// The pending row stays hidden while no withdrawal is pending;
		// withdrawTheWholeBalanceToAlipay shows it appearing afterwards.
		assertEquals(View.GONE, main.findViewById(R.id.llt_withdarw_income).getVisibility());
	}

	@Test
	public void meTabShowsTheAvatarOverABlurredHeaderAndOpensItsRows() throws Exception {
		// Sets an avatar path on the server with t:2004 right after registering, before the login.
		comapi("{'t':2004,'c':[{'userid':'" + register(PHONE, PASSWORD, "小糖", "") + "', 'avatar':'u/logo_11.png'}]}");
		logIn(PHONE, PASSWORD);
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		main.findViewById(R.id.radio_my).performClick();
		// The header view may not exist until the tab is built, hence the null check before its
		// background is tested.
		waitFor("avatar", () -> main.findViewById(R.id.text) != null
				&& main.findViewById(R.id.text).getBackground() instanceof BitmapDrawable);
		// The cached copy in the local image folder, with the .qkt suffix, is the reference bitmap
		// for both avatar views.
		Bitmap avatar = BitmapFactory.decodeFile(SystemSetting.BaseLocalPath + "/image/logo_11.png.qkt");
		assertTrue(((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_head)).getDrawable()).getBitmap().sameAs(avatar));
		assertTrue(((BitmapDrawable) ((ImageView) main.findViewById(R.id.picture)).getDrawable()).getBitmap().sameAs(avatar));
		// Without a collegeStep the level shows the no-level text.
		assertEquals("级别：暂无级别", text(main, R.id.my_level));

		main.findViewById(R.id.my_problem).performClick();
		assertEquals("http://www.sweets.example/android_question.html",
				opened(main, ActivityProblem.class).getStringExtra("url"));
		main.findViewById(R.id.my_feedback).performClick();
		opened(main, ActivityFeedback.class);
		main.findViewById(R.id.my_about).performClick();
		opened(main, ActivityAbout.class);
		// The settings screen opens from the title's right button.
		main.findViewById(R.id.tbMyTitle).findViewById(R.id.btRight).performClick();
		opened(main, ActivitySettingHome.class);
	}

	@Test
	public void todayIncomeListsEachCategoryOfToday() throws Exception {
		String userid = loggedIn();
		earn();
		// collegeStep 1 adds the 50 of the exam row.
		collegeStep(userid, 1);
		ActivityMainNew main = openMain();
		main.findViewById(R.id.radio_my).performClick();
		// 170 = 120 from earn() + 50 from collegeStep 1.
		waitFor("balance", () -> "170".equals(text(main, R.id.my_cancash)));
		main.findViewById(R.id.llt_harvest_today).performClick();
		ActivityTodayIncome today = next(main, ActivityTodayIncome.class);
		assertEquals("170", text(today, R.id.tv_showtoday_icon));
		// +110 = 50 + 60 from the two opens; the share row is +10 and the others row +50.
		assertEquals("+110", rowIncome(today, R.id.download_icon));
		assertEquals("+10", rowIncome(today, R.id.share_icon));
		assertEquals("+50", rowIncome(today, R.id.others_icon));

		ListView downloads = (ListView) today.findViewById(R.id.income_download_list);
		// One tap shows a category's list and a second tap hides it, so each list is checked while
		// it is open.
		today.findViewById(R.id.download_icon).performClick();
		assertAdverts(INSTALLS, downloads);
		today.findViewById(R.id.download_icon).performClick();
		assertEquals(View.GONE, downloads.getVisibility());
		today.findViewById(R.id.share_icon).performClick();
		assertAdverts(SHARES, (ListView) today.findViewById(R.id.income_share_list));
		today.findViewById(R.id.share_icon).performClick();
		today.findViewById(R.id.others_icon).performClick();
		assertAdverts(EXAM, (ListView) today.findViewById(R.id.income_other_list));
	}

	@Test
	public void historyListsDaysAndOpensOneDaysDetail() throws Exception {
		String userid = loggedIn();
		earn();
		// A type 5 credit with keyword "flip" adds 1.
		credit(5, "flip");
		// collegeStep 3 adds the 30 of the handbook row.
		collegeStep(userid, 3);
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		main.findViewById(R.id.radio_my).performClick();
		waitFor("me tab", () -> main.findViewById(R.id.llt_harvest_history) != null);
		main.findViewById(R.id.llt_harvest_history).performClick();
		ActivityHistoryIncome history = next(main, ActivityHistoryIncome.class);
		ListView days = (ListView) history.findViewById(R.id.lv_historyIcome);
		waitFor("days", () -> days.getAdapter().getCount() == 1);
		// One day only: 120 + 1 + 30 = 151.
		assertEquals(Arrays.asList(today() + "|+151"), rows(days, R.id.item_date, R.id.item_income));

		// a day opens once all five category histories have come in
		waitFor("the category histories", () -> field(history, "downloadMap") != null && field(history, "otherMap") != null
				&& field(history, "shareMap") != null && field(history, "flipMap") != null && field(history, "umbrellaMap") != null);
		// Row 0 is today, the only day in the list.
		days.performItemClick(null, 0, 0);
		ActivityHistoryIcomeDetail detail = next(history, ActivityHistoryIcomeDetail.class);
		// The detail screen's title is the day's date.
		assertEquals(today(), text(detail.findViewById(R.id.tbMyTitle), R.id.tvTitle));
		assertEquals("+110", rowIncome(detail, R.id.download_icon));
		assertEquals("+10", rowIncome(detail, R.id.share_icon));
		assertEquals("+1", rowIncome(detail, R.id.filp_icon));
		assertEquals("+30", rowIncome(detail, R.id.others_icon));
		// 110 + 10 + 1 + 30 + 0 = 151, the day's total in the list.
		assertEquals("+0", rowIncome(detail, R.id.candteam_icon));

		detail.findViewById(R.id.download_icon).performClick();
		assertAdverts(INSTALLS, (ListView) detail.findViewById(R.id.income_download_list));
		detail.findViewById(R.id.download_icon).performClick();
		detail.findViewById(R.id.others_icon).performClick();
		// After step 3 the others list holds the handbook row at 30 instead of the exam row.
		assertAdverts(Arrays.asList("新生手册|收益：30块糖"), (ListView) detail.findViewById(R.id.income_other_list));
	}

	@Test
	public void withdrawTheWholeBalanceToAlipay() throws Exception {
		String userid = loggedIn();
		// Two opens, 50 + 60 = 110.
		credit(2, "11");
		credit(2, "16");
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		ActivityIncomeWithdrawal withdraw = openWithdrawal(main, "110");
		// 110 candies show as 1.1 yuan; the fee field shows 1.
		assertEquals("1.1元 ", text(withdraw, R.id.currentIncome));
		assertEquals("1", text(withdraw, R.id.tv_factorage));
		assertEquals("未绑定", text(withdraw, R.id.userAliPay));

		// no account yet: the button asks for one first, then for the password
		withdraw.findViewById(R.id.income_alipay).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myinfo_alipay_name)).setText("张小糖");
		// The name is typed first, then dialog() types the account and confirms; the wait below
		// sees it bound on the screen.
		dialog(R.id.myinfo_alipay_id, "13800002222", R.id.dowithdrawals_button_ok);
		waitFor("bound", () -> "13800002222".equals(text(withdraw, R.id.userAliPay)));
		assertEquals("张小糖", text(withdraw, R.id.userAlias));
		// With the account bound, the flow goes straight on to the password dialog.
		dialog(R.id.myinfo_logn_pass, PASSWORD, R.id.dowithdrawals_button_ok);
		waitFor("success", () -> withdraw.findViewById(R.id.rl_success).getVisibility() == View.VISIBLE);
		JSONObject record = withdrawals(userid).getJSONObject(0);
		// A pay record with status 1 for the whole 110.
		assertEquals("pay|1|110", record.getString("typedesc") + "|" + record.getString("status") + "|" + record.getInt("income"));

		// back on the me tab the balance is gone and the amount shows as pending
		withdraw.findViewById(R.id.notarize).performClick();
		giveBack(withdraw, main);
		// After returning, the me tab shows 110 pending and a balance of 0.
		waitFor("pending", () -> "110".equals(text(main, R.id.withdrawing_income)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.llt_withdarw_income).getVisibility());
		assertEquals("0", text(main, R.id.my_cancash));
	}

	@Test
	public void withdrawalBelowTheMinimumSendsTheUserToEarn() throws Exception {
		loggedIn();
		credit(2, "11");
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		// A single open of advert 11 leaves 50.
		ActivityIncomeWithdrawal withdraw = openWithdrawal(main, "50");
		// Below the minimum, the button's text turns into the earn prompt.
		assertEquals("余额不足,点击赚钱", text(withdraw, R.id.income_alipay));
		withdraw.findViewById(R.id.income_alipay).performClick();
		// The screen closes with a result whose ACTION extra reads as spelled here; giveBack hands
		// it to main.
		assertEquals("ACTION_GOME_HOME", shadowOf(withdraw).getResultIntent().getStringExtra("ACTION"));
		giveBack(withdraw, main);
		// Idling lets main finish switching the tab content to the main fragment.
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabcontent) instanceof FragmentMain);
	}

	@Test
	public void withdrawalChecksShowTheirMessages() throws Exception {
		String userid = loggedIn();
		credit(2, "11");
		credit(2, "16");
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		ActivityIncomeWithdrawal withdraw = openWithdrawal(main, "110");

		// an account that is neither a phone number nor an e-mail address is not bound; the button
		// then offers the binding again, and a cancelled one leaves it as it was
		withdraw.findViewById(R.id.income_alipay).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myinfo_alipay_name)).setText("张小糖");
		// An account of plain letters is refused with the account alert, and nothing gets bound.
		dialog(R.id.myinfo_alipay_id, "sweet", R.id.dowithdrawals_button_ok);
		assertEquals("账户错误|支付宝账号只能是手机号或邮箱", alert());
		// After the refusal the button opens the account dialog again; this one is cancelled.
		withdraw.findViewById(R.id.income_alipay).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dowithdrawals_button_cancel).performClick();
		withdraw.findViewById(R.id.income_alipay).performClick();
		// The account dialog shows again, so a cancelled bind left the screen unbound.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.myinfo_alipay_id) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.dowithdrawals_button_cancel).performClick();

		// once an account is bound, the next try goes through; while it is pending no other can start
		withdraw.findViewById(R.id.rlt_withdrawalNext).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myinfo_alipay_name)).setText("张小糖");
		// This time an e-mail address is accepted and bound.
		dialog(R.id.myinfo_alipay_id, "sweet@example.com", R.id.dowithdrawals_button_ok);
		waitFor("bound", () -> "sweet@example.com".equals(text(withdraw, R.id.userAliPay)));
		// The screen is closed and opened again from main, so it starts with the bound account.
		withdraw.finish();
		main.findViewById(R.id.proptlycash).performClick();
		ActivityIncomeWithdrawal again = next(main, ActivityIncomeWithdrawal.class);
		// the button works once the pending check (t:3015) has come in
		waitFor("the pending check", () -> field(again, "current_do").equals(field(again, "BOUND_TO_AY")));
		// Once the pending check matches the bound state, the button opens the password dialog.
		again.findViewById(R.id.income_alipay).performClick();
		Dialog password = ShadowDialog.getLatestDialog();
		// An empty password only gives a toast and leaves the dialog open.
		dialog(password, R.id.myinfo_logn_pass, "", R.id.dowithdrawals_button_ok);
		assertEquals("不能输入为空", ShadowToast.getTextOfLatestToast());
		// A wrong password leads to a new alert dialog, which the wait detects as a different
		// latest dialog.
		dialog(password, R.id.myinfo_logn_pass, "wrong1", R.id.dowithdrawals_button_ok);
		waitFor("wrong password", () -> ShadowDialog.getLatestDialog() != password);
		assertEquals("密码错误|请重新输入密码", alert());
		// The same password dialog stays usable after the alert and takes the right password.
		dialog(password, R.id.myinfo_logn_pass, PASSWORD, R.id.dowithdrawals_button_ok);
		waitFor("success", () -> again.findViewById(R.id.rl_success).getVisibility() == View.VISIBLE);
		// Three more opens bring a new balance of 110, as the wait below expects.
		credit(2, "12");
		credit(2, "13");
		credit(2, "14");
		again.findViewById(R.id.notarize).performClick();
		giveBack(again, main);
		waitFor("new balance", () -> "110".equals(text(main, R.id.my_cancash)));
		main.findViewById(R.id.proptlycash).performClick();
		ActivityIncomeWithdrawal pending = next(main, ActivityIncomeWithdrawal.class);
		// A pending withdrawal puts this notice on the button.
		waitFor("pending", () -> "上笔提现未完成前无法提现".equals(text(pending, R.id.income_alipay)));
		Dialog last = ShadowDialog.getLatestDialog();
		pending.findViewById(R.id.income_alipay).performClick();
		// The latest dialog is unchanged, so the click opened nothing.
		assertTrue(ShadowDialog.getLatestDialog() == last);
		// Only the first withdrawal exists on the server.
		assertEquals(1, withdrawals(userid).length());
	}

	@Test
	public void changeTheAlipayAccount() throws Exception {
		String userid = register(PHONE, PASSWORD, "小糖", "");
		// Bound on the server before the login, so the screen opens already showing the account
		// and the name.
		bind(userid, "13800002222(张小糖)");
		logIn(PHONE, PASSWORD);
		credit(2, "11");
		credit(2, "16");
		ActivityIncomeWithdrawal withdraw = openWithdrawal(Robolectric.buildActivity(ActivityMainNew.class).setup().get(), "110");
		assertEquals("13800002222", text(withdraw, R.id.userAliPay));
		assertEquals("张小糖", text(withdraw, R.id.userAlias));

		// iv_withdrawalNext opens the change-account dialog.
		withdraw.findViewById(R.id.iv_withdrawalNext).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myinfo_alipay_name)).setText("糖");
		// An address without a dot after the @ is refused with the account alert.
		dialog(R.id.myinfo_alipay_id, "sweet@example", R.id.dowithdrawals_button_ok);
		assertEquals("账户错误|支付宝账号只能是手机号或邮箱", alert());
		withdraw.findViewById(R.id.iv_withdrawalNext).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myinfo_alipay_name)).setText("糖");
		dialog(R.id.myinfo_alipay_id, "sweet@example.com", R.id.dowithdrawals_button_ok);
		// With a valid account, a one-character name is refused with the name alert.
		assertEquals("姓名错误|昵称不能少于2个汉字或者4个字母", alert());
		withdraw.findViewById(R.id.iv_withdrawalNext).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myinfo_alipay_name)).setText("Sweet Li");
		dialog(R.id.myinfo_alipay_id, "sweet@example.com", R.id.dowithdrawals_button_ok);
		// A two-word Latin name is accepted and shown.
		waitFor("changed", () -> "sweet@example.com".equals(text(withdraw, R.id.userAliPay)));
		assertEquals("Sweet Li", text(withdraw, R.id.userAlias));
		// The server stores the pair as "account(name)".
		assertEquals("sweet@example.com(Sweet Li)", serverUser(userid).getString("userPayid"));

		// the screen is then as a fresh open leaves it: the withdraw button goes on to the password
		waitFor("the pending check", () -> field(withdraw, "current_do").equals(field(withdraw, "BOUND_TO_AY")));
		// After the change, the withdraw button goes straight on to the password.
		withdraw.findViewById(R.id.income_alipay).performClick();
		dialog(R.id.myinfo_logn_pass, PASSWORD, R.id.dowithdrawals_button_ok);
		waitFor("success", () -> withdraw.findViewById(R.id.rl_success).getVisibility() == View.VISIBLE);
	}

	@Test
	public void historyOfWithdrawalsAndDonations() throws Exception {
		String userid = register(PHONE, PASSWORD, "小糖", "");
		bind(userid, "13800002222(张小糖)");
		logIn(PHONE, PASSWORD);
		credit(2, "11");
		credit(2, "16");
		credit(2, "12");
		// The template fills in money and token with String.format; every call below uses its own
		// token.
		String withdraw = "{'t':3012,'c':[{'userid':'" + userid + "', 'passwd':'" + Decode.md5(PASSWORD)
				+ "', 'money':%d, 'accountid':'13800002222','acctype':0,'token':'%s'}]}";
		// 100 is withdrawn, then settled with true.
		comapi(String.format(withdraw, 100, "1"));
		server.getBackend().settle(true);
		// A donation of 20, marked by donate:1.
		comapi("{'t':3012,'c':[{'userid':'" + userid + "', 'passwd':'" + Decode.md5(PASSWORD)
				+ "', 'money':20, 'token':'2', 'donate':1, 'username':'小糖', 'userphone':'" + PHONE + "'}]}");
		// 30 is withdrawn and settled with false, and then 30 more is withdrawn.
		comapi(String.format(withdraw, 30, "3"));
		server.getBackend().settle(false);
		comapi(String.format(withdraw, 30, "4"));

		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		main.findViewById(R.id.radio_my).performClick();
		// The me tab shows 30 pending and a balance of 0.
		waitFor("pending", () -> "30".equals(text(main, R.id.withdrawing_income)));
		assertEquals("0", text(main, R.id.my_cancash));
		main.findViewById(R.id.proptlycash).performClick();
		ActivityIncomeWithdrawal withdrawal = next(main, ActivityIncomeWithdrawal.class);
		withdrawal.findViewById(R.id.tv_historyWithdrawal).performClick();
		ActivityIncomeHistoryWithdrawal history = next(withdrawal, ActivityIncomeHistoryWithdrawal.class);
		// 100 withdrawn, 30 pending, 20 donated and 0 left: 150 in all from the three opens.
		waitFor("history", () -> "100".equals(text(history, R.id.withdrawlsIncome)));
		assertEquals("30", text(history, R.id.withdrawing));
		assertEquals("20", text(history, R.id.tv_benefit_income));
		assertEquals("0", text(history, R.id.currentIncome));
		List<String> rows = rows((ListView) history.findViewById(R.id.lv_incomeWithdrawl), R.id.tv_withdraw, R.id.item_income);
		// Only two rows are expected, the donation and the 100 withdrawal, newest first.
		assertEquals(Arrays.asList("捐款 |20 ", "提现 |100 "), rows);
	}

	@Test
	public void donateCandyThenShareTheCharityPage() throws Exception {
		String userid = register(PHONE, PASSWORD, "小糖", "");
		bind(userid, "13800002222(张小糖)");
		logIn(PHONE, PASSWORD);
		credit(2, "11");
		credit(2, "16");
		ActivityIncomeWithdrawal withdraw = openWithdrawal(Robolectric.buildActivity(ActivityMainNew.class).setup().get(), "110");
		// iv_withdraw leads to the charity page.
		withdraw.findViewById(R.id.iv_withdraw).performClick();
		ActivityPublicBenefit benefit = next(withdraw, ActivityPublicBenefit.class);
		// The charity page loads its web page into wv_benefit.
		assertEquals("http://www.sample-app.example/ios_question.html",
				shadowOf((WebView) benefit.findViewById(R.id.wv_benefit)).getLastLoadedUrl());
		benefit.findViewById(R.id.income_public).performClick();
		ActivityBenefitIncome donate = next(benefit, ActivityBenefitIncome.class);
		// The donation screen shows the whole balance of 110 as what is left.
		assertEquals("110", text(donate, R.id.residual_sugar));
		((EditText) donate.findViewById(R.id.donation_sugar)).setText("30");
		// 30 candies = 0.3 yuan.
		assertEquals("= 0.3 元", text(donate, R.id.donation_money));
		donate.findViewById(R.id.income_benefit_income).performClick();
		dialog(R.id.myinfo_logn_pass, PASSWORD, R.id.dowithdrawals_button_ok);
		// A successful donation closes the screen with a login status change result.
		waitFor("donated", () -> donate.isFinishing());
		assertEquals("LOGIN_STATUS_CHANGE", shadowOf(donate).getResultIntent().getStringExtra("ACTION"));
		// 110 - 30 = 80, both on the local user and in the server totals.
		assertEquals(80, SystemSetting.CURRENT_USER.getUserIncomeCurrent());
		JSONObject record = withdrawals(userid).getJSONObject(0);
		// A donate record with status 0 for 30.
		assertEquals("donate|0|30", record.getString("typedesc") + "|" + record.getString("status") + "|" + record.getInt("income"));
		assertEquals("80", totals(userid).getString("current_income"));

		ActivityBenefitSuccess success = next(donate, ActivityBenefitSuccess.class);
		assertEquals("http://www.candyshare.example/ios_question.html",
				shadowOf((WebView) success.findViewById(R.id.wv_benefit)).getLastLoadedUrl());
		success.findViewById(R.id.income_public_share).performClick();
		// The share popup opens, and its first target is picked.
		PopupWindow share = shadowOf(app()).getLatestPopupWindow();
		((GridView) share.getContentView().findViewById(R.id.gvShareList)).performItemClick(null, 0, 0);
		waitFor("shared", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// The dark overlay is hidden again after the share.
		assertEquals(View.GONE, success.findViewById(R.id.vwBlackScreen).getVisibility());

		// the screens behind close as the donation returns through them
		giveBack(donate, benefit);
		// Returning the donation's result through the charity page closes it too.
		assertTrue(benefit.isFinishing());
	}

	@Test
	public void donationChecksShowTheirMessages() throws Exception {
		String userid = loggedIn();
		credit(2, "11");
		credit(2, "16");
		ActivityIncomeWithdrawal withdraw = openWithdrawal(Robolectric.buildActivity(ActivityMainNew.class).setup().get(), "110");
		withdraw.findViewById(R.id.iv_withdraw).performClick();
		ActivityPublicBenefit benefit = next(withdraw, ActivityPublicBenefit.class);
		benefit.findViewById(R.id.income_public).performClick();
		ActivityBenefitIncome donate = next(benefit, ActivityBenefitIncome.class);
		EditText candies = (EditText) donate.findViewById(R.id.donation_sugar);
		View submit = donate.findViewById(R.id.income_benefit_income);

		// without an Alipay account the donation asks for one first, then goes on to the password
		candies.setText("30");
		// With no bound account, submitting first opens the account dialog.
		submit.performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myinfo_alipay_name)).setText("张小糖");
		dialog(R.id.myinfo_alipay_id, "13800002222", R.id.dowithdrawals_button_ok);
		// Both have to hold: the account stored on the current user and the password dialog shown
		// next.
		waitFor("bound", () -> SystemSetting.CURRENT_USER.getUserAliPay().equals("13800002222")
				&& ShadowDialog.getLatestDialog().findViewById(R.id.myinfo_logn_pass) != null);

		candies.setText("");
		// An empty amount gives a toast.
		submit.performClick();
		assertEquals("请输入糖块数不能为空", ShadowToast.getTextOfLatestToast());
		candies.setText("0");
		// Zero is refused as an invalid number.
		submit.performClick();
		assertEquals("请输入有效数字的糖块数", ShadowToast.getTextOfLatestToast());
		candies.setText("120");
		// The over-balance toast comes from setText alone, before any click, so the amount is
		// checked as it is typed.
		assertEquals("您输入的糖块数大于剩余糖块", ShadowToast.getTextOfLatestToast());
		// Submitting 120 still goes on to the password dialog.
		submit.performClick();
		Dialog password = ShadowDialog.getLatestDialog();
		dialog(password, R.id.myinfo_logn_pass, "", R.id.dowithdrawals_button_ok);
		// An empty password gives a toast and the dialog stays open.
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		dialog(password, R.id.myinfo_logn_pass, PASSWORD, R.id.dowithdrawals_button_ok);
		// The server refuses 120 against a balance of 110, and a new alert appears.
		waitFor("refused", () -> ShadowDialog.getLatestDialog() != password);
		assertEquals("捐献失败|余额不足", alert());
		candies.setText("30");
		submit.performClick();
		// With 30 and a wrong password, the wait below skips the earlier balance alert.
		dialog(R.id.myinfo_logn_pass, "wrong1", R.id.dowithdrawals_button_ok);
		waitFor("refused", () -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_info) != null
				&& !alert().endsWith("余额不足"));
		assertEquals("捐献失败|密码错误", alert());
		// No record was created and the screen is still open.
		assertEquals(0, withdrawals(userid).length());
		assertTrue(!donate.isFinishing());
	}

	/** The older dashboard, opened from its manifest entry, once today's downloads have come in. */
	private static ActivityIncome openDashboard(String downloads) {
		// Built from an explicit intent to its manifest entry.
		ActivityIncome income = Robolectric.buildActivity(ActivityIncome.class,
				new Intent(app(), ActivityIncome.class)).setup().get();
		// The download row's text is awaited until it equals the given amount.
		waitFor("dashboard", () -> rowIncome(income, R.id.income_download).equals(downloads));
		return income;
	}

	@Test
	public void olderDashboardShowsTodaysIncomeAndOpensEachCategory() throws Exception {
		String userid = loggedIn();
		earn();
		credit(5, "flip");
		// A type 1 credit for 13 counts as an install, synced into installstring as "13,".
		credit(1, "13");
		collegeStep(userid, 1);
		ActivityMainNew main = openMain();
		waitFor("installs", () -> new ConfigDAO(main).getValue("installstring").equals("13,"));
		ActivityIncome income = openDashboard("110");
		// That install's 40 shows in its own field, outside the 171 total.
		assertEquals("40", text(income, R.id.item_imme_income));
		// 171 = 110 + 10 + 1 + 0 + 50.
		assertEquals("171", text(income, R.id.income_main));
		assertEquals("10", rowIncome(income, R.id.income_share));
		assertEquals("1", rowIncome(income, R.id.income_flip));
		assertEquals("0", rowIncome(income, R.id.income_umbrella));
		assertEquals("50", rowIncome(income, R.id.income_other));

		income.findViewById(R.id.income_download).performClick();
		ActivityDownloadHome downloads = next(income, ActivityDownloadHome.class);
		ListView days = (ListView) downloads.findViewById(R.id.income_download_list);
		waitFor("downloads", () -> "110".equals(text(downloads, R.id.income_download_sum)));
		// One day of downloads at 110.
		assertEquals(Arrays.asList(today() + "|110"), rows(days, R.id.item_date, R.id.item_income));
		days.performItemClick(null, 0, 0);
		ActivityDownloadDetail downloadDay = next(downloads, ActivityDownloadDetail.class);
		assertAdverts(INSTALLS, (ListView) downloadDay.findViewById(R.id.income_download_list));

		income.findViewById(R.id.income_share).performClick();
		ActivityShareHome shares = next(income, ActivityShareHome.class);
		waitFor("shares", () -> "10".equals(text(shares, R.id.income_share_sum)));
		((ListView) shares.findViewById(R.id.income_share_list)).performItemClick(null, 0, 0);
		ActivityShareDetail shareDay = next(shares, ActivityShareDetail.class);
		assertAdverts(SHARES, (ListView) shareDay.findViewById(R.id.income_share_list));

		income.findViewById(R.id.income_flip).performClick();
		ActivityFlipHome flips = next(income, ActivityFlipHome.class);
		waitFor("flips", () -> "1".equals(text(flips, R.id.income_flip_sum)));
		assertEquals(Arrays.asList(today() + "|1"), rows((ListView) flips.findViewById(R.id.income_flip_list), R.id.item_date, R.id.item_income));

		income.findViewById(R.id.income_umbrella).performClick();
		ActivityUmbrellaIncomeHome team = next(income, ActivityUmbrellaIncomeHome.class);
		waitFor("team", () -> "0".equals(text(team, R.id.income_umbrella_sum)));
		// No team income, so the list is empty.
		assertEquals(0, ((ListView) team.findViewById(R.id.income_umbrella_list)).getAdapter().getCount());

		income.findViewById(R.id.income_other).performClick();
		ActivityOtherHome others = next(income, ActivityOtherHome.class);
		waitFor("others", () -> "50".equals(text(others, R.id.income_other_sum)));
		((ListView) others.findViewById(R.id.income_other_list)).performItemClick(null, 0, 0);
		ActivityOtherDetail otherDay = next(others, ActivityOtherDetail.class);
		assertAdverts(EXAM, (ListView) otherDay.findViewById(R.id.income_other_list));

		income.findViewById(R.id.income_withdrawabls_text).performClick();
		ActivityIncomeWithdrawal withdraw = next(income, ActivityIncomeWithdrawal.class);
		// 171 shows as 1.71 yuan.
		assertEquals("1.71元 ", text(withdraw, R.id.currentIncome));
		income.findViewById(R.id.income_imme).performClick();
		// This screen is only checked to be opened.
		opened(income, ActivityImmeHome.class);
	}

	@Test
	public void olderAlipayWithdrawalScreens() throws Exception {
		String userid = loggedIn();
		credit(2, "11");
		credit(2, "16");
		// The dashboard is opened and awaited before the older withdrawal screen is built.
		openDashboard("110");
		ActivityIncomeDoWithdrawals withdraw = Robolectric.buildActivity(ActivityIncomeDoWithdrawals.class,
				new Intent(app(), ActivityIncomeDoWithdrawals.class)).setup().get();
		// Here 110 shows as 1.1 with no trailing space, unlike on the newer screen.
		assertEquals("1.1元", text(withdraw, R.id.withdrawals_userincome));
		assertEquals("请输入支付宝账号", text(withdraw, R.id.withdrawals_alipay));
		withdraw.findViewById(R.id.withdrawals_button_ok).performClick();
		// With no bound account, the right password only gives the bind-first toast.
		dialog(R.id.dowithdrawals_password, PASSWORD, R.id.dowithdrawals_button_ok);
		assertEquals("请进入用户界面绑定支付宝", ShadowToast.getTextOfLatestToast());
		// The password dialog is left open, so it is dismissed by hand.
		ShadowDialog.getLatestDialog().dismiss();

		withdraw.findViewById(R.id.withdrawals_alipay).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.myinfo_alipay_name)).setText("张小糖");
		// A seven-digit number is refused with an alert.
		dialog(R.id.myinfo_alipay_id, "1380000", R.id.dowithdrawals_button_ok);
		assertEquals("账号错误|支付宝账号不合法", alert());
		// The alert sits on top, so the account dialog is the second-to-last one shown, and it is
		// reused with a valid number.
		Dialog account = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		dialog(account, R.id.myinfo_alipay_id, "13800002222", R.id.dowithdrawals_button_ok);
		waitFor("bound", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The bound account shows as "account(name)".
		assertEquals("13800002222(张小糖)", text(withdraw, R.id.withdrawals_alipay));

		withdraw.findViewById(R.id.withdrawals_button_ok).performClick();
		dialog(R.id.dowithdrawals_password, "", R.id.dowithdrawals_button_ok);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		dialog(R.id.dowithdrawals_password, PASSWORD, R.id.dowithdrawals_button_ok);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog states the fee of 1.
		assertEquals("单笔提取支付宝将收取1元手续费，是否确认提取?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("submitted", () -> withdraw.isFinishing());
		assertEquals("收获提取申请已提交成功，请注意查看个人消息", ShadowToast.getTextOfLatestToast());
		// The submitted screen closes with an income change result.
		assertEquals("ACTION_INCOME_CHANGE", shadowOf(withdraw).getResultIntent().getStringExtra("ACTION"));
		JSONObject record = withdrawals(userid).getJSONObject(0);
		// As on the newer screen: pay, status 1, the whole 110.
		assertEquals("pay|1|110", record.getString("typedesc") + "|" + record.getString("status") + "|" + record.getInt("income"));

		// the balance is gone now: another try meets the "not enough" notice
		ActivityIncomeDoWithdrawals again = Robolectric.buildActivity(ActivityIncomeDoWithdrawals.class,
				new Intent(app(), ActivityIncomeDoWithdrawals.class)).setup().get();
		again.findViewById(R.id.withdrawals_button_ok).performClick();
		// With nothing left, the click shows a dialog that has button_ok but no alert_info, so a
		// different layout from the alerts above.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.button_ok) != null);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.alert_info) == null);

		ActivityWithdrawApplyForSuccess applied = Robolectric.buildActivity(ActivityWithdrawApplyForSuccess.class,
				new Intent(app(), ActivityWithdrawApplyForSuccess.class)).setup().get();
		// Confirming closes the success screen with the same income change result.
		applied.findViewById(R.id.notarize).performClick();
		assertTrue(applied.isFinishing());
		assertEquals("ACTION_INCOME_CHANGE", shadowOf(applied).getResultIntent().getStringExtra("ACTION"));
	}
}
