/*
 * Shows the signed-in user's progress toward inviting three partners and lets them invite, remind
 * or drop one. The layout is inflated and bound in initView, which ends in setUserInfo; that
 * method reads the three child slots of the shared SystemSetting.CURRENT_USER, picks the progress
 * text, the bar value and which child lcChild shows, and remembers that slot in currentuserId.
 * LayoutChildInfo reports its buttons back through mHandler, which opens the remind or drop
 * dialogs or the share popup. Those send JSON requests through AsyncSocketClient and redraw with
 * setUserInfo when the reply has status 0. The code casts mContext to ActivityMainNew in several
 * places, so it must be that activity.
 */
package com.dorranix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.ActivityMainNew;
import com.dorranix.ActivityMessageHome;
import com.dorranix.R;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.AsyncSocketClient.HttpResponseHandler;
import com.dorranix.layout.LayoutChildInfo;
import com.dorranix.layout.LayoutProgressNormal;
import com.dorranix.layout.LayoutTeamCreat;
import com.dorranix.layout.TitleBar;
import com.dorranix.layout.TitleBar.TitleBarListener;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomViewPager;
import com.dorranix.widget.QR;
import com.dorranix.widget.ShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on its own two buttons in onClick; every other listener is wired in initView or
 * in the dialogs.
 */
public class CollegeUnionFragment extends Fragment implements OnClickListener {
	
