/*
 * Runs the team-forming screen. It inflates its layout, wires the two buttons and the title bar,
 * and turns a UserInfo's three invite slots into an invite count, a progress bar out of 3 and a
 * single child card. The invite button, the team-manager button, the title bar's left button and
 * events from the child card are all forwarded to the host's handler. Each forwarded message uses
 * the what code MSG and, except for child-card events, carries an "ACTION" string in its Bundle.
 * setMainHandler must be called before any of these events, because every forwarding path calls
 * obtainMessage on mainHandler.
 */
package com.dorranix.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

/**
 * 组建小队界面
 */
public class LayoutTeamCreat extends LinearLayout implements View.OnClickListener {
	private UserInfo user;
	
	/**
	 * 进度条宽度
	 */
	int progresswidth;
	
	TitleBar tbTitle;
	
	TextView tvInventInfo;
	TextView tvTipInfo;
	private int currentItem = -1;
	private Handler mainHandler = null;
	private int MSG;
	int screenWidth;//手机屏幕的宽度
	int screenHeight;//手机屏幕的高度
	LayoutProgressNormal rlProgress;			//进度
	int pbProgressWidth;
	int rlProgressWidth;
	LinearLayout llwelcome;//欢迎信息
	LayoutChildInfo lcChild;
	Button btGoTeamManager;//进入带队菜单
	Button btInvent;
	View vwInventSuc;
	public static final int ACTION_CHILDINFO=10; 

	
	public static final String ACTION_INVENT_NEW = "ACTION_INVENT_NEW";
	
	public static final String ACTION_GO_NEXT = "ACTION_GO_NEXT";
	public static final String ACTION_DEL_INVENT = "ACTION_DELETE_INVENT";
	public static final String ACTION_GET_MESSAGE = "ACTION_GET_MESSAGE";
	public static final String ACTION_SEND_MESSAGE = "ACTION_SEND_MESSAGE";
	
