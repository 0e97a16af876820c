/*
 * Checks that the app's local stores hold their data, and that a restart loads the login and app
 * config back into the SystemSetting statics. The stores are the ConfigDAO key-value store, the
 * user and team records, the sign-up and download tables, the per-day advert counters and the
 * saved download progress. Reads often go through a new DAO over the same context, so the data
 * must come from storage and not from the object that wrote it. The last test covers the Decode
 * helpers.
 */
package com.dorranix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorranix.ActivitySplashScreen;
import com.dorranix.AppTestBase;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.ThreadDAOImpl;
import com.dorranix.dao.UserDAO;
import com.dorranix.pojo.ThreadInfo;
import com.dorranix.pojo.UserInfo;

/** The state the app keeps on the device, and what the loader brings back at the next start. */
@RunWith(RobolectricTestRunner.class)
public class StateAndStorageTest extends AppTestBase {

	private final Context mApp = RuntimeEnvironment.getApplication();

	@Test
	public void loaderBringsBackTheLoginAndTheAppConfigAfterARestart() throws Exception {
		String id = register("13800138000", "abc123", "lin", "");
		// what ActivityRegister saves on t:2014's answer, and ActivityGuideView on its last page
		SystemSetting.CURRENT_USER.setUserId(id);
		SystemSetting.CURRENT_USER.setUserPhone("13800138000");
		SystemSetting.CURRENT_USER.setUserName("lin");
		new UserDAO(mApp).saveUser(SystemSetting.CURRENT_USER);
		new ConfigDAO(mApp).saveValue("loginstatus", "true");
		new ConfigDAO(mApp).saveValue("user_id", id);
		mApp.getSharedPreferences("qktconfig", Context.MODE_PRIVATE).edit().putBoolean("firstuse", false).commit();

		// the next start: the splash refreshes the profile and the appconfig (t:2001)
		freshProcess();
		Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		SharedPreferences prefs = mApp.getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE);
		// The splash writes the appconfig to the qiketangconfig preferences, a file apart from
		// qktconfig. The test waits for its flip_income key before it restarts again.
		waitFor("the appconfig of t:2001", () -> prefs.contains("flip_income"));