	public  static String TAG=LayoutTeamCreat.class.getName();
	View vwBlackScreen;
	TitleBar tbTitle;
	TextView tvInventInfo;
	TextView tvTipInfo;
	LinearLayout llwelcome;
	LayoutChildInfo lcChild;
	LayoutProgressNormal rlProgress;
	Button btGoTeamManager;
	Button btInvent;
	View vwInventSuc;
	/**
	 * Pixel width handed to rlProgress.setProgress, set in initView as screen width minus dip2px
	 * of 24; for example a 1080-pixel screen where dip2px gives 72 yields 1008.
	 */
	int progresswidth;
	int rlProgressWidth;
	/**
	 * Slot of the child now shown in lcChild: 1, 2 or 3 for child A, B or C. It starts at 0, is
	 * written only by setUserInfo, and also keys the per-child reminder entry in preferences.
	 */
	private int currentuserId;
	int pbProgressWidth;
	private Context mContext;
	private View view;
	/**
	 * Message.what that lcChild uses to reach mHandler; the message Bundle's ACTION string then
	 * carries one of the action constants below.
	 */
	public static final int ACTION_CHILDINFO = 10;
	public static final String ACTION_GO_NEXT = "ACTION_GO_NEXT";
	public static final String ACTION_SEND_MESSAGE = "ACTION_SEND_MESSAGE";
	public static final String ACTION_DEL_INVENT = "ACTION_DELETE_INVENT";
	public static final String ACTION_INVENT_NEW = "ACTION_INVENT_NEW";
	public static final String ACTION_GET_MESSAGE = "ACTION_GET_MESSAGE";
	CustomViewPager collegelist;
	// 屏幕宽度
	int screenWidth;
	// 屏幕高度
	int screenHeight;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated root is kept in view because initView, the handler and the share popup all
		// look up children or anchor on it.
		view=inflater.inflate(R.layout.layout_team_creat, container, false);
		initView();
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Runs initView again on each start, so the bindings and setUserInfo's slot choice are
		// redone from CURRENT_USER every time the fragment starts.
		initView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// initView has already run by now, so any context it needed had to come from setContext;
		// this fallback only serves calls made later.
		if(mContext==null){
			mContext = (com.dorranix.util.SystemSetting.mAppContext);
		}
	}
    

    
	/**
	 * Should be called before the view is created, because initView passes mContext to dip2px and
	 * setUserInfo casts it to ActivityMainNew.
	 */
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	private void initView(){
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		tvInventInfo=(TextView)view.findViewById(R.id.tvInventInfo);
		tvTipInfo=(TextView)view.findViewById(R.id.tvTipInfo);
		tvTipInfo.setText(Html.fromHtml("邀请来的小伙伴成功加入 <b>学生会</b> 后，才能加入你的糖小队"));
		llwelcome=(LinearLayout)view.findViewById(R.id.llwelcome);
		lcChild=(LayoutChildInfo)view.findViewById(R.id.lcChild);
		// Hands lcChild the handler and ACTION_CHILDINFO so its button presses arrive in mHandler
		// under that what code.
		lcChild.setMainHandler(mHandler,ACTION_CHILDINFO);
		btGoTeamManager=(Button)view.findViewById(R.id.btGoTeamManager);
		btGoTeamManager.setOnClickListener(this);
		// Starts disabled on every bind; only setUserInfo's branch where all three children have a
		// level enables it.
		btGoTeamManager.setEnabled(false);
		

		btInvent=(Button)view.findViewById(R.id.btInvent);
		btInvent.setOnClickListener(this);
		
		vwInventSuc=(View)view.findViewById(R.id.vwInventSuc);
		tbTitle=(TitleBar)view.findViewById(R.id.tbTitle);
		
		tbTitle.showTitleInfo(R.drawable.bg_button_message_top, null, "7块糖", 0, null);
		// Reflects SystemSetting.hasNewMessage as read at bind time; the badge is refreshed
		// whenever initView runs again.
		tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
		tbTitle.setTitleBarListener(new TitleBarListener() {
			@Override
			public void onRightButtonClick() {

			}
			
			@Override
			public void onLeftButtonClick() {
				showMessage();
			}
		});
		rlProgress=(LayoutProgressNormal)view.findViewById(R.id.rlProgress);
		progresswidth=screenWidth-SystemInfo.dip2px(mContext, 24);
		vwBlackScreen=(View)view.findViewById(R.id.vwCollegeScreen);
		// Must come last: it writes to the views found above and reads progresswidth.
		setUserInfo();
	}
	
	private void showMessage(){
		Intent intent=new Intent();
		intent.setComponent(new ComponentName(mContext,ActivityMessageHome.class));
		// Opens ActivityMessageHome for a result under request code 10.
		startActivityForResult(intent,10);
	}
	private boolean getchild=false;
	/**
	 * Built with the no-argument Handler constructor, so it is tied to the looper of the thread
	 * that creates the fragment. Only ACTION_CHILDINFO is handled; the three action checks are
	 * separate ifs, but one action string can match at most one of them.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			
				case ACTION_CHILDINFO : 
					String action=msg.getData().getString("ACTION");
					if(ACTION_SEND_MESSAGE.equals(action)){
						String sendmsg=msg.getData().getString("msg");
						// getCurrentChild follows the slot setUserInfo chose, so the name in the
						// prompt is the child lcChild is showing.
						UserInfo currentUser=getCurrentChild();
						String title="是否要提醒"+currentUser.getUserName()+"抓紧完成任务？";
						// sendmsg is the request body that lcChild built; it is sent unchanged if
						// the user confirms.
						showAlert("每日可提醒2次",title,"立即提醒","取消",sendmsg);
					}
					if(ACTION_DEL_INVENT.equals(action)){
						UserInfo currentUser=getCurrentChild();
						String content="确定要放弃"+currentUser.getUserName()+"，重新邀请别人吗？";
						showDeleteChildAlert("",content,"重新邀请","取消");
					}
					if(ACTION_INVENT_NEW.equals(action)){
						showSharewindow(view);
					}
					break;
			}
		}
	};
	
	/**
	 * Asks the server, with request type 2013 and SystemSetting.USERID, for the user's tree of
	 * invited users and rebuilds CURRENT_USER's child slots from it. The reply is acted on only
	 * when status is 0; failures and other statuses leave the stored user as it was. In this class
	 * it runs after deleteChild succeeds.
	 */
	private void getUserUmbrella() {

		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = new String[2];
		params[0] = "comapi";
		params[1] ="";
		params[1] = "{'t':2013,'c':[{'userid':'"+SystemSetting.USERID+"'}]}";
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
			@Override
			public void onFailure(int code, Throwable error) {
			}
			@Override
			public void onSuccess(int code, String result) {
				try {
					Log.i("TAGCollege", result);
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					try {
					if (status == 0) {
						JSONObject message=json.getJSONObject("message");
						// Only the count, level and income of the user node are merged into
						// CURRENT_USER; its name, id and logo stay as they were.
						getUserFromJson(message.getJSONObject("user"),SystemSetting.CURRENT_USER);
						JSONArray array=message.getJSONArray("childs");
						
						// All three slots are cleared first so no stale child survives: if the
						// reply lists one child, B and C end with null and an empty id, which
						// setUserInfo reads as not invited.
						SystemSetting.CURRENT_USER.setChildA(null);
						SystemSetting.CURRENT_USER.setChildB(null);
						SystemSetting.CURRENT_USER.setChildC(null);
						SystemSetting.CURRENT_USER.setChildAId("");
						SystemSetting.CURRENT_USER.setChildBId("");
						SystemSetting.CURRENT_USER.setChildCId("");
						// Entries map by position, index 0 to A, 1 to B and 2 to C, and the same
						// for each child's own childs array one level down; entries past the third
						// are parsed but not stored.
						for(int i=0;i<array.length();i++){
							JSONObject cJson=array.getJSONObject(i);
							UserInfo cUser=getUserFromJson(cJson);
							JSONArray cArray=cJson.getJSONArray("childs");
							for(int j=0;j<cArray.length();j++){
								JSONObject gJson=cArray.getJSONObject(j);
								UserInfo gUser=getUserFromJson(gJson);
								if(j==0){
									cUser.setChildA(gUser);
									cUser.setChildAId(gUser.getUserId());
								}else if(j==1){
									cUser.setChildB(gUser);
									cUser.setChildBId(gUser.getUserId());
								}else if(j==2){
									cUser.setChildC(gUser);
									cUser.setChildCId(gUser.getUserId());
								}
							}
							if(i==0){
								SystemSetting.CURRENT_USER.setChildA(cUser);
								SystemSetting.CURRENT_USER.setChildAId(cUser.getUserId());
							}else if(i==1){
								SystemSetting.CURRENT_USER.setChildB(cUser);
								SystemSetting.CURRENT_USER.setChildBId(cUser.getUserId());
							}else if(i==2){
								SystemSetting.CURRENT_USER.setChildC(cUser);
								SystemSetting.CURRENT_USER.setChildCId(cUser.getUserId());
							}
						}
						// The rebuilt user is saved through UserDAO before the screen is redrawn
						// from it.
						UserDAO uDAO = new UserDAO(mContext);
						uDAO.saveUser(SystemSetting.CURRENT_USER);
						getchild=true;
						CollegeUnionFragment.this.setUserInfo();
					}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Builds a fresh UserInfo from one tree node. Fields are read in order and a missing or
	 * mistyped key throws JSONException, which is only printed, so every field from that key on
	 * keeps its default; a node without vipstep, for example, keeps name, id, count and level but
	 * gets no step, logo or income.
	 */
	private UserInfo getUserFromJson(JSONObject cUser){
		UserInfo user=new UserInfo();
		try {
			Log.i("cUser",cUser.toString());
			user.setUserName(cUser.getString("userName"));
			user.setUserId(cUser.getString("userId"));
			user.setUserUCount(cUser.getInt("childCount"));
			user.setUserUlevel(cUser.getString("userLevel"));
			Log.i("lelvel",cUser.getString("userLevel"));
			user.setUserStep(cUser.getInt("vipstep"));
			user.setUserLogo(cUser.getString("image"));
			user.setUserIncomeUmbrellaTotal(cUser.getInt("userIncomeUm"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Overwrites only count, level and income on an existing UserInfo; a bad key stops the copy at
	 * that point in the same way.
	 */
	private void getUserFromJson(JSONObject cUser,UserInfo user){
		try {
			user.setUserUCount(cUser.getInt("childCount"));
			user.setUserUlevel(cUser.getString("userLevel"));
			user.setUserIncomeUmbrellaTotal(cUser.getInt("userIncomeUm"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks slots A, B, C in order. A slot with an id but a null object or empty level is a
	 * pending invite: lcChild shows it and the count is the completed slots before it. An empty id
	 * ends the walk and leaves the last completed child on lcChild, and an empty A shows the
	 * welcome panel instead. Example: A has a level, B has an id but an empty level, so the text
	 * says one partner, the bar is 1 of 3, currentuserId is 2 and lcChild shows B.
	 */
	private void setUserInfo(){
		UserInfo user =SystemSetting.CURRENT_USER;
		// Server count minus one, used here only for the log line.
		int childCount=user.getUserUCount()-1;
		Log.i(TAG, "childCount"+childCount);
			// Re-registers the share handlers on every redraw, which casts mContext to
			// ActivityMainNew.
			initSocialSDK();
			Log.i(TAG, "getChildAId"+user.getChildAId());
			if(user.getChildAId().equals("")){
				tvInventInfo.setText("尚未邀请成功");
				rlProgress.setProgress(0, 3,progresswidth);
				llwelcome.setVisibility(View.VISIBLE);
				lcChild.setVisibility(View.GONE);
			}else{
				llwelcome.setVisibility(View.GONE);
				lcChild.setVisibility(View.VISIBLE);
				// A null child object is treated like an empty level, and that null is passed on
				// to lcChild.
				if(user.getChildA()==null || user.getChildA().getUserUlevel().equals("")){
					tvInventInfo.setText("尚未邀请成功");
					rlProgress.setProgress(0, 3,progresswidth);
					currentuserId=1;
					lcChild.setChildInfo(user.getChildA(),1);
				}else{
					if(user.getChildBId().equals("")){
						tvInventInfo.setText("成功邀请1位小伙伴");
						rlProgress.setProgress(1, 3,progresswidth);
						currentuserId=1;
						lcChild.setChildInfo(user.getChildA(),1);
					}else{
						if(user.getChildB()==null || user.getChildB().getUserUlevel().equals("")){
							tvInventInfo.setText("成功邀请1位小伙伴");
							rlProgress.setProgress(1, 3,progresswidth);
							currentuserId=2;
							lcChild.setChildInfo(user.getChildB(),2);
						}else{
							if(user.getChildCId().equals("")){
								tvInventInfo.setText("成功邀请2位小伙伴");
								rlProgress.setProgress(2, 3,progresswidth);
								currentuserId=2;
								lcChild.setChildInfo(user.getChildB(),2);
							}else{
								if(user.getChildC()==null || user.getChildC().getUserUlevel().equals("")){
									tvInventInfo.setText("成功邀请2位小伙伴");
									rlProgress.setProgress(2, 3,progresswidth);
									currentuserId=3;
									lcChild.setChildInfo(user.getChildC(),3);
								}else{
									// All three complete: lcChild is hidden, the success view
									// shown, and the team button gets its active background and is
									// enabled; currentuserId keeps whatever value it had before.
									tvInventInfo.setText("成功邀请3位小伙伴");
									rlProgress.setProgress(3, 3,progresswidth);
									lcChild.setVisibility(View.GONE);
									vwInventSuc.setVisibility(View.VISIBLE);
									btGoTeamManager.setBackgroundResource(R.drawable.bg_button_red_college);
									btGoTeamManager.setEnabled(true);
								}
							}
						}
					}
				}
			}
		
	}
	

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btInvent:						//选择邀请链接方式
				showSharewindow(view);
				break;
			case R.id.btGoTeamManager:
				// Stores 4 under candystep in the qiketangconfig preferences before switching;
				// commit writes synchronously.
				SharedPreferences share=mContext.getSharedPreferences("qiketangconfig",Context.MODE_PRIVATE);
				share.edit().putInt("candystep", 4).commit();
				// The host activity's getFragment(4) does the switch; a context that is not
				// ActivityMainNew makes this cast throw ClassCastException.
				ActivityMainNew parent = (ActivityMainNew)mContext;
				parent.getFragment(4);
				break;
		}
	}
	
	/**
	 * Maps currentuserId to child A, B or C of CURRENT_USER; any other value, including the
	 * initial 0, returns null.
	 */
	private UserInfo getCurrentChild(){
		UserInfo currentUser=null;
		if(currentuserId==1){
			currentUser=SystemSetting.CURRENT_USER.getChildA();
		}
		if(currentuserId==2){
			currentUser=SystemSetting.CURRENT_USER.getChildB();
		}
		if(currentuserId==3){
			currentUser=SystemSetting.CURRENT_USER.getChildC();
		}
		return currentUser;
	}
	
	/**
	 * Shows a yes/no dialog of 260 by 140 dp; title goes to quest_title and msg to quest_tipInfo.
	 * Only the yes button sends, so sendmessage is copied into a final local that its listener can
	 * read.
	 */
	private void showAlert(String title,String msg,String yesStr,String noStr,String sendmessage){
		final String sendmsg=sendmessage;
		// This local view shadows the fragment's root field; the dialog body is a fresh layout
		// with no parent.
		View view= ((ActivityMainNew)mContext).getLayoutInflater().inflate(R.layout.custom_dialog_yes_no, null);
		TextView alert_title= (TextView)view.findViewById(R.id.quest_title);
		TextView alert_info= (TextView)view.findViewById(R.id.quest_tipInfo);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnYes=(Button)view.findViewById(R.id.quest_button_ok);
		btnYes.setText(yesStr);
		Button btnNo=(Button)view.findViewById(R.id.quest_button_cancel);
		btnNo.setText(noStr);
		
		final ShareDialog builder=new ShareDialog(mContext, SystemInfo.dip2px(mContext, 260), SystemInfo.dip2px(mContext, 140), view,R.style.dialog);
		builder.show();
		
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
				sendNotifiMessage(sendmsg);
			}
		});
		btnNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}

	
	/**
	 * Posts the request body that lcChild built. On status 0 it toasts the child's name, records
	 * today's reminder in preferences and redraws; on failure it only toasts.
	 */
	private void sendNotifiMessage(String msg) {
		String[] params = new String[2];
		params[0] = "comapi";
		params[1] ="";
		params[1] = msg;
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
			@Override
			public void onFailure(int code, Throwable error) {
				Toast.makeText(mContext, "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					if (status == 0) {
						UserInfo currentUser=getCurrentChild();
						String taskInfo="已经成功提醒"+currentUser.getUserName();
						Toast.makeText(mContext, taskInfo, Toast.LENGTH_SHORT).show();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						String today=sdf.format(new Date());
						// The key is notificatioin plus the slot number, e.g. notificatioin2 for
						// child B. An empty entry becomes today's yyyy-MM-dd date followed by
						// ",1"; any existing entry is replaced by today's date followed by ",2",
						// whatever date it held before.
						String notificatioin=mContext.getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE).getString("notificatioin"+currentuserId, "");
						if(notificatioin.equals("")){
							mContext.getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE).edit().putString("notificatioin"+currentuserId, today+",1").commit();
						}else{
							mContext.getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE).edit().putString("notificatioin"+currentuserId, today+",2").commit();;
						}
						// Redraws from CURRENT_USER once the entry is stored.
						setUserInfo();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * First of two confirmations before a child is removed; its yes button opens
	 * showDeleteChildCommit instead of acting.
	 */
	private void showDeleteChildAlert(String title,String msg,String yesStr,String noStr){
		View view= ((ActivityMainNew)mContext).getLayoutInflater().inflate(R.layout.custom_dialog_yes_no, null);
		TextView alert_title= (TextView)view.findViewById(R.id.quest_title);
		TextView alert_info= (TextView)view.findViewById(R.id.quest_tipInfo);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnYes=(Button)view.findViewById(R.id.quest_button_ok);
		btnYes.setText(yesStr);
		Button btnNo=(Button)view.findViewById(R.id.quest_button_cancel);
		btnNo.setText(noStr);
		
		final ShareDialog builder=new ShareDialog(mContext, SystemInfo.dip2px(mContext, 260), SystemInfo.dip2px(mContext, 140), view,R.style.dialog);
		builder.show();
		
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
				showDeleteChildCommit("","再次确认，是否重新邀请？","重新邀请","取消");
			}
		});
		btnNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}
	
	/**
	 * Second confirmation; only its yes button reaches deleteChild.
	 */
	private void showDeleteChildCommit(String title,String msg,String yesStr,String noStr){
		View view= ((ActivityMainNew)mContext).getLayoutInflater().inflate(R.layout.custom_dialog_yes_no, null);
		TextView alert_title= (TextView)view.findViewById(R.id.quest_title);
		TextView alert_info= (TextView)view.findViewById(R.id.quest_tipInfo);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnYes=(Button)view.findViewById(R.id.quest_button_ok);
		btnYes.setText(yesStr);
		Button btnNo=(Button)view.findViewById(R.id.quest_button_cancel);
		btnNo.setText(noStr);
		
		final ShareDialog builder=new ShareDialog(mContext, SystemInfo.dip2px(mContext, 260), SystemInfo.dip2px(mContext, 140), view,R.style.dialog);
		builder.show();
		
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
				deleteChild();
			}
		});
		btnNo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}
	
	/**
	 * Sends request type 2017 with the shown child's userId. The child is captured before sending
	 * so the success toast names the removed child; on status 0 getUserUmbrella refetches the
	 * tree, and that redraws the screen.
	 */
	private void deleteChild() {
		String[] params = new String[2];
		params[0] = "comapi";
		params[1] ="";
		final UserInfo currentUser=getCurrentChild();
		params[1] = "{'t':2017,'c':[{'userid':'"+currentUser.getUserId()+"'}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
			@Override
			public void onFailure(int code, Throwable error) {
				Toast.makeText(mContext, "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					if (status == 0) {
						Toast.makeText(mContext, "成功解除与" + currentUser.getUserName()+ "关系", Toast.LENGTH_SHORT).show();
						getUserUmbrella();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	@SuppressWarnings("deprecation")
	private void showSharewindow(View v) {
		vwBlackScreen.setVisibility(View.VISIBLE);
		LayoutParams layoutparam=new LayoutParams(LayoutParams.MATCH_PARENT,SystemInfo.dip2px(mContext,180));
		LayoutInflater selector = ((ActivityMainNew)mContext).getLayoutInflater();
		View layout=selector.inflate(R.layout.popu_invent_school, null);
		layout.setLayoutParams(layoutparam);
		// These listeners read the popupWindow field when clicked, which is after it is assigned
		// below, not when they are created.
		layout.findViewById(R.id.btcancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss(); 
			}
		});
		
		layout.findViewById(R.id.btInventQQ).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss(); 
				UMImage image = new UMImage(mContext, R.drawable.ic_launcher);
				SHARE_MEDIA platform=SHARE_MEDIA.QQ;
				QQShareContent QQContent=new QQShareContent();
				QQContent.setShareContent(shareContent);
				QQContent.setTitle("7块糖");
				// Every choice uses the same link, BASE_SHARE_URL plus ?u= and the user id; for
				// USERID 42 the suffix is ?u=42.
				QQContent.setTargetUrl(SystemSetting.BASE_SHARE_URL+"?u="+SystemSetting.USERID);
				QQContent.setShareImage(image);
				
				mController.setShareMedia(QQContent);
				// The outcome comes back through mShareListener.
				mController.directShare(mContext, platform, mShareListener);
			}
		});
		layout.findViewById(R.id.btInventWechat).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss(); 
				UMImage image = new UMImage(mContext, R.drawable.ic_um_share);
				SHARE_MEDIA platform=SHARE_MEDIA.WEIXIN;
				WeiXinShareContent weixinContent = new WeiXinShareContent();
				weixinContent.setShareContent(shareContent);
				weixinContent.setTitle("7块糖");
				weixinContent.setTargetUrl(SystemSetting.BASE_SHARE_URL+"?u="+SystemSetting.USERID);
				weixinContent.setShareImage(image);
				mController.setShareMedia(weixinContent);
				mController.directShare(mContext, platform, mShareListener);
			}
		});

		layout.findViewById(R.id.btInventLink).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss(); 
				ClipboardManager c = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);  
				// Copies the plain link text to the clipboard and confirms with a long toast.
				c.setText(SystemSetting.BASE_SHARE_URL+"?u="+SystemSetting.USERID) ;  
			    Toast.makeText(mContext, "分享链接已经复制到剪贴板", Toast.LENGTH_LONG).show();  									
			}
		});
		
		
		
		layout.findViewById(R.id.btInventCode).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss(); 
				String url=SystemSetting.BASE_SHARE_URL+"?u="+SystemSetting.USERID;
				// Builds a bitmap from the same link with QR.createImage and keeps it in QRbitmap,
				// which showQR reads.
				QRbitmap = QR.createImage(url);
				showQR();
			}
		});
		popupWindow = new PopupWindow(layout);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(SystemInfo.dip2px(mContext,180));
		popupWindow.setFocusable(true);
		// With a background drawable set, a focusable, outside-touchable popup is dismissed by a
		// tap outside it, which also fires the dismiss listener.
		popupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setFocusable(true);
		popupWindow.update();
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		// Anchored on the fragment root passed in as v, at bottom center with no offset.
		popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER,0,0);
		popupWindow.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss() {
				vwBlackScreen.setVisibility(View.GONE);
			}
		});
	}
	
	
	/**
	 * Body text for both social shares; each platform gets its title set separately.
	 */
	String shareContent="和小伙伴玩转7块糖，让糖衣炮弹来的更猛烈些吧!";
	/**
	 * Social service instance obtained under the descriptor com.umeng.share; initSocialSDK
	 * configures it and the QQ and WeChat buttons share through it.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	private Bitmap QRbitmap = null;
	PopupWindow popupWindow;
	/**
	 * Shows QRbitmap, set just before by the code choice, in a 300 dp dialog; the image is 290 dp
	 * with 10-pixel margins, since setMargins takes pixels.
	 */
	private void showQR(){
		LinearLayout layout = new LinearLayout(mContext);
		layout.setBackgroundColor(Color.argb(50, 200, 200, 200));
		LayoutParams layoutparam=new LayoutParams(SystemInfo.dip2px(mContext,300),SystemInfo.dip2px(mContext,300));
		layout.setLayoutParams(layoutparam);
		ImageView imageview = new ImageView(layout.getContext());
		imageview.setImageBitmap(QRbitmap);
		LayoutParams lp = new LayoutParams(SystemInfo.dip2px(mContext,290),SystemInfo.dip2px(mContext,290));
		lp.setMargins(10, 10, 10, 10);
		imageview.setLayoutParams(lp);
		layout.addView(imageview);
		ShareDialog builder = new ShareDialog(mContext,SystemInfo.dip2px(mContext,300), SystemInfo.dip2px(mContext,300), layout,R.style.dialog);
		builder.show();
	}
	/**
	 * Status 200 toasts success and 40000 toasts a user cancel; any other code shows nothing.
	 */
	SnsPostListener mShareListener = new SnsPostListener() {
		@Override
		public void onStart() {
		}
		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			if (stCode == 200) {
				Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
			} else if (stCode == 40000) {
				Toast.makeText(mContext, "用户取消分享", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Registers UMQQSsoHandler and UMWXHandler with keys from SystemSetting, sets a SinaSsoHandler
	 * on mController, then turns off the library's own toasts so only this class's messages
	 * appear. It runs from setUserInfo on every redraw.
	 */
	private void initSocialSDK(){
		// 添加QQ支持
		UMQQSsoHandler qqHandler = new UMQQSsoHandler(((ActivityMainNew)mContext), SystemSetting.QQKEY,  
		                  SystemSetting.QQAPPSECRET);  
		qqHandler.addToSocialSDK(); 
		// 微信分享
		UMWXHandler wxHandler = new UMWXHandler(mContext,SystemSetting.WXKEY,SystemSetting.WXAPPSECRET);  
		wxHandler.addToSocialSDK();	
		
		//新浪
	    mController.getConfig().setSsoHandler(new SinaSsoHandler());
	    mController.getConfig().closeToast();
	
	}
}
