/*
 * Runs a two-choice quiz. It requests the question list from the server and shows one question at
 * a time, with its prompt image and answers A and B, checking each tap against the stored answer.
 * A correct tap advances currentItem and the progress bar, and doNextRunnable shows the next
 * question one second later. After the last question it calls showComplete, which reports
 * completion to the server, saves the user locally and returns a result. The click handler and the
 * delayed runnable share currentItem and asking, which decide which taps count.
 */
package com.dorranix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.LayoutProgressNormal;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ActivityExamination 试题练习活动
 *
 */
public class ActivityExamination extends Activity implements View.OnClickListener {
	/**
	 * Index of the question on screen, or, just after a correct answer, of the next one; it stays
	 * -1 until the first question loads, which makes onClick ignore taps.
	 */
	private int currentItem = -1;
	/**
	 * Set after a correct tap and cleared by doNextRunnable, so further taps are ignored during
	 * the one-second pause.
	 */
	private boolean asking = false;
	int progresswidth; // 进度长度
	// 查询结果返回列表(包括查询状态和试题数据)
	JSONArray questionList;
	/**
	 * One map per question with the keys question, answer, anslist and prompt, filled by initData;
	 * its size sets both the last valid index and the progress total.
	 */
	List<Map<String, String>> questioins;

	TitleBar tbTitle; // 题目栏

