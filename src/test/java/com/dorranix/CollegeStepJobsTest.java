package com.dorranix;

import static com.dorranix.DownloadTaskJobsTest.firstLaunch;
import static com.dorranix.DownloadTaskJobsTest.hostInstalls;
import static com.dorranix.DownloadTaskJobsTest.nextService;
import static com.dorranix.DownloadTaskJobsTest.request;
import static com.dorranix.DownloadTaskJobsTest.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.dao.UserDAO;
import com.dorranix.service.DownloadService;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomeEditer;

/**
 * The college steps of a new member: the newbie handbook (C11), the placement exam (C12) and the
 * five download tasks that join the student union (C13).
 */
@RunWith(RobolectricTestRunner.class)
public class CollegeStepJobsTest extends AppTestBase {

	private static final String MOBILE = "13800138000";
	private static final String PASSWORD = "sweet123";

	private final Application app = RuntimeEnvironment.getApplication();

	/** An account made as the register screen makes it; its id. */
	private String register() throws Exception {
		return request("{'t':2014,'c':[{'mobile':'" + MOBILE + "', 'passwd':'" + Decode.md5(PASSWORD)
				+ "', 'username':'小糖', 'devid':'','ummobile':'', 'sex':1,'type':0}]}").getString("message");
	}

	/** The user logs in on the login screen. */
	private void login() {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		((CustomeEditer) login.findViewById(R.id.login_phone)).setText(MOBILE);
		((CustomeEditer) login.findViewById(R.id.login_password)).setText(PASSWORD);
		login.findViewById(R.id.login_login).performClick();
		waitFor("login", () -> SystemSetting.loginStatus);
	}

	/** The account as the server holds it (t:2001). */
	private static JSONObject account(String userid) throws Exception {
		return request("{'t':2001,'c':[{'userkey':'" + userid + "'}]}").getJSONObject("message").getJSONObject("user");
	}

	private static String otherIncome(String userid) throws Exception {
		return request("{'t':3001,'c':[{'userid':'" + userid + "'}]}").getJSONObject("message")
				.getJSONObject("totalincome").getString("ohter_income");
	}

	/** The main screen with its college tab open. */
	private ActivityMainNew collegeTab() {
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		main.findViewById(R.id.radio_club).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Opens a screen the main screen started for a result, and hands its result back. */
	private <T extends Activity> T open(ActivityMainNew main, Class<T> screen, IntentForResult started) {
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	private static void giveBack(ActivityMainNew main, IntentForResult started, Activity screen) {
		waitFor("result", screen::isFinishing);
		shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void newbieHandbookIsReported() throws Exception {
		String userid = register();
		login();
		ActivityMainNew main = collegeTab();
		main.findViewById(R.id.btEntrance).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.findViewById(R.id.rlPlacementHome).isEnabled());
		main.findViewById(R.id.rlEntrance).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ActivityInstructions handbook = open(main, ActivityInstructions.class, started);
		for (int page = 0; page < 3; page++) {
			handbook.findViewById(R.id.instructions_next).performClick();
		}
		giveBack(main, started, handbook);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivDoneEntrance).getVisibility());
		assertTrue(main.findViewById(R.id.rlPlacementHome).isEnabled());
		assertTrue(SystemSetting.CURRENT_USER.isUserIntroduce());
		assertEquals("1", account(userid).getString("readRule"));
		assertEquals("30", otherIncome(userid));
	}

	@Test
	public void placementExamPassesOnRightAnswers() throws Exception {
		String userid = register();
		request("{'t':2009,'c':[{'userid':'" + userid + "', 'status':'1', 'type':3}]}");
		login();
		ActivityMainNew main = collegeTab();
		main.findViewById(R.id.rlPlacementHome).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ActivityExamination exam = open(main, ActivityExamination.class, started);
		TextView question = (TextView) exam.findViewById(R.id.exam_question);
		waitFor("questions", () -> question.getText().toString().equals("多少块糖可以兑换1元？"));
		// a wrong answer is crossed and the question stays
		exam.findViewById(R.id.tvExamResultb).performClick();
		assertEquals(R.drawable.icon_exam_incorrect,
				shadowOf(((ImageView) exam.findViewById(R.id.ivExamResultb)).getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("问题1", ((TextView) exam.findViewById(R.id.exam_question_index)).getText().toString());
		for (char answer : "ABABAA".toCharArray()) {
			exam.findViewById(answer == 'A' ? R.id.tvExamResulta : R.id.tvExamResultb).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		giveBack(main, started, exam);
		assertEquals("恭喜您！您已经完成了\u2f0a门测试！", question.getText().toString());
		assertTrue(main.findViewById(R.id.btNext).isEnabled());
		assertEquals("1", account(userid).getString("doExam"));
		assertEquals("80", otherIncome(userid));
	}

	/**
	 * A member past the handbook and the exam who did four download tasks: their apps are
	 * installed here and their opens credited as tasks; logged in, with the advert library synced.
	 */
	private String memberWithFourTasks() throws Exception {
		firstLaunch(app);
		String userid = register();
		request("{'t':2009,'c':[{'userid':'" + userid + "', 'status':'1', 'type':3}]}");
		request("{'t':2009,'c':[{'userid':'" + userid + "', 'status':'1', 'type':1}]}");
		for (String adid : new String[] { "12", "13", "14", "15" }) {
			request("{'t':3011,'c':[{'userid':'" + userid + "','type':2,'income':0,'keyword':'" + adid
					+ "','devid':'','infrom':1}]}");
		}
		for (String pkg : new String[] { "weather", "reader", "camera", "match" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = "com.example.sweet." + pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		login();
		return userid;
	}

	/** The fifth task on a task screen: download, install, open (views found in root). */
	private void doTask(View root) {
		TextView name = (TextView) root.findViewById(R.id.tvFileName);
		waitFor("task", () -> name.getText().toString().equals("糖果记账"));
		wifi(app);
		root.findViewById(R.id.btDownloadControl).performClick();
		Robolectric.buildService(DownloadService.class, nextService(app, DownloadService.class)).create()
				.startCommand(0, 1);
		TextView button = (TextView) root.findViewById(R.id.tvButtonText);
		waitFor("download", () -> button.getText().toString().equals("安装"));
		root.findViewById(R.id.btDownloadControl).performClick();
		hostInstalls(app, "sweet_ledger.apk");
		waitFor("installed", () -> button.getText().toString().equals("打开"));
		root.findViewById(R.id.btDownloadControl).performClick();
	}

	@Test
	public void fifthDownloadTaskJoinsTheStudentUnion() throws Exception {
		String userid = memberWithFourTasks();
		ActivityMainNew main = collegeTab();
		main.findViewById(R.id.btNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		doTask(main.getWindow().getDecorView());
		waitFor("union", () -> main.findViewById(R.id.llGoNext).getVisibility() == View.VISIBLE);
		assertEquals("E", account(userid).getString("level"));
		assertEquals("E", SystemSetting.CURRENT_USER.getUserUlevel());
	}

	@Test
	public void taskScreenSubmitsTheFifthTask() throws Exception {
		String userid = memberWithFourTasks();
		// the tasks the college tab fetched before
		new UserDAO(app).addUserToasts(Arrays.asList("12", "13", "14", "15"));
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		doTask(task.getWindow().getDecorView());
		waitFor("submitted", task::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
		assertEquals("E", account(userid).getString("level"));
		assertTrue(new UserDAO(app).getUserToast(userid).isEmpty());
	}
}
