/*
 * Runs the team-manager screen for a user who already has a team. It shows name, avatar, candy
 * total, member count, the current and next level names, a progress bar toward the next level,
 * three child cards and a tip line chosen by level. setUser drives everything.
 * getTangNameFromLevel maps the level letter to a display name and sets realLevel as a side
 * effect, and getProgress and the tip text then read that field, so it must run first. Title-bar
 * buttons and child-card events are forwarded to the host handler under MSG, so setMainHandler
 * must be called before them.
 */
package com.dorranix.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CircleImageView;

/**
 * 需要知道糖小队等级，已经邀请的小伙伴，级别等信息
 */
public class LayoutTeamManager extends LinearLayout implements View.OnClickListener {
	private UserInfo mUser;
	
	/**
	 * 进度条宽度
	 */
	int progresswidth;
	
	TitleBar tbTitle;
	TextView ivUserName;					//人名
	CircleImageView ivUserLogo;			//头像
	TextView ivUserLevel;
	TextView ivUserCandys;				//糖分
	TextView ivUserChildCount;			//小伙伴数量
	
	TextView tvStartLevel;
	TextView tvEndLevel;
	LayoutProgress layoutProgress;

	LayoutSchoolChild lcChildA;
	LayoutSchoolChild lcChildB;
	LayoutSchoolChild lcChildC;

	TextView tvInfo2;

	private int currentItem = -1;
	private Handler mainHandler = null;
	private int MSG;
	int screenWidth;//手机屏幕的宽度
	int screenHeight;//手机屏幕的高度
	int pbProgressWidth;
	int rlProgressWidth;
	LayoutChildInfo lcChild;
	
	/**
	 * Effective level letter, written only by getTangNameFromLevel; it can differ from the user's
	 * own letter, since "C" falls back to "D" unless all three children have at least 4 members.
	 */
	String realLevel;
	public static final int ACTIOIN_SHOW_CHILD = 1; 

	public static final String ACTIOIN_SHOW_RIGHT_TASK = "ACTIOIN_SHOW_RIGHT_TASK";
	public static final String ACTIOIN_SEND_MESSAGE = "ACTIOIN_SEND_MESSAGE";
	public static final String ACTIOIN_GET_MESSAGE = "ACTIOIN_GET_MESSAGE";
	
	private boolean asking = false;
	public static String TAG = LayoutTeamManager.class.getName();
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTIOIN_SHOW_CHILD:
				Message message = mainHandler.obtainMessage(MSG);
				message.setData(msg.getData());
				message.sendToTarget();
				break;
			