	// 问题和答案
	TextView questionView;
	TextView questionIndexView;
	TextView buttonA;
	TextView buttonB;
	ImageView reminderView;
	ImageView resultA;
	ImageView resultB;
	LayoutProgressNormal rlEsProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_examination);
		initView();
	}

	private void initView() {
		// 按钮初始化和监听绑定
		buttonA = (TextView) findViewById(R.id.tvExamResulta);
		buttonB = (TextView) findViewById(R.id.tvExamResultb);
		buttonA.setOnClickListener(this);
		buttonB.setOnClickListener(this);

		rlEsProgress = (LayoutProgressNormal) findViewById(R.id.rlEsProgress);
		questionView = (TextView) findViewById(R.id.exam_question);
		questionIndexView = (TextView) findViewById(R.id.exam_question_index);
		reminderView = (ImageView) findViewById(R.id.exam_prompt_image);

		resultA = (ImageView) findViewById(R.id.ivExamResulta);
		resultB = (ImageView) findViewById(R.id.ivExamResultb);

		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "新生手册", 0,
				null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),
				13), SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

			@Override
			public void onRightButtonClick() {
			}

			@Override
			public void onLeftButtonClick() {
				finish();
			}
		});

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		// Bar width passed to setProgress: the screen width in pixels minus the value dip2px gives
		// for 24.
		progresswidth = screenWidth
				- SystemInfo.dip2px(getApplicationContext(), 24);

		initData();
	}

	// 提取试题
	private void initData() {
		String[] params = { "comapi", "" };
		// Request type 4002 with pages 0 asks for the question list; the reply is parsed in
		// onSuccess below.
		params[1] = "{'t':4002,'c':[{'pages':0}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onSuccess(int code, String str) {

				try {
					JSONObject jsonresult = new JSONObject(str);
					// The list is replaced before the status check, so a reply with a non-zero
					// status leaves it empty and currentItem stays -1.
					questioins = new ArrayList<Map<String, String>>();
					if (jsonresult.getInt("status") == 0) {
						JSONArray qslist = jsonresult.getJSONObject("message")
								.getJSONArray("qslist");
						for (int i = 0; i < qslist.length(); i++) {
							JSONObject quest = (JSONObject) qslist.get(i);
							Map<String, String> questmap = new HashMap<String, String>();
							questmap.put("question",
									quest.getString("question"));
							questmap.put("answer", quest.getString("answer"));
							questmap.put("anslist", quest.getString("anslist"));
							questmap.put("prompt", quest.getString("prompt"));
							questioins.add(questmap);
						}
						// Only a fully parsed list reaches showquest; a JSONException partway
						// through skips it, leaving no question on screen and all taps ignored.
						showquest(0);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {

				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 显示试题
	private void showquest(int index) {

		Map<String, String> questmap = questioins.get(index);

		// 提示图片按题号依次排列在第一张之后
		int imgid = R.drawable.image_exam_tip1;
		// Prompt images image_exam_tip1..6 have consecutive ids: question index 2 uses the first id
		// plus 2.
		imgid += index;
		reminderView.setImageResource(imgid);
		questionView.setText(questmap.get("question").toString());
		questionIndexView.setText("问题" + (index + 1));
		// anslist must hold at least two parts separated by ';'; only the first two fill buttons A
		// and B.
		String[] answers = questmap.get("anslist").toString().split(";");
		buttonA.setText("A." + answers[0]);
		buttonB.setText("B." + answers[1]);
		currentItem = index;
	}

	// 显示答题结果
	private void showComplete() {
		// A user who has already done the exam just closes the activity, with no request sent and
		// no result set.
		if (SystemSetting.CURRENT_USER.isUserDoExam()) {
			finish();
		} else {

			// 本地保存和调用UserDAO类

			AsyncSocketClient client = new AsyncSocketClient();
			String[] params = { "comapi", "" };
			// Request type 2009 reports the exam as done for SystemSetting.USERID, with status '1'
			// and type 1.
			params[1] = "{'t':2009," + "'c':[" + "{'userid':'"
					+ SystemSetting.USERID + "', 'status':'1', 'type':1}]}";
			client.execute(params);
			client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
				@Override
				public void onSuccess(int code, String str) {
					try {
						JSONObject obj = new org.json.JSONObject(str);
						if (obj.getInt("status") == 0) {

							Log.v("succeed", obj.getString("message"));
							// Only the exact message "succeed" updates state; any other status or
							// message leaves the activity open with the last question still on
							// screen.
							if (obj.getString("message").equals("succeed")) {
								buttonA.setVisibility(View.GONE);
								buttonB.setVisibility(View.GONE);
								questionView.setText("恭喜您！您已经完成了⼊门测试！");
								// Marks the exam done and sets step 2 on the shared user, flags
								// the change and saves the user through UserDAO, so a later visit
								// takes the early finish at the top of showComplete.
								SystemSetting.CURRENT_USER.setUserDoExam(true);
								SystemSetting.CURRENT_USER.setUserStep(2);
								SystemSetting.haschanged = true;
								UserDAO uDao = new UserDAO(
										getApplicationContext());
								uDao.saveUser(SystemSetting.CURRENT_USER);
								Intent intentresult = new Intent();
								intentresult.putExtra("ACTION",
										"ACTION_COLLEAGE_EXAM");
								// The caller gets RESULT_OK with ACTION set to
								// ACTION_COLLEAGE_EXAM and step set to 1.
								intentresult.putExtra("step", 1);
								setResult(RESULT_OK, intentresult);
								finish();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable error) {
					Toast.makeText(getApplicationContext(), "服务器链接错误",
							Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	// 触发器
	Handler doNextHandler = new Handler();
	/**
	 * Runs one second after each answer tap. It clears both result marks, then shows currentItem
	 * again or, once currentItem has passed the last index, finishes the quiz. Example with 5
	 * questions: a correct answer on index 4 makes currentItem 5, so 5 <= 4 fails and showComplete
	 * runs.
	 */
	Runnable doNextRunnable = new Runnable() {
		@Override
		public void run() {
			resultB.setImageBitmap(null);
			resultA.setImageBitmap(null);
			if (currentItem <= questioins.size() - 1) {
				showquest(currentItem);
				asking = false;
			} else {
				asking = false;
				showComplete();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvExamResulta:
			// Taps count only while a question is loaded and no correct answer is waiting for the
			// next question.
			if (currentItem >= 0 && currentItem <= questioins.size() - 1
					&& !asking) {
				if (questioins.get(currentItem).get("answer").toString()
						.equals("A")) {
					asking = true;
					resultA.setImageResource(R.drawable.icon_exam_correct);
					// Advanced before setProgress, so the bar shows the answered count over the
					// total, e.g. 1 of 5 after the first correct answer.
					currentItem++;
					rlEsProgress.setProgress(currentItem, questioins.size(),
							progresswidth);
					// Drops any run queued by earlier wrong taps, so the next question is shown
					// once.
					doNextHandler.removeCallbacks(doNextRunnable);
					doNextHandler.postDelayed(doNextRunnable, 1000);
				} else {
					resultA.setImageResource(R.drawable.icon_exam_incorrect);
					// A wrong tap leaves currentItem and asking unchanged, so after a second the
					// run clears the mark and shows the same question again; each wrong tap queues
					// one more run.
					doNextHandler.postDelayed(doNextRunnable, 1000);
				}
			}
			break;
		case R.id.tvExamResultb:
			// Same flow as answer A, checked against "B".
			if (currentItem >= 0 && !asking
					&& currentItem <= questioins.size() - 1) {
				if (questioins.get(currentItem).get("answer").toString()
						.equals("B")) {
					asking = true;
					resultB.setImageResource(R.drawable.icon_exam_correct);
					currentItem++;
					rlEsProgress.setProgress(currentItem, questioins.size(),
							progresswidth);
					doNextHandler.removeCallbacks(doNextRunnable);
					doNextHandler.postDelayed(doNextRunnable, 1000);
				} else {
					resultB.setImageResource(R.drawable.icon_exam_incorrect);
					doNextHandler.postDelayed(doNextRunnable, 1000);
				}
			}
			break;
		}
	}
}