		freshProcess();
		assertEquals(id, SystemSetting.USERID);
		assertTrue(SystemSetting.loginStatus);
		assertEquals(id, SystemSetting.CURRENT_USER.getUserId());
		assertEquals("lin", SystemSetting.CURRENT_USER.getUserName());
		assertEquals("13800138000", SystemSetting.CURRENT_USER.getUserPhone());
		// seed/appconfig.json: lockIncome 1, lockTime 30, lockTimes 5, examIncome 50, ruleIncome 30
		assertEquals(Arrays.asList(1, 30, 5, 50, 30), Arrays.asList(SystemSetting.flip_income, SystemSetting.unlock_income_time,
				SystemSetting.unlock_income_count, SystemSetting.exam_income, SystemSetting.reduce_income));
	}

	@Test
	public void configKeepsOneValueAKeyAndTheActionLists() {
		ConfigDAO config = new ConfigDAO(mApp);
		// A key never saved reads as "", not null, and an unset list reads as empty.
		assertEquals("", config.getValue("user_id"));
		assertTrue(config.getOpenList("openstring").isEmpty());
		// FragmentMain saves t:3013's actions, AppMonitorService appends an open
		config.saveValue("openstring", "11D,12L,");
		config.saveValue("installstring", "13,14,");
		// The append gives "11D,12L,15L,". getOpenList drops each trailing letter and the empty
		// piece after the last comma, giving 11, 12 and 15.
		config.saveValue("openstring", config.getValue("openstring") + "15L,");
		assertEquals(Arrays.asList("11", "12", "15"), new ConfigDAO(mApp).getOpenList("openstring"));
		// getListValue splits "13,14," into two ids with no empty last entry.
		assertEquals(Arrays.asList("13", "14"), config.getListValue("installstring"));
		config.saveValue("openstring", "");
		assertTrue(config.getOpenList("openstring").isEmpty());
	}

	@Test
	public void userAndTeamComeBackFromTheDatabase() {
		UserDAO dao = new UserDAO(mApp);
		// A user never saved still comes back with the asked id.
		UserInfo user = dao.getUserInfo("7");
		assertEquals("7", user.getUserId());
		// the team as FragmentCollege stores it after each t:2013, its members built anew
		user.setChildA(member("8", "ann", member("9", "bo", null)));
		user.setChildAId("8");
		dao.saveUser(user);
		// Same ids but new names; the later names are expected back, so a save replaces the stored
		// team.
		user.setChildA(member("8", "ann lv2", member("9", "bo lv2", null)));
		dao.saveUser(user);
		// After this call both the flip income and the current income read back as 10.
		dao.saveUserIncome(2, 10, user);

		UserInfo back = new UserDAO(mApp).getUserInfo("7");
		assertEquals(10, back.getUserIncomeFlip());
		assertEquals(10, back.getUserIncomeCurrent());
		assertEquals("ann lv2", back.getChildA().getUserName());
		assertEquals("bo lv2", back.getChildA().getChildA().getUserName());
		assertNull(back.getChildB());

		// the tasks done (t:3013) replace the stored ones
		SystemSetting.USERID = "7";
		// addUserToasts takes no user id and runs with USERID set to "7". Its list replaces the
		// "11" added here, leaving only 12 and 13.
		dao.addUserToast("11", "7");
		dao.addUserToasts(Arrays.asList("12", "13"));
		assertEquals(Arrays.asList("12", "13"), dao.getUserToast("7"));
		dao.deleteAllTask("7");
		assertTrue(dao.getUserToast("7").isEmpty());
	}

	/**
	 * Builds a team member. A member given a child also stores that child's id as childAId, as the
	 * test does by hand for the top member.
	 */
	private static UserInfo member(String id, String name, UserInfo child) {
		UserInfo user = new UserInfo();
		user.setUserId(id);
		user.setUserName(name);
		if (child != null) {
			user.setChildA(child);
			user.setChildAId(child.getUserId());
		}
		return user;
	}

	@Test
	public void signUpsDueTodayAndDownloadsDone() {
		AppInfoDAO dao = new AppInfoDAO(mApp);
		// AdUpdateService stores the server's sign-up list: one checked in earlier, one today
		dao.InsertSignups(Arrays.asList("11", "12"), Arrays.asList(2, 1), Arrays.asList("2000-01-01", today()), Arrays.asList("1", "2"),
				Arrays.asList("logo_11.png", "logo_12.png"), Arrays.asList("20", "30"), Arrays.asList("25", "35"),
				Arrays.asList("Camera", "Ledger"), Arrays.asList("com.sweet.camera", "com.sweet.ledger"));
		// Only ad 11 is due, because ad 12 is already dated today.
		assertEquals(Collections.singleton("11"), dao.getSignupList().keySet());
		assertEquals("11", dao.getSignup("com.sweet.camera").getAd_id());
		assertEquals(1, dao.getSignup("com.sweet.camera").getSignfrom());

		// AppMonitorService after a check-in
		assertTrue(dao.Signup("11"));
		assertTrue(dao.getSignupList().isEmpty());
		assertTrue(dao.isExistsSignup("11", today()));
		assertEquals(3, dao.getAdvertById("11").getTimes());

		dao.insertNewDown("11");
		assertTrue(dao.isExistsDown("11"));
		assertFalse(dao.isExistsDown("12"));
		dao.deleteDown("11");
		assertFalse(dao.isExistsDown("11"));
	}

	@Test
	public void loggerCountsEachAdDayAndSource() {
		// Counters are kept per ad, day and source, the last argument. Two calls of type 1 give
		// show 2. Two of type 6 give ldinstall 1. One of type 8 gives signup 1. The two source-2
		// calls of type 3 give showfull 2.
		LoggerDAO.InsertLog(mApp, "11", 1, 1);
		LoggerDAO.InsertLog(mApp, "11", 1, 1);
		LoggerDAO.InsertLog(mApp, "11", 6, 1);
		LoggerDAO.InsertLog(mApp, "11", 6, 1);
		LoggerDAO.InsertLog(mApp, "11", 3, 2);
		LoggerDAO.InsertLog(mApp, "11", 3, 2);
		LoggerDAO.InsertLog(mApp, "11", 8, 1);

		LoggerDAO dao = new LoggerDAO(mApp);
		// There are two rows, one for each source of ad 11 today.
		assertEquals(2, dao.getLogList(today()).size());
		assertEquals(2, dao.getLogByTimeId("11", today(), 1).getShow());
		assertEquals(1, dao.getLogByTimeId("11", today(), 1).getLdinstall());
		assertEquals(1, dao.getLogByTimeId("11", today(), 1).getSignup());
		assertEquals(0, dao.getLogByTimeId("11", today(), 1).getShowfull());
		assertEquals(2, dao.getLogByTimeId("11", today(), 2).getShowfull());
		dao.ClearLog();
		assertTrue(dao.getLogList(today()).isEmpty());
	}

	@Test
	public void downloadThreadsResumeFromTheSavedProgress() {
		ThreadDAOImpl dao = new ThreadDAOImpl(mApp);
		String url = SystemSetting.SERVICE_ALIYUN_APK_URL + "sweet_camera.apk";
		// DownloadTask: a new download, paused at 400 bytes
		dao.insertThread(new ThreadInfo(11, url, 0, 1000, 0));
		// This thread's url differs only by a query string, and it must not match the plain url
		// below.
		dao.insertThread(new ThreadInfo(12, url + "?other", 0, 500, 0));
		// updateThread sets only the finished bytes; start 0 and end 1000 stay as inserted.
		dao.updateThread(url, 11, 400);

		ThreadInfo saved = new ThreadDAOImpl(mApp).getThread(url);
		assertEquals(Arrays.asList(11, 0, 1000, 400), Arrays.asList(saved.getId(), saved.getStart(), saved.getEnd(), saved.getFinished()));
		assertEquals(1, dao.getThreads(url).size());
		assertTrue(dao.isExists(url, 11));
		assertFalse(dao.isExists(url, 12));

		// finished: the record goes
		dao.deleteThread(url, 11);
		// Deleting removes only this url's thread, and the "?other" record remains.
		assertNull(dao.getThread(url));
		assertEquals(1, dao.getThreadList().size());
	}

	@Test
	public void md5IsLowerHexAndOnlyAnObjectIsJson() {
		// Expects the MD5 digest as 32 lowercase hex characters.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Decode.md5("123456"));
		assertTrue(Decode.isJson("{\"adlist\":[]}"));
		// isJson accepts only object text: an array, a plain word, digits and null all give false.
		assertFalse(Decode.isJson("[{\"adid\":\"11\"}]"));
		assertFalse(Decode.isJson("succeed"));
		assertFalse(Decode.isJson("10001"));
		assertFalse(Decode.isJson(null));
	}
}
