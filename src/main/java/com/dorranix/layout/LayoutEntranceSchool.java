/*
 * Shows two tasks (entrance and placement), a progress bar and a next button. Each tap is reported
 * to a parent Handler as a message whose bundle holds a step number: 1 for entrance, 2 for
 * placement, 3 for next, and 4 for the title bar's left button. setMainHandler must run before any
 * tap, because the handler is used without a null check. The parent reports progress back through
 * setFinish, which updates the bar, the done marks and which controls can be used.
 */
package com.dorranix.layout;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorranix.R;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

public class LayoutEntranceSchool extends LinearLayout implements View.OnClickListener{
	
	public static String TAG =  LayoutEntranceSchool.class.getName();
	LayoutProgressNormal rlEsProgress;
	Button btNext;
	View Entrance;
	View PlaceMent;
	ImageView ivDonePlacement;
	ImageView ivDoneEntrance;
	View vwUnable;
	private Handler mainHandler = null;
	private int MSG;
	int screenWidth;
	int screenHeight;
	int pbProgressWidth;
	int rlProgressWidth;
	TitleBar tbTitle;
	int progresswidth;
	private int finishStep = 0;
	public LayoutEntranceSchool(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_entrance_school, this);
		initView();
	}
	
	private void initView(){
		DisplayMetrics dm = this.getResources().getDisplayMetrics();//获取屏幕分辨率
		screenWidth = dm.widthPixels;
		Entrance = findViewById(R.id.rlEntrance);
		PlaceMent = findViewById(R.id.rlPlacementHome);
		vwUnable = findViewById(R.id.vwUnable);
		ivDonePlacement = (ImageView) findViewById(R.id.ivDonePlacement);
		ivDoneEntrance = (ImageView) findViewById(R.id.ivDoneEntrance);
		btNext = (Button) findViewById(R.id.btNext);
		btNext.setOnClickListener(this);
		// Next starts disabled; of this class's methods, only setFinish(3) enables it.
		btNext.setEnabled(false);
		Entrance.setOnClickListener(this);
		PlaceMent.setOnClickListener(this);
		Entrance.setEnabled(true);
		PlaceMent.setEnabled(true);
		rlEsProgress = (LayoutProgressNormal) findViewById(R.id.rlEsProgress);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_message_top, null, "7块糖", 0, null);
		tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			
			@Override
			public void onRightButtonClick() {
				
			}
			
			@Override
			public void onLeftButtonClick() {
				Message msg = mainHandler.obtainMessage(MSG);
				Bundle bundle = new Bundle();
				bundle.putInt("step", 4);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		});
		// Width for the progress bar: the screen width less a margin from dip2px(24). It is passed
		// to every setProgress call in setFinish.
		progresswidth = screenWidth - SystemInfo.dip2px(getContext(), 24);
	}

	@Override
	public void onClick(View v) {
		Message msg = mainHandler.obtainMessage(MSG);
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.rlEntrance:
			bundle.putInt("step", 1);
			msg.setData(bundle);
			msg.sendToTarget();
			break;
		case R.id.rlPlacementHome:
			bundle.putInt("step", 2);
			msg.setData(bundle);
			msg.sendToTarget();
			break;
		case R.id.btNext:
			bundle.putInt("step", 3);
			msg.setData(bundle);
			msg.sendToTarget();
			break;
		default:
			break;
		}
		
	}
	/**
	 * Step 0 shows 0 of 2 and disables placement; steps 1 and 2 show 1 of 2 with the matching done
	 * mark; step 3 shows 2 of 2, both marks, and an enabled red next button. Placement is
	 * re-enabled first, so any step other than 0 leaves it usable, and other values change only
	 * that. No branch disables next, so once step 3 enables it, it stays enabled on later calls.
	 */
	public void setFinish(int step){
		finishStep = step;
		PlaceMent.setEnabled(true);
		if(step == 0){
			rlEsProgress.setProgress(0, 2, progresswidth);
			PlaceMent.setEnabled(false);
		}else if(step==1){
			rlEsProgress.setProgress(1, 2, progresswidth);
			ivDoneEntrance.setVisibility(View.VISIBLE);
			ivDonePlacement.setVisibility(View.GONE);
			vwUnable.setVisibility(View.GONE);
			PlaceMent.setEnabled(true);
		}else if(step ==2){
			rlEsProgress.setProgress(1, 2, progresswidth);
			ivDoneEntrance.setVisibility(View.GONE);
			ivDonePlacement.setVisibility(View.VISIBLE);
			vwUnable.setVisibility(View.GONE);
		}else if(step == 3){
			rlEsProgress.setProgress(2, 2, progresswidth);
			ivDoneEntrance.setVisibility(View.VISIBLE);
			ivDonePlacement.setVisibility(View.VISIBLE);
			vwUnable.setVisibility(View.GONE);
			btNext.setEnabled(true);
			btNext.setTextColor(Color.rgb(255, 255, 255));
			btNext.setBackgroundResource(R.drawable.bg_button_red);
		}
	}
	
	/**
	 * msg is used as the what of every message this view sends.
	 */
	public void setMainHandler(Handler handler, int msg) {
		mainHandler = handler;
		MSG = msg;
	}
}
