/*
 * Runs a three-page rules guide with next and back buttons and tells a parent Handler when the
 * user leaves it. currentItem tracks the page from 0 to 2, and onClick moves it while swapping the
 * image, the next-button text and the back button's visibility. Leaving from the last page sends
 * the exit message at once in most cases. The exception is a logged-in user not yet marked as
 * introduced: showComplete first reports completion to the server and sends the exit message only
 * on a successful reply.
 */
package com.dorranix.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.R;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutEntrance extends LinearLayout implements View.OnClickListener{
	
	public static String TAG =  LayoutEntrance.class.getName();
	Button nextStep;
	Button lastStep;
	private int currentItem = 0;//显示的item位置
	private int MSG;
	ImageView ruleImage;
	private Handler mainHandler = null;
	int screenWidth;
	int screenHeight;
	TextView instructions_currentsetp;
	TitleBar tbTitle;
	int pbProgressWidth;
	int rlProgressWidth;
	
	private Context mContext;
	
	public LayoutEntrance(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_entrance, this);
		mContext = context;
		initView();
	}
	
	/**
	 * Starts on page 0 with the back button hidden; the title bar's left arrow leaves the guide
	 * through finish from any page.
	 */
	private void initView(){
		DisplayMetrics dm = this.getResources().getDisplayMetrics();//获取屏幕分辨率
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		nextStep = (Button)findViewById(R.id.instructions_next);
		lastStep = (Button)findViewById(R.id.instructions_last); 
		lastStep.setVisibility(View.GONE);
		nextStep.setOnClickListener(this);
		lastStep.setOnClickListener(this);
		ruleImage = (ImageView)findViewById(R.id.instructions_rull_image);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "新生手册", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(mContext, 15), SystemInfo.dip2px(mContext, 25));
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


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.instructions_last:
			// For example, going back from page 2 to 1 restores the second image and resets the
			// next-button text changed on page 2; reaching page 0 hides the back button again.
			if(currentItem > 0){
				currentItem--;
				if(currentItem == 1){
					ruleImage.setImageResource(R.drawable.image_rule_sec);
					nextStep.setText("下一步");
				}
				if(currentItem == 0){
					lastStep.setVisibility(View.GONE);
					ruleImage.setImageResource(R.drawable.image_rule_first);
				}
			}
			break;
		case R.id.instructions_next:
			currentItem++;
			// After the last page, only a logged-in user who has not seen the intro goes through
			// the server update. currentItem is held at 2, so each further press repeats this
			// branch.
			if(currentItem > 2){
				currentItem = 2;
				if(SystemSetting.loginStatus){
					if(SystemSetting.CURRENT_USER.isUserIntroduce()){
						finish();
					}else{
						showComplete();
						
					}
				}else{
					finish();
				}
			}else{
				if(currentItem == 1){
					lastStep.setVisibility(View.VISIBLE);
					ruleImage.setImageResource(R.drawable.image_rule_sec);
				}
				if(currentItem == 2){
					nextStep.setText("完成");
					ruleImage.setImageResource(R.drawable.image_rule_third);
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Sends an empty message with what = MSG; with no handler set, leaving the guide does nothing.
	 */
	private void finish() {
		if (mainHandler != null) {
			Message msg = mainHandler.obtainMessage(MSG);
			msg.sendToTarget();
		}
		
	}

	/**
	 * Posts a status update for SystemSetting.USERID, with "comapi" as the first parameter. Only a
	 * reply with status 0 and message "succeed" marks the current user as introduced, saves it
	 * through UserDAO and leaves the guide. Any other reply, or a JSON error, keeps the user on
	 * the last page, so pressing next again retries; a connection failure shows a toast.
	 */
	private void showComplete(){
		AsyncSocketClient apihttp = new AsyncSocketClient();
		String[] param = { "comapi", "" };
		param[1] = "{'t':2009,'c':[{'userid':'"
				+ SystemSetting.USERID + "', 'status':'1', 'type':3}]}";
		apihttp.execute(param);
		apihttp.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int code, String response) {
				try {

					JSONObject jo = new JSONObject(response);
					Integer status = jo.getInt("status");
					if (status == 0) {
						Log.v(TAG, response);
						String result = jo.getString("message");
						if (result.equals("succeed")) {
							SystemSetting.CURRENT_USER.setUserIntroduce(true);
							UserDAO uDao = new UserDAO(mContext);
							uDao.saveUser(SystemSetting.CURRENT_USER);
							finish();
						} 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int code, Throwable error) {
				Toast.makeText(getContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Must be set before the guide can finish; msg becomes the what of the exit message.
	 */
	public void setMainHandler(Handler handler, int msg) {
		mainHandler = handler;
		MSG = msg;
	}
}
