/*
 * Robolectric tests that take a new member through the college tab: reading the handbook, passing
 * the placement exam and doing the fifth download task. Each result is checked on screen, in
 * SystemSetting.CURRENT_USER and on the server. Each test first builds server state with register
 * and collegeStep and only then logs in, so the main screen starts from that state.
 * memberWithFourTasks adds four credited download tasks and their installed apps. doTask drives
 * the download button through download, install and open. The two task tests share that setup and
 * differ only in whether the fifth task runs inside the main screen or on the standalone task
 * screen.
 */
package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.dao.UserDAO;
import com.dorranix.util.SystemSetting;

/**
 * The college steps of a new member: the newbie handbook, the placement exam and the
 * five download tasks that join the student union.
 */
@RunWith(RobolectricTestRunner.class)
public class CollegeStepJobsTest extends AppTestBase {

	private static final String MOBILE = "13800138000";
	private static final String PASSWORD = "sweet123";

	/** The main screen with its college tab open. */
	private ActivityMainNew collegeTab() {
		// setup() takes the activity through create, start and resume. The college tab is then
		// chosen by tapping its radio button, and idle() runs before any caller looks up the tab's
		// views.
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		main.findViewById(R.id.radio_club).performClick();
		idle();
		return main;
	}

	@Test
	public void newbieHandbookIsReported() throws Exception {
		String userid = register(MOBILE, PASSWORD, "小糖", "");
		logIn(MOBILE, PASSWORD);
		ActivityMainNew main = collegeTab();
		main.findViewById(R.id.btEntrance).performClick();
		idle();
		// Before the handbook is read, the placement exam row is disabled.
		assertFalse(main.findViewById(R.id.rlPlacementHome).isEnabled());
		main.findViewById(R.id.rlEntrance).performClick();
		ActivityInstructions handbook = openForResult(main, ActivityInstructions.class);
		// Three taps of next page through the handbook. giveBack then hands its result to the main
		// screen, which marks the entrance done and enables the exam row.
		for (int page = 0; page < 3; page++) {
			handbook.findViewById(R.id.instructions_next).performClick();
		}
		giveBack(handbook, main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivDoneEntrance).getVisibility());
		assertTrue(main.findViewById(R.id.rlPlacementHome).isEnabled());
		assertTrue(SystemSetting.CURRENT_USER.isUserIntroduce());
		// The server records readRule as "1" and credits 30 to ohter_income, spelled as the server
		// field is.
		assertEquals("1", serverUser(userid).getString("readRule"));
		assertEquals("30", totals(userid).getString("ohter_income"));
	}

	@Test
	public void placementExamPassesOnRightAnswers() throws Exception {
		String userid = register(MOBILE, PASSWORD, "小糖", "");
		collegeStep(userid, 3);
		logIn(MOBILE, PASSWORD);
		ActivityMainNew main = collegeTab();
		main.findViewById(R.id.rlPlacementHome).performClick();
		ActivityExamination exam = openForResult(main, ActivityExamination.class);
		TextView question = (TextView) exam.findViewById(R.id.exam_question);
		// The questions load asynchronously, so the test polls until the first question text
		// appears.
		waitFor("questions", () -> question.getText().toString().equals("多少块糖可以兑换1元？"));
		// a wrong answer is crossed and the question stays
		exam.findViewById(R.id.tvExamResultb).performClick();
		assertEquals(R.drawable.icon_exam_incorrect,
				shadowOf(((ImageView) exam.findViewById(R.id.ivExamResultb)).getDrawable()).getCreatedFromResId());
		// After the cross shows, one second of main-looper time passes and the index still reads
		// question 1, so a wrong answer does not advance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("问题1", ((TextView) exam.findViewById(R.id.exam_question_index)).getText().toString());
		// Each letter picks an answer view: A is the first, B the second. With six right answers,
		// each followed by a second of idle time, the screen moves through every question and
		// finishes the exam.
		for (char answer : "ABABAA".toCharArray()) {
			exam.findViewById(answer == 'A' ? R.id.tvExamResulta : R.id.tvExamResultb).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		giveBack(exam, main);
		assertEquals("恭喜您！您已经完成了\u2f0a门测试！", question.getText().toString());
		assertTrue(main.findViewById(R.id.btNext).isEnabled());
		assertEquals("1", serverUser(userid).getString("doExam"));
		assertEquals("80", totals(userid).getString("ohter_income"));
	}

	/**
	 * A member past the handbook and the exam who did four download tasks: their apps are
	 * installed here and their opens credited as tasks; logged in, with the advert library synced.
	 */
	private String memberWithFourTasks() throws Exception {
		firstStart();
		syncAdverts();
		String userid = register(MOBILE, PASSWORD, "小糖", "");
		// Steps 3 and 1 together mark both the handbook and the exam done, as
		// entranceHandbookAndExamThenOn in CollegeTeamJobsTest shows for the same pair.
		collegeStep(userid, 3);
		collegeStep(userid, 1);
		// There is one server record per advert id 12 to 15. The apps go on the phone afterwards
		// and the login comes last, so the session starts with all four tasks in place.
		for (String adid : new String[] { "12", "13", "14", "15" }) {
			comapi("{'t':3011,'c':[{'userid':'" + userid + "','type':2,'income':0,'keyword':'" + adid
					+ "','devid':'','infrom':1}]}");
		}
		for (String pkg : new String[] { "weather", "reader", "camera", "match" }) {
			onPhone("com.example.sweet." + pkg);
		}
		logIn(MOBILE, PASSWORD);
		return userid;
	}

	/** The fifth task on a task screen: download, install, open (views found in root). */
	private void doTask(View root) {
		TextView name = (TextView) root.findViewById(R.id.tvFileName);
		waitFor("task", () -> name.getText().toString().equals("糖果记账"));
		// The connection is set to Wi-Fi before the first tap on the download button.
		connectedTo(ConnectivityManager.TYPE_WIFI);
		root.findViewById(R.id.btDownloadControl).performClick();
		TextView button = (TextView) root.findViewById(R.id.tvButtonText);
		// The first tap starts the download and downloaded waits on the button label. The second
		// tap installs, and the third, once the label reads 打开, opens the app.
		downloaded(button);
		root.findViewById(R.id.btDownloadControl).performClick();
		hostInstalls("com.example.sweet.ledger");
		waitFor("installed", () -> button.getText().toString().equals("打开"));
		root.findViewById(R.id.btDownloadControl).performClick();
	}

	@Test
	public void fifthDownloadTaskJoinsTheStudentUnion() throws Exception {
		String userid = memberWithFourTasks();
		ActivityMainNew main = collegeTab();
		main.findViewById(R.id.btNext).performClick();
		idle();
		doTask(main.getWindow().getDecorView());
		// Polls until llGoNext appears, then checks that the level E is held both on the server
		// and in the logged-in user.
		waitFor("union", () -> main.findViewById(R.id.llGoNext).getVisibility() == View.VISIBLE);
		assertEquals("E", serverUser(userid).getString("level"));
		assertEquals("E", SystemSetting.CURRENT_USER.getUserUlevel());
	}

	@Test
	public void taskScreenSubmitsTheFifthTask() throws Exception {
		String userid = memberWithFourTasks();
		// the tasks the college tab fetched before
		new UserDAO(app()).addUserToasts(Arrays.asList("12", "13", "14", "15"));
		ActivityTask task = Robolectric.buildActivity(ActivityTask.class).setup().get();
		doTask(task.getWindow().getDecorView());
		waitFor("submitted", task::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
		assertEquals("E", serverUser(userid).getString("level"));
		// Once the task is submitted, the stored task ids for this user are cleared.
		assertTrue(new UserDAO(app()).getUserToast(userid).isEmpty());
	}
}