			default:
				break;
					}
		};
	};

	public LayoutTeamManager(Context context,AttributeSet attrs) {
		super(context,attrs);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_team_manager, this);
		initView();
	}
	private void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		ivUserName = (TextView) findViewById(R.id.ivUserName);
		ivUserLogo = (CircleImageView) findViewById(R.id.ivUserLogo);
		ivUserLevel = (TextView) findViewById(R.id.ivUserLevel);
		ivUserCandys = (TextView) findViewById(R.id.ivUserCandys);
		ivUserChildCount = (TextView) findViewById(R.id.ivUserChildCount);
		
		tvStartLevel = (TextView) findViewById(R.id.tvStartLevel);
		tvEndLevel = (TextView) findViewById(R.id.tvEndLevel);
		layoutProgress = (LayoutProgress) findViewById(R.id.layoutProgress);
		lcChildA = (LayoutSchoolChild) findViewById(R.id.lcChildA);
		lcChildB = (LayoutSchoolChild) findViewById(R.id.lcChildB);
		lcChildC = (LayoutSchoolChild) findViewById(R.id.lcChildC);
		
		tvInfo2 = (TextView) findViewById(R.id.tvInfo2);

		
		tbTitle = (TitleBar) findViewById(R.id.tbTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_message_top, null, "7块糖", R.drawable.bg_button_task, null);
		tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
		// Resizes the right (task) button to 17dp by 22dp.
		tbTitle.setRightButtonLayout(SystemInfo.dip2px(getContext(), 17),SystemInfo.dip2px(getContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			
			@Override
			public void onRightButtonClick() {
				Message msg = mainHandler.obtainMessage(MSG);
				Bundle bund = new Bundle();
				bund.putString("ACTION", ACTIOIN_SHOW_RIGHT_TASK);
				msg.setData(bund);
				msg.sendToTarget();
			}
			
			@Override
			public void onLeftButtonClick() {
				Message msg = mainHandler.obtainMessage(MSG);
				Bundle bund = new Bundle();
				bund.putString("ACTION", ACTIOIN_GET_MESSAGE);
				msg.setData(bund);
				msg.sendToTarget();
			}
		});
		// Fixed bar width of 235dp, independent of screen size.
		progresswidth= SystemInfo.dip2px(getContext(), 235);
	}
	
	public void setUser(UserInfo user) {
		mUser = user;
		// Must come before getProgress and the realLevel checks below, because this call assigns
		// realLevel.
		String currentLevel = getTangNameFromLevel(mUser);
		ivUserName.setText(mUser.getUserName());
		ivUserLevel.setText("级别：" + currentLevel);
		ivUserCandys.setText(mUser.getUserIncomeUmbrellaTotal()+"");
		ivUserChildCount.setText(mUser.getUserUCount() + "");
		tvStartLevel.setText(currentLevel);
		// The next name is derived from the display name, so a "C" user shown as 棒棒糖 gets 巧克力糖 as
		// the next level.
		tvEndLevel.setText(getNextLeveNamel(currentLevel));
		String strProgress = getProgress(mUser);
		// getProgress returns "progress;max", e.g. "4;9", which is split and parsed into the two
		// ints.
		int progress = Integer.parseInt(strProgress.split(";")[0]);
		int max = Integer.parseInt(strProgress.split(";")[1]);
		
		layoutProgress.setProgress(progress,max,progresswidth);
		
		// The avatar loads only for a non-empty logo path, appended to the image base URL.
		if(mUser.getUserLogo()!=null&&!mUser.getUserLogo().equals("")) {
			String url = SystemSetting.SERVICE_ALIYUN_IMAGE_URL + mUser.getUserLogo();
			HttpImageCache image = new HttpImageCache(getContext(), url);
			image.into(ivUserLogo);
		}

		// A card is filled and given mHandler only when its child exists; a null slot leaves that
		// card as inflated.
		if (mUser.getChildA()!=null)
		{
			lcChildA.setChildInfo(mUser.getChildA(), 1);
			lcChildA.setMainHandler(mHandler, ACTIOIN_SHOW_CHILD);
		}
		if (mUser.getChildB()!=null)
		{
			lcChildB.setChildInfo(mUser.getChildB(), 2);
			lcChildB.setMainHandler(mHandler, ACTIOIN_SHOW_CHILD);
		}
		if (mUser.getChildC()!=null)
		{
			lcChildC.setChildInfo(mUser.getChildC(), 3);
			lcChildC.setMainHandler(mHandler, ACTIOIN_SHOW_CHILD);
		}
			
		// Tips exist only for D, C, B and A; for E and X, tvInfo2 keeps its existing text.
		if (realLevel.equals("D"))
		{
			tvInfo2.setText("3个小伙伴都组建起他的糖小队后，你就可以升级为巧克力糖啦！");
		}
		else if (realLevel.equals("C"))
		{
			tvInfo2.setText("努力让你的小伙伴成为巧克力糖吧，这样你离糖葫芦就进了一步！");
		}
		else if (realLevel.equals("B"))
		{
			tvInfo2.setText("让你的小伙伴都成为糖葫芦，很快你就可以成为统领全局的糖老大！");
		}
		else if (realLevel.equals("A"))
		{
			tvInfo2.setText("当你的小伙伴成为糖老大后，你就顺利毕业啦！");
		}
	}

	@Override
	public void onClick(View v) {
		// This class registers itself on no view, and its only case does nothing.
		switch (v.getId()) {
		case R.id.btGoTeamManager:
			break;

		default:
			break;
		}

		
	}
	public void setMainHandler(Handler handler,int msg){
		this.mainHandler = handler;
		this.MSG = msg;
	}
	
	
	/**
	 * 根据用户Level，获取用户所在等级，来显示
	 * @param user
	 * @return
	 */
	private String getTangNameFromLevel(UserInfo user) {
		String strTang = "";
		// Any letter not listed returns "" and leaves realLevel as it was.
		if(user.getUserUlevel().equals("E")) {
			realLevel="E";
			strTang = "小奶糖";
		} else if(user.getUserUlevel().equals("D")) {
			realLevel="D";
			strTang = "棒棒糖";
		} else if(user.getUserUlevel().equals("C")) {
			// C holds only with all three children present and each having a member count of at
			// least 4; counts 4, 4, 3 give "D"/棒棒糖.
			if (user.getChildA()==null || user.getChildB()==null || user.getChildC()==null) {
				realLevel="D";
				strTang = "棒棒糖";
			}
			else if (user.getChildA().getUserUCount()>=4 && user.getChildB().getUserUCount()>=4 && user.getChildC().getUserUCount()>=4) {
				realLevel="C";
				strTang = "巧克力糖";
			} else {
				realLevel="D";
				strTang = "棒棒糖";
			}
		} else if(user.getUserUlevel().equals("B")) {
			realLevel="B";
			strTang = "糖葫芦";
		} else if(user.getUserUlevel().equals("A")) {
			realLevel="A";
			strTang = "糖老大";
		}
		else if(user.getUserUlevel().equals("X")) {
			realLevel="X";
			strTang = "毕业";
		}
		
		return strTang;
	}
	
	/**
	 * Maps a display name to the next one; 毕业 or an unknown name gives "".
	 */
	private String getNextLeveNamel(String level) {
		String strLevel = "";
		if (level.equals("小奶糖"))
		{
			strLevel ="棒棒糖";
		}else if (level.equals("棒棒糖"))
		{
			strLevel ="巧克力糖";
		}else if (level.equals("巧克力糖"))
		{
			strLevel ="糖葫芦";
		}else if (level.equals("糖葫芦"))
		{
			strLevel ="糖老大";
		}else if (level.equals("糖老大"))
		{
			strLevel ="毕业";
		}
		return strLevel;
	}
	
	/**
	 * Builds "progress;max" from realLevel and the children's counts and levels; a realLevel other
	 * than D, C, B or A yields "0;0".
	 */
	private String getProgress(UserInfo user) {
		int progress = 0;
		int maxcount = 0;
		// Each child contributes its members beyond itself, capped at 3, for a max of 9; counts 2,
		// 4, 1 give 1 + 3 + 0 = "4;9".
		if (realLevel.equals("D"))
		{
			if (user.getChildA().getUserUCount()<4)
				progress += (user.getChildA().getUserUCount()-1);
			else
				progress += 3;
			if (user.getChildB().getUserUCount()<4)
				progress += (user.getChildB().getUserUCount()-1);
			else
				progress += 3;
			if (user.getChildC().getUserUCount()<4)
				progress += (user.getChildC().getUserUCount()-1);
			else
				progress += 3;
			maxcount = 9;
		}
		else if (realLevel.equals("C"))
		{
			// Java integer division: a count of 30 gives (30 - 14) / 4 = 4, and a count of 11
			// gives -3 / 4 = 0.
			progress = (user.getUserUCount() - 14)/4;
			int levelProgress=0;
			// This counts children whose level is C or higher.
			if ( UserInfo.levelRank(user.getChildA().getUserUlevel()) >= UserInfo.levelRank("C"))
				levelProgress++;
			if ( UserInfo.levelRank(user.getChildB().getUserUlevel()) >= UserInfo.levelRank("C"))
				levelProgress++;
			if ( UserInfo.levelRank(user.getChildC().getUserUlevel()) >= UserInfo.levelRank("C"))
				levelProgress++;
			
			// Three qualifying children count as only 2, so with a count of 30 the result is 4 + 2
			// = "6;15".
			if (levelProgress==3)
				levelProgress = 2;
			
			progress += levelProgress;
			
			
			
			maxcount=15;
		}
		else if (realLevel.equals("B"))
		{
			// Integer division. A count of 62 gives (62 - 14) / 24 = 2, and each child whose level
			// is B or higher adds 1, for a max of 27.
			progress = (user.getUserUCount() - 14)/24;
			if ( UserInfo.levelRank(user.getChildA().getUserUlevel()) >= UserInfo.levelRank("B"))
				progress++;
			if ( UserInfo.levelRank(user.getChildB().getUserUlevel()) >= UserInfo.levelRank("B"))
				progress++;
			if ( UserInfo.levelRank(user.getChildC().getUserUlevel()) >= UserInfo.levelRank("B"))
				progress++;
			maxcount=27;
		} 
		else if (realLevel.equals("A"))
		{
			// One point for each child at level A or higher, out of 3.
			if ( UserInfo.levelRank(user.getChildA().getUserUlevel()) >= UserInfo.levelRank("A"))
				progress++;
			if ( UserInfo.levelRank(user.getChildB().getUserUlevel()) >= UserInfo.levelRank("A"))
				progress++;
			if ( UserInfo.levelRank(user.getChildC().getUserUlevel()) >= UserInfo.levelRank("A"))
				progress++;
			maxcount=3;
		}
		
		Log.i(TAG, progress+";"+maxcount);
		return progress+";"+maxcount;
	}
	
}