	private boolean asking = false;
	public static String TAG = LayoutTeamCreat.class.getName();
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			Message mymsg = mainHandler.obtainMessage(MSG);
			switch (msg.what) {
			case ACTION_CHILDINFO:
				mymsg.setData(msg.getData());
				mymsg.sendToTarget();
				break;
			default:
				break;
			}

		};
	};

	public LayoutTeamCreat(Context context,AttributeSet attrs) {
		super(context,attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_team_creat, this);
		initView();
	}
	private void initView(){

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		tvInventInfo = (TextView) findViewById(R.id.tvInventInfo);
		tvTipInfo = (TextView) findViewById(R.id.tvTipInfo);
		// Html.fromHtml renders the <b> span as bold inside the tip text.
		tvTipInfo.setText(Html.fromHtml("邀请来的小伙伴成功加入 <b>学生会</b> 后，才能加入你的糖小队"));
		llwelcome = (LinearLayout) findViewById(R.id.llwelcome);

		lcChild = (LayoutChildInfo) findViewById(R.id.lcChild);
		// The child card reports back with what = ACTION_CHILDINFO, which is the code mHandler
		// matches on.
		lcChild.setMainHandler(mHandler, ACTION_CHILDINFO); 

		
		btGoTeamManager = (Button) findViewById(R.id.btGoTeamManager);
		btGoTeamManager.setOnClickListener(this);
		// Starts disabled; setUserInfo enables it only once all three invited children have a
		// level.
		btGoTeamManager.setEnabled(false);
		
		btInvent = (Button) findViewById(R.id.btInvent);
		btInvent.setOnClickListener(this);
		vwInventSuc = findViewById(R.id.vwInventSuc);
		
		tbTitle = (TitleBar) findViewById(R.id.tbTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_message_top, null, "7块糖", 0, null);
		tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			
			@Override
			public void onRightButtonClick() {

			}
			
			@Override
			public void onLeftButtonClick() {
				Message mymsg = mainHandler.obtainMessage(MSG);
				Bundle bund = new Bundle();
				bund.putString("ACTION", ACTION_GET_MESSAGE);
				mymsg.setData(bund);
				mymsg.sendToTarget();
			}
		});
	

		rlProgress = (LayoutProgressNormal) findViewById(R.id.rlProgress);
		// Bar width is the screen width minus 24dp, converted to pixels by SystemInfo.dip2px.
		progresswidth = screenWidth- SystemInfo.dip2px(getContext(), 24);

	}
	/**
	 * Walks slots A, B, C in order; each is empty (id ""), pending (child null or level "") or
	 * joined, and the first slot that is not joined decides the display. Progress equals the
	 * number of joined slots before it, and the card shows the pending child, or the last joined
	 * child when the next slot id is empty. Example: A joined, B id set but getChildB() null gives
	 * "成功邀请1位小伙伴", progress 1/3 and a card for B as slot 2. childCount is only logged.
	 */
	public void setUserInfo(UserInfo user) {
		int childCount = user.getUserUCount()-1;
		Log.i(TAG, "childCount" + childCount);
		// No first invite at all: the welcome panel replaces the child card.
		if(user.getChildAId().equals("")) {
			tvInventInfo.setText("尚未邀请成功");
			rlProgress.setProgress(0, 3,progresswidth);

			llwelcome.setVisibility(VISIBLE);
			lcChild.setVisibility(GONE);
		} else {
			llwelcome.setVisibility(GONE);
			lcChild.setVisibility(VISIBLE);
			
			if (user.getChildA()==null || user.getChildA().getUserUlevel().equals("")) {
				tvInventInfo.setText("尚未邀请成功");
				rlProgress.setProgress(0, 3,progresswidth);

				lcChild.setChildInfo(user.getChildA(), 1);
			}else if (user.getChildBId().equals("")) {
				tvInventInfo.setText("成功邀请1位小伙伴");
				rlProgress.setProgress(1, 3,progresswidth);

				lcChild.setChildInfo(user.getChildA(), 1);
			}
			else if (user.getChildB()==null || user.getChildB().getUserUlevel().equals("")) {
				tvInventInfo.setText("成功邀请1位小伙伴");
				rlProgress.setProgress(1, 3,progresswidth);

				lcChild.setChildInfo(user.getChildB(), 2);
			} else if (user.getChildCId().equals("")) {
				tvInventInfo.setText("成功邀请2位小伙伴");
				rlProgress.setProgress(2, 3,progresswidth);

				lcChild.setChildInfo(user.getChildB(), 2);
			}
			else if (user.getChildC()==null || user.getChildC().getUserUlevel().equals("")) {
				tvInventInfo.setText("成功邀请2位小伙伴");
				rlProgress.setProgress(2, 3,progresswidth);

				lcChild.setChildInfo(user.getChildC(), 3);
			} else {
				// All three slots joined: full bar, card hidden, success view shown and the
				// team-manager button enabled with a new background.
				tvInventInfo.setText("成功邀请3位小伙伴");
				rlProgress.setProgress(3, 3,progresswidth);

				lcChild.setVisibility(GONE);
				vwInventSuc.setVisibility(VISIBLE);
				
				btGoTeamManager.setBackgroundResource(R.drawable.bg_button_red_college);
				btGoTeamManager.setEnabled(true);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The message is obtained before the switch, so clicks on other ids still take one from
		// mainHandler without sending it.
		Message msg = mainHandler.obtainMessage(MSG);
		Bundle bund = new Bundle();
		switch (v.getId()) {
		case R.id.btInvent:
			bund.putString("ACTION", ACTION_INVENT_NEW);
			msg.setData(bund);
			msg.sendToTarget();
			break;
			
		case R.id.btGoTeamManager:
			bund.putString("ACTION", ACTION_GO_NEXT);
			msg.setData(bund);
			msg.sendToTarget();
			break;

		default:
			break;
		}

		
	}
	/**
	 * Stores the target handler and the what code used for every message this view forwards.
	 */
	public void setMainHandler(Handler handler,int msg){
		this.mainHandler = handler;
		this.MSG = msg;
	}
}
