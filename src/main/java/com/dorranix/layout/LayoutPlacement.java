/*
 * Runs a two-choice quiz view. initData fetches the question list from the socket API and shows
 * the first item. Each tap on option A or B is checked against the stored answer, and a delayed
 * runnable then advances to or redraws a question. currentItem and asking are shared between
 * onClick and doNextRunnable, so a correct tap locks input until the next question is drawn. After
 * the last question, completion is reported to the server unless the user is already marked, saved
 * locally, and control returns to the host through the handler given to setMainHandler.
 */
package com.dorranix.layout;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.R;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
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
 * 入门测试页面
 */
public class LayoutPlacement extends LinearLayout implements View.OnClickListener {

	public static String TAG = LayoutPlacement.class.getName();
	Context mContext;
	int screenWidth;
	int screenHeight;
	int rlProgressWidth;
	int pbProgressWidth;
	TitleBar tbTitle;
	TextView questionView;
	TextView buttonA;
	TextView buttonB;
	ImageView reminderView;
	ImageView resultA;
	ImageView resultB;
	
	JSONArray questionList;
	/**
	 * Stays -1 until showquest first runs, so taps that arrive before the list loads are ignored
	 * by the onClick guards.
	 */
	private int currentItem = -1;
	private Handler mainHandler = null;// 主界面的handler
	private int MSG;// 返回主界面时的MSG
	/**
	 * True from a correct tap until doNextRunnable runs; it blocks further taps during the
	 * one-second result display.
	 */
	private boolean asking = false;

	List<Map<String, String>> questioins;
	Handler doNextHandler = new Handler();
	/**
	 * Clears both result icons, then shows currentItem or, once it passes the last index, the
	 * completion step. After a wrong tap currentItem is unchanged, so the same question is drawn
	 * again. After a correct tap it was already incremented: with 5 questions, a correct answer on
	 * index 4 makes it 5, which exceeds size-1 = 4 and leads to showComplete.
	 */
	Runnable doNextRunnable = new Runnable() {
		@Override
		public void run() {
			resultB.setImageBitmap(null);
			resultA.setImageBitmap(null);
			if(currentItem <= questioins.size()-1){
				showquest(currentItem);
				asking = false;
			}
			else{
				asking = false;
				showComplete();
			}
		}
	};
	
