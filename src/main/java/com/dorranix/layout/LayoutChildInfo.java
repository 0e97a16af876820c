/*
 * Shows one invited child's card (avatar, name, a three-step progress row, and buttons to remind,
 * re-invite or invite a new child) and turns each button press into a Message for a
 * parent-supplied Handler. setMainHandler must run before any click, because onClick and
 * sendMessage call mainHandler without a null check. setChildInfo must also run before a reminder
 * can be sent, since sendMessage sends nothing while no child is set. setChildInfo enables
 * controls by the child's level, loads the avatar, calls initprogress for the step row, and reads
 * a per-index SharedPreferences entry that can disable reminders for the day. Each message carries
 * an ACTION string, and all but invite-new also carry this card's index.
 */
package com.dorranix.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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

import com.dorranix.R;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.SystemSetting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LayoutChildInfo extends LinearLayout implements View.OnClickListener {
	public static String TAG = LayoutChildInfo.class.getName();
	
	ImageView ivUserLogo;
	TextView tvUserName;
	ImageView ivUserRegister;
	ImageView ivUserEntrance;
	View ivArriveEntrance;
	ImageView ivSchoolUnion;
	View ivArriveSU;
	Button btNotification;
	Button btReInvent;
	Button btInventNew;
	TextView tvruxue;
	TextView tvunion;
	TextView tvzhuce;
	
	LinearLayout llInventNew;
	/**
	 * Position of this card among the children, set by setChildInfo; it goes into outgoing
	 * messages and into the preferences key "notificatioin" + index.
	 */
	int index;
	
	int screenWidth;
	int screenHeight;
	UserInfo mChild;
	Context mContext;
	private Handler mainHandler = null;
	private int MSG;
	/**
	 * Reminders already sent today as read from preferences; it is only updated when the stored
	 * date matches today's date.
	 */
	int count = 0;
	public LayoutChildInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		LayoutInflater.from(context).inflate(R.layout.layout_invent, this);
		initView();
	}
	
	private void initView(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		ivUserLogo = (ImageView) findViewById(R.id.ivUserLogo);
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		ivUserRegister = (ImageView) findViewById(R.id.ivUserRegister);
		ivUserEntrance = (ImageView) findViewById(R.id.ivUserEntrance);
		ivArriveEntrance = findViewById(R.id.ivArriveEntrance);
		ivSchoolUnion = (ImageView) findViewById(R.id.ivSchoolUnion);
		ivArriveSU = findViewById(R.id.ivArriveSU);
		btNotification = (Button) findViewById(R.id.btNotification);
		btReInvent = (Button) findViewById(R.id.btReInvent);
		btInventNew = (Button) findViewById(R.id.btInventNew);
		llInventNew = (LinearLayout) findViewById(R.id.llInventNew);
		
		tvruxue = (TextView) findViewById(R.id.tvruxue);
		tvunion = (TextView) findViewById(R.id.tvunion);
		tvzhuce = (TextView) findViewById(R.id.tvzhuce);
		
		btInventNew.setOnClickListener(this);
		btNotification.setOnClickListener(this);
		btReInvent.setOnClickListener(this);
		
	}
	
	/**
	 * Builds the reminder request for the Handler: the bundle holds the action, msgtype 1, this
	 * card's index and a single-quoted JSON-like string naming SystemSetting.USERID as sender and
	 * the child as recipient. Nothing is sent while no child or child id is set, and
	 * SystemSetting.CURRENT_USER must be non-null for the title.
	 */
	private void sendMessage() {
		if(mChild != null && mChild.getUserId() != null){
			Message message = mainHandler.obtainMessage(MSG);
			Bundle bund = new Bundle();
			bund.putString("ACTION", "ACTION_SEND_MESSAGE");
			bund.putInt("msgtype", 1);
			bund.putInt("index", index);
			String notiInfo = "时间紧迫哦~抓紧完成糖果学院的任务！加油！";
			String Message1 = "{'t':2015,'c':[{'fromuserid':'"
					+ SystemSetting.USERID + "','touserid':'"
					+ mChild.getUserId() + "','title':'来自"+ SystemSetting.CURRENT_USER.getUserName() +"的提醒消息','message':'" + 
					notiInfo+ "'}]}";
			bund.putString("msg", Message1);
			message.setData(bund);
			message.sendToTarget();
		}

	}


	/**
	 * Binds a user to the card. A null or empty level hides the invite-new row and enables remind
	 * and re-invite; any other level shows the row and disables both. For example, level "" leaves
	 * the row gone and both buttons enabled.
	 */
	public void setChildInfo(UserInfo user, int childindex) {
		index = childindex;
		mChild = user;
		if(mChild.getUserUlevel() == null ){
			llInventNew.setVisibility(View.GONE);
			btNotification.setEnabled(true);
			btReInvent.setEnabled(true);
		}else{
			if( mChild.getUserUlevel().equals("")){
				llInventNew.setVisibility(View.GONE);
				btNotification.setEnabled(true);
				btReInvent.setEnabled(true);
			}else{
				llInventNew.setVisibility(View.VISIBLE);
				btNotification.setEnabled(false);
				btReInvent.setEnabled(false);
			}
		}
		// The avatar is fetched only for a non-empty logo name; otherwise ivUserLogo keeps
		// whatever image it already shows.
		if (mChild.getUserLogo() != null && !mChild.getUserLogo().equals("")) {			
			String imageUrl = SystemSetting.SERVICE_ALIYUN_IMAGE_URL
					+ mChild.getUserLogo();
			Log.i(TAG, imageUrl);
			HttpImageCache image = new HttpImageCache(mContext, imageUrl);
			image.into(ivUserLogo);
		}
		tvUserName.setText(mChild.getUserName());	
		initprogress();
		SharedPreferences conf = mContext.getSharedPreferences(
				"qiketangconfig", Context.MODE_PRIVATE);
		// stored as "yyyy-MM-dd,count" of reminders sent that day
		String note = conf.getString("notificatioin" + index, "");
		if(!note.equals("")){
			Log.i(TAG, "notificatioin" + index + "|"+ note);
			String[] strs = note.split(",");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);
			String today = sdf.format(new Date());
			// For example, a stored value of today's date followed by ",2" gives count 2, so the
			// button turns grey and disabled. A value ending in ",1", or one with an older date,
			// leaves the button as the level check set it.
			if (strs[0].equals(today)) {
				count = Integer.parseInt(strs[1]);
				if(count >= 2){
					btNotification.setBackgroundResource(R.drawable.bg_button_unable);
					btNotification.setEnabled(false);
				}
			}
		}else if(mChild.getUserUlevel() == null || mChild.getUserUlevel().equals("")){
			btNotification.setBackgroundResource(R.drawable.bg_button_blue);
			btNotification.setEnabled(true);
		}
		
	}


	/**
	 * Maps getUserStep to icons, connector lines and label colours. Steps 0 and 1 fill only the
	 * first icon, and step 1 also colours tvzhuce; step 2 fills the second icon and the first
	 * line; step 3 fills everything, but only for a child with a non-empty level. Any other step,
	 * or step 3 without a level, changes nothing, so the views keep their earlier state. For
	 * example, step 2 gives icons filled, filled, empty and lines arrive, unarrive.
	 */
	private void initprogress(){
		if(mChild.getUserStep() == 0){
			ivUserRegister.setImageResource(R.drawable.img_invent_step1_f);
			ivUserEntrance.setImageResource(R.drawable.img_invent_step2_n);
			ivSchoolUnion.setImageResource(R.drawable.img_invent_step3_n);
			
			ivArriveEntrance.setBackgroundResource(R.drawable.img_line_unarrive);
			ivArriveSU.setBackgroundResource(R.drawable.img_line_unarrive);
		}else if(mChild.getUserStep() == 1 ){
			ivUserRegister.setImageResource(R.drawable.img_invent_step1_f);
			ivUserEntrance.setImageResource(R.drawable.img_invent_step2_n);
			ivSchoolUnion.setImageResource(R.drawable.img_invent_step3_n);
			
			ivArriveEntrance.setBackgroundResource(R.drawable.img_line_unarrive);
			ivArriveSU.setBackgroundResource(R.drawable.img_line_unarrive);
			
			tvzhuce.setTextColor(Color.parseColor("#00c7b6"));
		}else if(mChild.getUserStep() == 2){
			ivUserRegister.setImageResource(R.drawable.img_invent_step1_f);
			ivUserEntrance.setImageResource(R.drawable.img_invent_step2_f);
			ivSchoolUnion.setImageResource(R.drawable.img_invent_step3_n);
			
			ivArriveEntrance.setBackgroundResource(R.drawable.img_line_arrive);
			ivArriveSU.setBackgroundResource(R.drawable.img_line_unarrive);
			
			
			tvzhuce.setTextColor(Color.parseColor("#00c7b6"));
			tvruxue.setTextColor(Color.parseColor("#00c7b6"));
		}else if(mChild.getUserStep() == 3 && mChild.getUserUlevel() != null && !mChild.getUserUlevel().equals("") ){
			ivUserRegister.setImageResource(R.drawable.img_invent_step1_f);
			ivUserEntrance.setImageResource(R.drawable.img_invent_step2_f);
			ivSchoolUnion.setImageResource(R.drawable.img_invent_step3_f);
			
			ivArriveEntrance.setBackgroundResource(R.drawable.img_line_arrive);
			ivArriveSU.setBackgroundResource(R.drawable.img_line_arrive);
			
			
			tvzhuce.setTextColor(Color.parseColor("#00c7b6"));
			tvruxue.setTextColor(Color.parseColor("#00c7b6"));
			tvunion.setTextColor(Color.parseColor("#00c7b6"));
		}
	}
	
	@Override
	public void onClick(View v) {
		// Obtained before the switch: re-invite sends it with the action and index, and invite-new
		// sends it with the action alone. The remind case builds its own message in sendMessage.
		Message msg = mainHandler.obtainMessage(MSG);
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.btNotification:
			sendMessage();
			break;
		case R.id.btReInvent:
			bundle.putString("ACTION", "ACTION_DELETE_INVENT");
			bundle.putInt("index", index);
			msg.setData(bundle);
			msg.sendToTarget();
			break;
		case R.id.btInventNew:
			bundle.putString("ACTION", "ACTION_INVENT_NEW");
			msg.setData(bundle);
			msg.sendToTarget();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * The handler receives every message from this card, with what set to msg; call this before
	 * the card can be clicked.
	 */
	public void setMainHandler(Handler handler, int msg) {
		mainHandler = handler;
		MSG = msg;
	}
}
