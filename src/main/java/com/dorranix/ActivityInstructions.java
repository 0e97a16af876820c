/*
 * Steps through three instruction pages with Next and Previous buttons, showing a different image,
 * progress value and button label on each. A fourth Next press marks completion. A logged-in user
 * whose introduction is not yet done then sends a t 2009 report; anyone else simply closes the
 * screen. On a "succeed" reply the user is flagged as introduced, saved, and RESULT_OK with ACTION
 * and step extras is returned before finishing. The completing flag keeps a second report from
 * starting while one is pending.
 */
package com.dorranix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.LayoutProgressNormal;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInstructions extends Activity implements View.OnClickListener{
	public static String TAG = ActivityInstructions.class.getName();
	Button nextStep,lastStep;
	/**
	 * Ranges 0 to 3: pages 0–2 are shown, and 3 means the last page was passed.
	 */
	private int currentItem = 0;//默认指向第1页
	/**
	 * Set before the request and cleared in both response callbacks, so repeated taps send at most
	 * one report at a time.
	 */
	private boolean completing = false;
	ImageView ruleImage;
	TitleBar tbTitle;
	LayoutProgressNormal rlEsProgress;
	int progresswidth;
	TextView instructions_currentsetp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instructions);
		initView();
	}

	private void initView() {
		nextStep = (Button) findViewById(R.id.instructions_next);
		lastStep = (Button) findViewById(R.id.instructions_last);	
		// Previous is hidden on the first page and shown once Next reaches page 1.
		lastStep.setVisibility(View.GONE);
		nextStep.setOnClickListener(this);
		lastStep.setOnClickListener(this);
		ruleImage = (ImageView) findViewById(R.id.instructions_rull_image);
		rlEsProgress = (LayoutProgressNormal) findViewById(R.id.rlEsProgress);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "新生手册", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13), SystemInfo.dip2px(getApplicationContext(), 22));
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
        // Bar width is the screen width minus 24dp in pixels; if dip2px gives 72 on a 1080-pixel
        // screen, the width is 1008.
        progresswidth =  screenWidth - SystemInfo.dip2px(getApplicationContext(), 24);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.instructions_last:
				// On the first page Previous does nothing.
				if( currentItem > 0)
				{
					currentItem -- ;					
					rlEsProgress.setProgress(currentItem,3,progresswidth);
					if(currentItem == 1) {
						ruleImage.setImageResource(R.drawable.image_rule_sec);
						nextStep.setText("下一步");	
					} 					
					if( currentItem == 0)
					{
						lastStep.setVisibility(View.GONE);	
						ruleImage.setImageResource(R.drawable.image_rule_first);						
					}					
				}
				break;
			case R.id.instructions_next:
				// Capped at 3, so each further tap after completion re-enters the completion
				// branch, which lets a failed report be retried.
				if(currentItem < 3) {
					currentItem ++;
				}
				if(currentItem > 2){	
					rlEsProgress.setProgress(3,3,progresswidth);

					// Users not logged in, or already introduced, just close without a request.
					if(SystemSetting.loginStatus)
					{
						if(SystemSetting.CURRENT_USER.isUserIntroduce())
						{
							finish();
						} else if(!completing) {							
							completing = true;
							showComplete();
						}					
					} else {
						finish();
					}					
				}
				
				// Going 0→1 reveals Previous; 1→2 below switches the label to the finish text.
				if(currentItem == 1) {
					lastStep.setVisibility(View.VISIBLE);
					ruleImage.setImageResource(R.drawable.image_rule_sec);
					rlEsProgress.setProgress(1,3,progresswidth);
				} 
				
				if(currentItem == 2) {
					nextStep.setText("完成");
					ruleImage.setImageResource(R.drawable.image_rule_third);
					rlEsProgress.setProgress(2,3,progresswidth);
				}		
				break;
			default:
				break;
		}
	}
	
	private void showComplete() {
		AsyncSocketClient client = new AsyncSocketClient();
		// The endpoint name and message are passed together as the two execute parameters.
		String[] params = new String[2];
		params[0] = "comapi";
		String message = "{'t':2009,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'status':'1', 'type':3}]}";
		params[1] = message;
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {			
			@Override
			public void onFailure(int arg0, Throwable arg1) {		
				// Clearing the flag lets another Next tap on the last page try again.
				completing = false;
			}
			
			@Override
			public void onSuccess(int statusCode, String responseString) {
				completing = false;
				try {
					JSONObject obj = new JSONObject(responseString);		
					if (obj.getInt("status") == 0) {
						Log.v(TAG, responseString);
						String ret = obj.getString("message");
						// Any other reply leaves the screen open on the last step.
						if (ret.equals("succeed")) {							
							SystemSetting.CURRENT_USER.setUserIntroduce(true);
							SystemSetting.CURRENT_USER.setUserStep(1);
							
							UserDAO uDao = new UserDAO(getApplicationContext());
							uDao.saveUser(SystemSetting.CURRENT_USER);
		
							// The caller receives these extras with RESULT_OK only when the server
							// confirms the step.
							Intent intentresult = new Intent();
							intentresult.putExtra("ACTION", "ACTION_COLLEAGE_EXAM");
							intentresult.putExtra("step", 2); 
							ActivityInstructions.this.setResult(RESULT_OK, intentresult);
							
							finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});	
	}
}