	public LayoutPlacement(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_placement, this);
		mContext = context;
		initView();
	}

	private void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		buttonA = (TextView) findViewById(R.id.tvExamResulta);
		buttonB = (TextView) findViewById(R.id.tvExamResultb);
		
		buttonA.setOnClickListener(this);
		buttonB.setOnClickListener(this);
		
		questionView=(TextView) findViewById(R.id.exam_question);
		reminderView=(ImageView) findViewById(R.id.exam_prompt_image);
		resultA=(ImageView) findViewById(R.id.ivExamResulta);
		resultB=(ImageView) findViewById(R.id.ivExamResultb);
		
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "新生手册",
				0, null);
		tbTitle.setLeftButtonLayout(
				SystemInfo.dip2px(mContext, 15.0F),
				SystemInfo.dip2px(mContext, 25.0F));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

			@Override
			public void onRightButtonClick() {
			}

			@Override
			public void onLeftButtonClick() {
				finish();
			}
		});
	}
	
	/**
	 * The constructor does not call this, so the host must call it to load questions. It sends a
	 * request with t 4002 and pages 0 and fills questioins from the reply.
	 */
	public void initData(){
		String[] params = { "comapi", "" };
		params[1] = "{'t':4002,'c':[{'pages':0}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject jsonresult = new JSONObject(content);
					// The list is replaced before status is checked, so a non-zero status leaves
					// it empty and no question is shown.
					questioins = new ArrayList<Map<String, String>>();
					int status = jsonresult.getInt("status");
					if(status == 0){
						JSONObject msgObj = jsonresult.getJSONObject("message");
						JSONArray qslist = msgObj.getJSONArray("qslist");
						for(int i=0;i<qslist.length();i++){
							// Each entry must carry question, answer, anslist and prompt. A
							// missing key throws JSONException, which ends the loop before
							// showquest(0) is reached.
							JSONObject quest = (JSONObject) qslist.get(i);
							Map<String,String> questmap = new HashMap<String, String>();
							questmap.put("question", quest.getString("question"));
							questmap.put("answer", quest.getString("answer"));
							questmap.put("anslist", quest.getString("anslist"));
							questmap.put("prompt", quest.getString("prompt"));
							questioins.add(questmap);
						}
						
						showquest(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int errorCode, Throwable error) {
				Toast.makeText(getContext(),"服务器链接错误",Toast.LENGTH_SHORT).show();
			}
			
		});
	}

	
	private void showquest(int i) {
		Map<String, String> questmap = questioins.get(i);
		// 提示图片按题目顺序连续排列
		reminderView.setImageResource(R.drawable.image_exam_tip1+i);
		questionView.setText("问题："+questmap.get("question").toString());
		
		String anslist = questmap.get("anslist").toString();
		// anslist holds the options separated by semicolons and must have at least two parts; for
		// example "yes;no" gives A.yes and B.no.
		String anss[] = anslist.split(";");
		buttonA.setText("A."+anss[0]);
		buttonB.setText("B."+anss[1]);
		// Set only after the views are filled, so onClick always checks against the question on
		// screen.
		currentItem = i;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case  R.id.tvExamResulta:
			// currentItem >= 0 is tested first, so the list is not touched before it has loaded.
			if(currentItem >=0 && currentItem <= questioins.size()-1 && !asking){
				String answer=questioins.get(currentItem).get("answer").toString();
				if(answer.equals("A")){
					asking = true;
					resultA.setImageResource(R.drawable.icon_exam_correct);
					// Cancels a redraw still pending from an earlier wrong tap, so only the
					// advance runs.
					doNextHandler.removeCallbacks(doNextRunnable);
					currentItem+=1;
					doNextHandler.postDelayed(doNextRunnable, 1000);
				}else{
					// A wrong tap leaves asking false and currentItem unchanged, so the user may
					// tap again while the redraw of the same question is pending.
					resultA.setImageResource(R.drawable.icon_exam_incorrect);
					doNextHandler.postDelayed(doNextRunnable, 1000);
				}
			}
			break;
		case  R.id.tvExamResultb:
			// Mirrors the A branch, with "B" as the expected answer.
			if(currentItem >=0 && !asking &&currentItem <=questioins.size()-1 ){
				String answer=questioins.get(currentItem).get("answer").toString();
				if(answer.equals("B")){
					asking = true;
					resultB.setImageResource(R.drawable.icon_exam_correct);
					doNextHandler.removeCallbacks(doNextRunnable);
					currentItem+=1;
					doNextHandler.postDelayed(doNextRunnable, 1000);
				}else{
					resultB.setImageResource(R.drawable.icon_exam_incorrect);
					doNextHandler.postDelayed(doNextRunnable, 1000);
				}
			}
			break;
		}
	}


	/**
	 * msg is the what-code sent to handler when the view asks to close; until this is called,
	 * finish does nothing.
	 */
	public void setMainHandler(Handler handler, int msg) {
		this.mainHandler = handler;
		this.MSG = msg;
	}
	/**
	 * 返回主页面
	 */
	private void finish() {
		if (null != mainHandler) {
			mainHandler.obtainMessage(MSG).sendToTarget();
		}
	}
	
	/**
	 * 测试完成后提交状态并返回主页面
	 */
	private void showComplete() {
		// A user already marked as having done the exam is not reported again.
		if(SystemSetting.CURRENT_USER.isUserDoExam()){
			finish();
		}else{
			AsyncSocketClient client =  new AsyncSocketClient();
			String[] params = { "comapi", "" };
			params[1] = "{'t':2009,'c':[{'userid':'"+SystemSetting.USERID+"', 'status':'1', 'type':1}]}";
			client.execute(params);
		
			client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, String content) {
					try {
						JSONObject obj = new JSONObject(content);
						int status = obj.getInt("status");
						if (0 == status) {
							Log.v("succeed", obj.getString("message"));
							// Completion is recorded only when the message is "succeed"; any other
							// status or message leaves the view open with nothing saved.
							if(obj.getString("message").equals("succeed")){
								buttonA.setVisibility(View.GONE);
								buttonB.setVisibility(View.GONE);
								
								// The user is marked, flagged as changed and persisted before
								// returning, so isUserDoExam skips the report on later runs.
								SystemSetting.CURRENT_USER.setUserDoExam(true);
								SystemSetting.haschanged=true;
								UserDAO uDao=new UserDAO(getContext());
								uDao.saveUser(SystemSetting.CURRENT_USER);
								finish();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						finish();
					}
				}

				@Override
				public void onFailure(int errorCode, Throwable error) {
					// On a network failure only a toast appears and the view stays on screen.
					Toast.makeText(getContext(),"服务器链接错误",Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

}
