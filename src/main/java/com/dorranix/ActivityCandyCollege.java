/*
 * Runs a staged onboarding screen made of five panels (pre-school, entrance home, student union,
 * team creation, team manager), with the stage kept as candystep in the qiketangconfig
 * preferences. Panels that are not on screen are parked one screen width to the right, and
 * showViewAnimation slides the chosen one in. The child layouts report user actions through
 * mHandler, which moves to the next stage, opens activities, dialogs or share sheets, or starts
 * server calls through AsyncSocketClient. Those calls fetch tasks, fetch the user tree, send
 * reminders and remove children, then update SystemSetting.CURRENT_USER and re-run showUser. A
 * broadcast receiver passes download and install events to the student-union panel.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.LayoutEntranceSchool;
import com.dorranix.layout.LayoutProgressNormal;
import com.dorranix.layout.LayoutStudentUnionHome;
import com.dorranix.layout.LayoutTeamCreat;
import com.dorranix.layout.LayoutTeamManager;
import com.dorranix.layout.TitleBar;
import com.dorranix.layout.TitleBar.TitleBarListener;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.FileInfo;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its onClick reacts only to R.id.btEntrance. Fields such as currentStep, candystep, sendmsg,
 * msgType, childindex and deletechild are written in one handler step and read later by a dialog,
 * an animation end or a network callback, so they carry data from one step to the next.
 */
public class ActivityCandyCollege extends Activity implements OnClickListener {
	/**
	 * Message codes: initView hands one of these to each layout together with mHandler, and
	 * handleMessage switches on msg.what for codes 0, 3, 4 and 5.
	 */
	public static final int ACTION_ENTRANCEHOME = 0;
	public static final int ACTION_ENTRANCE = 1;
	public static final int ACTION_PLACEMENT = 2;
	public static final int ACTION_UNION = 3;
	public static final int ACTION_CREATTEAM = 4;
	public static final int ACTION_TTEAMMANAGER = 5;
	public static final int ACTION_LOGIN = 6;
	/**
	 * Target of showViewAnimation. It is assigned just before each call so that both the slide and
	 * the margin reset at the end act on the panel being brought in.
	 */
	View ViewAnimation;
	RelativeLayout rlPreSchool = null;
	RelativeLayout rlEntranceSchool = null;
	LayoutEntranceSchool rlEntranceHome;
	LayoutStudentUnionHome rlStudentUnion;
	LayoutTeamCreat rlTeamCreate;
	LayoutTeamManager rlTeamManager;
	View vwBlackScreen;
	PopupWindow popupWindow;
	RelativeLayout rlProgress;
	private ShareDialog loading;
	TitleBar tbTitle;
	/**
	 * Which flow is running: 0 entrance slide, 1 instructions, 2 examination, 3 student union, 4
	 * team creation, 5 team manager, 6 login. onActivityResult and onAnimationEnd branch on it, so
	 * it must be set before the activity or animation starts. It is -1 until the first action.
	 */
	private int currentStep = -1;
	int screenWidth;
	int screenHeight;
	int rlProgressWidth;
	int pbProgressWidth;
	/**
	 * Stage 0–4, mirrored in the qiketangconfig preference "candystep". Each place in this class
	 * that advances it also commits it, so showUser can restore the stage on the next launch.
	 */
	int candystep;
	BroadcastReceiver mReceiver;

	/**
	 * Created as a field, so it binds to the looper of the thread that constructs the activity,
	 * which is the main thread; every branch can therefore touch views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each branch reads its parameters from the message Bundle: an int "step" for the
			// entrance home, or an "ACTION" string plus extras for the other layouts.
			switch (msg.what) {
			case ACTION_ENTRANCEHOME:
				int pStep = msg.getData().getInt("step");
				// Steps 1 and 2 launch the instructions and examination screens. Their result
				// returns to onActivityResult, which picks its refresh from currentStep rather
				// than from these request codes.
				if (pStep == 1) {
					currentStep = 1;
					StartNewActiviy(ActivityInstructions.class, 10);
				} else if (pStep == 2) {
					currentStep = 2;
					StartNewActiviy(ActivityExamination.class, 11);
				} else if (pStep == 3) {
					// Step 3 slides the student-union panel in, commits stage 2 and then starts
					// loading that panel's task data through initStudentUnion.
					rlStudentUnion.setVisibility(View.VISIBLE);
					ViewAnimation = rlStudentUnion;
					currentStep = 3;
					showViewAnimation();
					candystep = 2;
					getApplicationContext()
							.getSharedPreferences("qiketangconfig", MODE_PRIVATE)
							.edit().putInt("candystep", candystep).commit();
					initStudentUnion();
				} else if (pStep == 3) {
					showMessage();
				}
				break;
			case ACTION_UNION:
				Bundle unionbundle = msg.getData();
				if (unionbundle.getString("ACTION").equals(
						"ACTIOIN_GO_TEAM_MANAGER")) {
					// Re-parks the team-create panel one screen width to the right before it
					// becomes visible, so the slide in showViewAnimation starts from outside the
					// screen.
					RelativeLayout.LayoutParams lp = (LayoutParams) rlTeamCreate
							.getLayoutParams();
					lp.setMargins(screenWidth, 0, 0 - screenWidth, 0);
					rlTeamCreate.setLayoutParams(lp);
					rlTeamCreate.setVisibility(View.VISIBLE);
					ViewAnimation = rlTeamCreate;
					currentStep = 4;
					rlTeamCreate.setUserInfo(SystemSetting.CURRENT_USER);
					candystep = 3;
					getApplicationContext()
							.getSharedPreferences("qiketangconfig", MODE_PRIVATE)
							.edit().putInt("candystep", candystep).commit();
					showViewAnimation();

				} else if (unionbundle.getString("ACTION").equals(
						"ACTIOIN_SHOW_MESSGE")) {
					showMessage();
				}
				break;
			case ACTION_CREATTEAM:
				Bundle teambundle = msg.getData();
				if (teambundle.getString("ACTION").equals(
						"ACTION_GO_NEXT")) {
					rlTeamManager.setVisibility(View.VISIBLE);
					ViewAnimation = rlTeamManager;
					currentStep = 5;
					showViewAnimation();
					candystep = 4;
					getApplicationContext()
							.getSharedPreferences("qiketangconfig", MODE_PRIVATE)
							.edit().putInt("candystep", candystep).commit();
					rlTeamManager.setUser(SystemSetting.CURRENT_USER);
				} else if (teambundle.getString("ACTION").equals(
						"ACTION_INVENT_NEW")) {
					// Opens the invite bottom sheet, anchored to the team-create panel.
					showSharewindow(rlTeamCreate);
				} else if (teambundle.getString("ACTION").equals(
						"ACTION_SEND_MESSAGE")) {
					// The reminder request text, its type and the child slot are kept in fields.
					// showAlert's confirm button passes sendmsg on, and the callback in
					// sendNotifiMessage later reads msgType and childindex.
					Bundle msgbundle = msg.getData();
					msgType = msgbundle.getInt("msgtype");
					Log.i("note", "note" + msgType);
					childindex = msgbundle.getInt("index");
					sendmsg = msgbundle.getString("msg");
					String title = "";
					// Slots 1–3 map to childA–childC. Any other index leaves the title empty, but
					// the dialog still opens.
					if (childindex == 1) {
						title = "是否要提醒"
								+ SystemSetting.CURRENT_USER.getChildA()
										.getUserName() + "抓紧完成任务？";
					}
					if (childindex == 2) {
						title = "是否要提醒"
								+ SystemSetting.CURRENT_USER.getChildB()
										.getUserName() + "抓紧完成任务？";
					}
					if (childindex == 3) {
						title = "是否要提醒"
								+ SystemSetting.CURRENT_USER.getChildC()
										.getUserName() + "抓紧完成任务？";
					}
					showAlert("每日可提醒2次", title, "立即提醒", "取消");

				}else if (teambundle.getString("ACTION").equals("ACTION_DELETE_INVENT")){
					 // Picks the child to remove by slot. deletechild keeps its previous value
					 // when the index is not 1–3. The two-step confirmation ends in deleteChild,
					 // which reads this field.
					 int index = teambundle.getInt("index",0);
					   if(index==1){
						   deletechild  = SystemSetting.CURRENT_USER.getChildA();
					   }
					   if(index==2){
						   deletechild  = SystemSetting.CURRENT_USER.getChildB();
					   }
					   if(index==3){
						   deletechild  = SystemSetting.CURRENT_USER.getChildC();
					   }
					   if(deletechild!=null){
					   		String content = "确定要放弃"+deletechild.getUserName()+"，重新邀请别人吗？";
					   		showDeleteChildAlert("",content,"重新邀请","取消");
					   }
				}
				
				else if(teambundle.getString("ACTION").equals("ACTION_GET_MESSAGE")){
					showMessage();
				}

				break;
			case ACTION_TTEAMMANAGER:
				Bundle managerbundle = msg.getData();
				if (managerbundle.getString("ACTION").equals(
						"ACTIOIN_SHOW_RIGHT_TASK")) {
					// Opens the right-hand task sheet over the team-manager panel.
					showRightTaskwindow(rlTeamManager);
				}else if (managerbundle.getString("ACTION").equals("ACTIOIN_SEND_MESSAGE")){
					// Same reminder flow as in ACTION_CREATTEAM. Only the prompt text differs: it
					// asks the child to push their own team members.
					Bundle msgbundle = msg.getData();
					msgType = msgbundle.getInt("msgtype");
					childindex = msgbundle.getInt("index");
					 sendmsg = msgbundle.getString("msg");
					String title = "";
					 if(childindex==1){
					    	title="是否要提醒"+SystemSetting.CURRENT_USER.getChildA().getUserName()+"去督促他的队员抓紧完成任务？";
					    }
					if(childindex==2){
						  title="是否要提醒"+SystemSetting.CURRENT_USER.getChildB().getUserName()+"去督促他的队员抓紧完成任务？";
					}
					if(childindex==3){
						title="是否要提醒"+SystemSetting.CURRENT_USER.getChildC().getUserName()+"去督促他的队员抓紧完成任务？";
						
					}
					showAlert("每日可提醒1次",title, "立即提醒", "取消");
					
				}
				else if(managerbundle.getString("ACTION").equals("ACTIOIN_GET_MESSAGE")){
					showMessage();
				}
				
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_candycollege);
		// All setup happens in initView, which onActivityResult also re-runs after a successful
		// login.
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mReceiver holds only the receiver registered most recently. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, and the catch lets
		// destruction carry on in that case.
		if(mReceiver != null){
			try{
				unregisterReceiver(mReceiver);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Measures the screen and resolves every panel. It parks the hidden panels one screen width to
	 * the right and wires each layout to mHandler with its action code. It then shows the
	 * pre-school panel (not logged in, no user, or an empty user name) or sets up sharing and
	 * restores the user's stage.
	 */
	private void initView() {
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		rlPreSchool = (RelativeLayout) findViewById(R.id.rlPreSchool);
		rlEntranceSchool = (RelativeLayout) findViewById(R.id.rlEntranceSchool);
		rlEntranceSchool.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rp = (LayoutParams) rlEntranceSchool.getLayoutParams();
		// A left margin of screenWidth with a right margin of -screenWidth shifts the panel a full
		// screen to the right without shrinking it. On a 1080 px wide screen the panel then spans
		// x 1080 to 2160.
		rp.setMargins(screenWidth,0,0-screenWidth,0);
		rlEntranceSchool.setLayoutParams(rp);
		rlEntranceSchool.setVisibility(View.VISIBLE);
		rlEntranceHome = (LayoutEntranceSchool) findViewById(R.id.rlEntranceHome);
		rlEntranceHome.setMainHandler(mHandler, ACTION_ENTRANCEHOME);
		rlEntranceHome.setFinish(0);
		// The student-union, team-create and team-manager layouts are all handed this same
		// LayoutParams object.
		RelativeLayout.LayoutParams relativeLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLp.setMargins(screenWidth, 0, 0 - screenWidth, 0);
		rlStudentUnion = (LayoutStudentUnionHome) findViewById(R.id.rlStudentUnion);
		rlStudentUnion.setLayoutParams(relativeLp);
		rlStudentUnion.setMainHandler(mHandler, ACTION_UNION);
		rlTeamCreate = (LayoutTeamCreat) findViewById(R.id.rlTeamCreate);
		rlTeamCreate.setMainHandler(mHandler, ACTION_CREATTEAM);
		rlTeamCreate.setLayoutParams(relativeLp);
		rlTeamManager = (LayoutTeamManager) findViewById(R.id.rlTeamManager);
		rlTeamManager.setMainHandler(mHandler, ACTION_TTEAMMANAGER);
		rlTeamManager.setLayoutParams(relativeLp);
		vwBlackScreen = findViewById(R.id.vwBlackScreen);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		// The left title button opens the message screen; the right button does nothing here.
		tbTitle.showTitleInfo(R.drawable.bg_button_message_top,null, "7块糖",0,null);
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
		
		// Login gate: only a logged-in user with a non-empty user name reaches initSocialSDK,
		// initData and showUser.
		if(!SystemSetting.loginStatus){
			rlPreSchool.setVisibility(View.VISIBLE);
			
		}else{
			if(SystemSetting.CURRENT_USER==null)
				rlPreSchool.setVisibility(View.VISIBLE);
			else if(SystemSetting.CURRENT_USER.getUserName().equals("")){
				rlPreSchool.setVisibility(View.VISIBLE);
			}else{
				//获取用户umbrella数据
				initSocialSDK();
				initData();
				showUser();
		
				
			}
		}
	}


	/**
	 * Picks the stage from the stored candystep, corrected by the user's data, and shows that
	 * panel at margin 0 with no animation. With a level: no childA gives 2 unless 3 was stored;
	 * with childA it gives 3, except that a stored 4 is kept when childC exists and has a level.
	 * Without a level: userStep 1 or 2 gives 1 unless 2 was stored, and userStep 0 gives 0 unless
	 * 1 was stored. Example: stored 4, level "D", childA set, childC at level "C" gives 4, so the
	 * team manager appears.
	 */
	private void showUser() {
		RelativeLayout.LayoutParams relativeLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLp.setMargins(0, 0, 0, 0);
		
		// The value is -1 when nothing was stored. If no rule below replaces it (no level and a
		// userStep other than 0–2), none of the panel branches match and the views stay as
		// initView left them.
		candystep = getApplicationContext()
				.getSharedPreferences("qiketangconfig", MODE_PRIVATE).getInt(
						"candystep", -1);
		Log.i("candystep", candystep+"|");
		if(!SystemSetting.CURRENT_USER.getUserUlevel().equals("")){
		  if(SystemSetting.CURRENT_USER.getChildA()==null){
			  if(candystep!=3)
				  candystep = 2;
		  }else if(SystemSetting.CURRENT_USER.getChildA()!=null){
	        if(SystemSetting.CURRENT_USER.getChildC()!=null){
	        	if(!SystemSetting.CURRENT_USER.getChildC().getUserUlevel().equals("")){
	        		 if(candystep!=4)
	        			 candystep = 3;
	        	}else{
	        		candystep = 3;
	        	}
			  }
	        else{
	        	candystep = 3;
	        }
			  
			  
		  }
		}
		else{
			if(SystemSetting.CURRENT_USER.getUserStep() == 1){
				if(candystep!=2){
					candystep = 1;
				}
			}
			else if(SystemSetting.CURRENT_USER.getUserStep() == 2){
				if(candystep!=2){
					candystep = 1;
				}
			}
			
			else if(SystemSetting.CURRENT_USER.getUserStep() == 0){
				if(candystep!=1){
					candystep = 0;
				}
			}
			
		}
			Log.i("candystep", candystep+"|"+SystemSetting.CURRENT_USER.getUserStep());
			if (candystep == 0) {
				rlPreSchool.setVisibility(View.VISIBLE);
			} else if (candystep == 1) {
				rlPreSchool.setVisibility(View.GONE);
				rlEntranceSchool.setVisibility(View.VISIBLE);
				rlEntranceSchool.setLayoutParams(relativeLp);
				rlEntranceHome.setVisibility(View.VISIBLE);
				rlEntranceHome.setLayoutParams(relativeLp);
				// setFinish codes: 0 means neither the instructions nor the exam is done, 1
				// instructions only, 2 exam only, 3 both. onActivityResult repeats the same
				// mapping.
				if (!SystemSetting.CURRENT_USER.isUserIntroduce() && !SystemSetting.CURRENT_USER.isUserDoExam()) {
					rlEntranceHome.setFinish(0);
				} else if (SystemSetting.CURRENT_USER.isUserIntroduce() && !SystemSetting.CURRENT_USER.isUserDoExam()) {
					rlEntranceHome.setFinish(1);
				} else if (!SystemSetting.CURRENT_USER.isUserIntroduce() && SystemSetting.CURRENT_USER.isUserDoExam()) {
					rlEntranceHome.setFinish(2);
				} else if (SystemSetting.CURRENT_USER.isUserIntroduce()	&& SystemSetting.CURRENT_USER.isUserDoExam()) {
					rlEntranceHome.setFinish(3);
				}
			} else if (candystep == 2) {
				rlPreSchool.setVisibility(View.GONE);
				rlEntranceSchool.setVisibility(View.VISIBLE);
				rlEntranceSchool.setLayoutParams(relativeLp);
				rlEntranceHome.setVisibility(View.GONE);
				rlStudentUnion.setVisibility(View.VISIBLE);
				rlStudentUnion.setLayoutParams(relativeLp);
				initStudentUnion();
			} else if (candystep == 3) {
				rlPreSchool.setVisibility(View.GONE);
				rlEntranceSchool.setVisibility(View.VISIBLE);
				rlEntranceSchool.setLayoutParams(relativeLp);
				rlEntranceHome.setVisibility(View.GONE);
				rlStudentUnion.setVisibility(View.GONE);
				rlTeamCreate.setVisibility(View.VISIBLE);
				rlTeamCreate.setLayoutParams(relativeLp);
				rlTeamCreate.setUserInfo(SystemSetting.CURRENT_USER);
			} else if (candystep == 4) {
				// Stage 4 hides the whole entrance container, so the team manager is shown on its
				// own.
				rlPreSchool.setVisibility(View.GONE);
				rlEntranceSchool.setVisibility(View.GONE);
				rlTeamManager.setVisibility(View.VISIBLE);
				rlTeamManager.setLayoutParams(relativeLp);
				rlTeamManager.setUser(SystemSetting.CURRENT_USER);
			}
		
	}

	/**
	 * The request code is passed through to onActivityResult, which ignores it and branches on
	 * currentStep instead.
	 */
	private void StartNewActiviy(Class<?> newclass, int returntype) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(this, newclass));
		startActivityForResult(intent, returntype);
	}

	/**
	 * Loads the student-union panel in up to two passes. Without a fetched task list (hasgetTask
	 * 0) it calls getTaskInfo, whose success stores the list and calls back here. With the list, a
	 * user without a level and fewer than 5 stored toast entries gets a download/install receiver
	 * plus panel init. At 5 or more entries, appendStudentUnion is requested instead. A user with
	 * a level just gets init.
	 */
	private void initStudentUnion() {
		if(SystemSetting.hasgetTask==0){
			getTaskInfo();
		}else{
			UserDAO uDAO = new UserDAO(getApplicationContext());
			List<String> toast = uDAO.getUserToast(SystemSetting.USERID);
			int currentTaskCount = toast.size();
				if(SystemSetting.CURRENT_USER.getUserUlevel().equals("")){
					 if (currentTaskCount < 5) {
							mReceiver = new BroadcastReceiver(){

								@Override
								public void onReceive(Context context,
										Intent intent) {
									// Events are ignored until the panel has a fileInfo. Download
									// updates and finishes are matched by file id, and installs by
									// advert id.
									if(rlStudentUnion.fileInfo!=null){
				    					if("COM.DORRANIX.ACTION.ACTION_UPDATE".equals(intent.getAction())){
					    					  int id = intent.getIntExtra("id", 0);
					    					  if(id == rlStudentUnion.fileInfo.getId()){
									    		  int finished  = intent.getIntExtra("finished", 0);
									    		  int speed = intent.getIntExtra("speed", 0);
									    		  rlStudentUnion.setDownLoadProgressInfo(finished, speed);
								    		  }
					    				   }
					    				  else if("COM.DORRANIX.ACTION.ACTION_FINISH".equals(intent.getAction())){
							    				  FileInfo newfileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
							    				  if(newfileInfo.getId()==rlStudentUnion.fileInfo.getId()){
							    					  	// The finished id is stored as a string and added
							    					  	// only when absent, so mInstallList holds no
							    					  	// duplicates.
							    					  	if(!SystemSetting.mInstallList.contains(newfileInfo.getId()+""))
							    					  		SystemSetting.mInstallList.add(newfileInfo.getId()+"");
							    					  	rlStudentUnion.setToInstall();
							    					}
						    				  }
						    				  else if("COM.DORRANIX.ACTION.ACTION_FAILED".equals(intent.getAction())){
						    					  rlStudentUnion.setPause();
						    				  }else if("COM.DORRANIX.ACTION.ACTION_PAUSE".equals(intent.getAction())){
							    				  rlStudentUnion.setPause();
							    				  
							    			  }
						    				  else if("ACTION_APP_OPEN".equals(intent.getAction())){
				    							  // An app-open event records the advert id and counts
				    							  // the stored toast entries again. Reaching 5 for a
				    							  // user without a level triggers appendStudentUnion;
				    							  // otherwise the panel is rebuilt with init.
				    							  Advert ad = (Advert) intent.getSerializableExtra("advert");
				    							  if(ad!=null){
				    								  System.out.println("糖果学院："+ad.getAdvert_name());
				    								  SystemSetting.mOpenList.add(ad.getAdvert_id());
				    							  }
				    							  UserDAO uDAO = new UserDAO(getApplicationContext());
				    							  List<String> toast = uDAO.getUserToast(SystemSetting.USERID);
				    							  if(toast.size()>=5){
				    							  	if(SystemSetting.CURRENT_USER.getUserUlevel().equals("")){
				    							  		appendStudentUnion();
				    							  	}else{
				    							  		rlStudentUnion.init(SystemSetting.CURRENT_USER);
				    							  	}
				    							  }else{
				    								  rlStudentUnion.init(SystemSetting.CURRENT_USER);
				    							  }
							    				 
						    				  }else if("COM.DORRANIX.ACTION.ACTION_INSTALL".equals(intent.getAction())){
							    				  String adid = intent.getStringExtra("adid");
							    				  if(rlStudentUnion.mAdvert!=null){
								    				  if(adid.equals(rlStudentUnion.mAdvert.getAdvert_id())){
									    					rlStudentUnion.setToOpen();
								    				  }
							    				  }
							    				  
							    			  }
				    				}
									
								}
				    			
				    		};
				    		
				    		// The filter lists exactly the six actions that onReceive handles.
				    		IntentFilter filter = new IntentFilter();
				    		filter.addAction("COM.DORRANIX.ACTION.ACTION_UPDATE");
				    		filter.addAction("COM.DORRANIX.ACTION.ACTION_FINISH");
				    		filter.addAction("COM.DORRANIX.ACTION.ACTION_FAILED");
				    		filter.addAction("COM.DORRANIX.ACTION.ACTION_PAUSE");
				    		filter.addAction("COM.DORRANIX.ACTION.ACTION_INSTALL");
				    		filter.addAction("ACTION_APP_OPEN");
				    		registerReceiver(mReceiver, filter);
							rlStudentUnion.init(SystemSetting.CURRENT_USER);
				    	} else if (currentTaskCount >= 5) {
				    		if(SystemSetting.CURRENT_USER.getUserUlevel().equals("")){
				    			appendStudentUnion();
						    }
						    else{
						   		rlStudentUnion.init(SystemSetting.CURRENT_USER);
						    }
				    	}
					 
				}else{
					rlStudentUnion.init(SystemSetting.CURRENT_USER);
				}
		}

	}

	
	/**
	 * Requests the action list for this user and device. On status 0 it keeps the adid of each
	 * entry whose memberid is this user and whose infrom is "1", stores those ids through UserDAO,
	 * sets hasgetTask to 1 and re-enters initStudentUnion. A failure or a non-zero status leaves
	 * hasgetTask at 0, so the next initStudentUnion call asks again.
	 */
	private void getTaskInfo(){
		String[] params = { "comapi", "" };
		// The request body is a JSON-like string with single quotes, built by concatenating the
		// user id and device id.
		params[1] = "{'t':3013,'c':[{'userid':'"+SystemSetting.USERID+"','devid':'"+SystemSetting.IMID+"', 'acttype':2}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getInt("status") == 0) {
						JSONArray actlist = json.getJSONObject("message").getJSONArray("actlist");
						List<String> adList = new ArrayList<String>();
						// mShareList is replaced with an empty list on every status-0 response.
						SystemSetting.mShareList = new ArrayList<>();
						for(int i=0;i<actlist.length();i++){
							JSONObject act = actlist.getJSONObject(i);
							if(act.getString("memberid").equals(SystemSetting.USERID)&&act.getString("infrom").equals("1")){
								adList.add(act.getString("adid"));
							}
						}
						
					 	 UserDAO uDao = new UserDAO(getApplicationContext());
					 	 uDao.addUserToasts(adList);
					 	 SystemSetting.hasgetTask = 1;
					 	 initStudentUnion();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int code, Throwable error) {

			}
		});
	}
	/**
	 * Only logs the current left and right margins of the team-create and student-union panels; it
	 * changes no layout.
	 */
	private void showrlTeam() {
		RelativeLayout.LayoutParams ctlp = (LayoutParams) rlTeamCreate.getLayoutParams();
		Log.i("MARGIN", ctlp.leftMargin+"|"+ctlp.rightMargin);
		RelativeLayout.LayoutParams ctsu = (LayoutParams) rlStudentUnion.getLayoutParams();
		Log.i("MARGIN", ctsu.leftMargin+"|"+ctsu.rightMargin);
	}

	/**
	 * Only users with a level fetch the tree. Its callback re-runs showUser, which initView has
	 * already called once with the cached user.
	 */
	private void initData() {
		if(!SystemSetting.CURRENT_USER.getUserUlevel().equals("")){
			getUserUmbrella();
			
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK, so a canceled result changes nothing. The branch is chosen by
		// currentStep, not by requestCode, so the flag set before the launch decides what is
		// refreshed.
		if (-1 == resultCode) {
			// After the instructions or the exam, the entrance home re-reads both completion flags
			// and shows the matching setFinish code.
			if (currentStep == 1) {
				 if (!SystemSetting.CURRENT_USER.isUserIntroduce() && !SystemSetting.CURRENT_USER.isUserDoExam()) {
						rlEntranceHome.setFinish(0);
					} else if (SystemSetting.CURRENT_USER.isUserIntroduce() && !SystemSetting.CURRENT_USER.isUserDoExam()) {
						rlEntranceHome.setFinish(1);
					} else if (!SystemSetting.CURRENT_USER.isUserIntroduce() && SystemSetting.CURRENT_USER.isUserDoExam()) {
						rlEntranceHome.setFinish(2);
					} else if (SystemSetting.CURRENT_USER.isUserIntroduce()	&& SystemSetting.CURRENT_USER.isUserDoExam()) {
						rlEntranceHome.setFinish(3);
					}
			}
			if (currentStep == 2) {
				 if (!SystemSetting.CURRENT_USER.isUserIntroduce() && !SystemSetting.CURRENT_USER.isUserDoExam()) {
						rlEntranceHome.setFinish(0);
					} else if (SystemSetting.CURRENT_USER.isUserIntroduce() && !SystemSetting.CURRENT_USER.isUserDoExam()) {
						rlEntranceHome.setFinish(1);
					} else if (!SystemSetting.CURRENT_USER.isUserIntroduce() && SystemSetting.CURRENT_USER.isUserDoExam()) {
						rlEntranceHome.setFinish(2);
					} else if (SystemSetting.CURRENT_USER.isUserIntroduce()	&& SystemSetting.CURRENT_USER.isUserDoExam()) {
						rlEntranceHome.setFinish(3);
					}
			}
			
			// After login, both entrance containers are made visible and initView rebuilds the
			// screen for the new user.
			if (currentStep == 6) {
				findViewById(R.id.rlPreSchool).setVisibility(View.VISIBLE);
				findViewById(R.id.rlEntranceSchool).setVisibility(View.VISIBLE);
				initView();
			}
		}
	}

	/**
	 * For a logged-in user, the entrance button slides the entrance container in and commits stage
	 * 1. currentStep 0 keeps onAnimationEnd from hiding the entrance home. Otherwise a login
	 * prompt is shown.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btEntrance:
			if(SystemSetting.loginStatus){
				ViewAnimation = rlEntranceSchool;
				currentStep = 0;
				showViewAnimation();
				getApplicationContext()
						.getSharedPreferences("qiketangconfig", MODE_PRIVATE)
						.edit().putInt("candystep", 1).commit();
				candystep = 1;
			}else{
				showQuestDialog();
			}
			break;
		}
	}

	/**
	 * Login prompt. Its OK button opens ActivityRegister with logintype 1 and sets currentStep to
	 * 6, so a successful return makes onActivityResult re-run initView.
	 */
	private void showQuestDialog() {
		View view = getLayoutInflater().inflate(R.layout.custom_dialog_quest,
				null);
		TextView tipInfo = (TextView) view.findViewById(R.id.quest_tipInfo);
		TextView titleInfo = (TextView) view.findViewById(R.id.quest_titleInfo);
		tipInfo.setText("请登录");
		titleInfo.setText("温馨提示");
		Button btnOk = (Button) view.findViewById(R.id.quest_button_ok);
		btnOk.setText("好的");
		Button btnCancel = (Button) view.findViewById(R.id.quest_button_cancel);
		btnCancel.setText("再看看");
		final ShareDialog builder = new ShareDialog(this,
				SystemInfo.dip2px(getApplicationContext(), 260),
				SystemInfo.dip2px(getApplicationContext(), 140), view,
				R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(ActivityCandyCollege.this, ActivityRegister.class));
				intent.putExtra("logintype", 1);
				startActivityForResult(intent, 9);
				currentStep = 6;
				
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();

			}
		});

	}

	/**
	 * Slides ViewAnimation left by one screen width over 400 ms, from its parked margin position
	 * to x 0. At the end the margins are set to 0 and a zero translation replaces the finished
	 * one, so the view stays at 0. For steps 1–3 the entrance home is then made invisible.
	 */
	private void showViewAnimation() {
		TranslateAnimation ta = new TranslateAnimation(0, 0 - screenWidth, 0, 0);
		ta.setDuration(400);
		// Cancels any animation still running on the same view before the new slide starts.
		ViewAnimation.clearAnimation();
		ViewAnimation.startAnimation(ta);
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams rp = (LayoutParams) ViewAnimation.getLayoutParams();
				rp.setMargins(0, 0, 0, 0);
				ViewAnimation.setLayoutParams(rp);
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
				ViewAnimation.setAnimation(anim);
				if(currentStep==3){
					rlEntranceHome.setVisibility(View.INVISIBLE);
				}else if(currentStep==1){
					rlEntranceHome.setVisibility(View.INVISIBLE);
				}else if(currentStep==2){
					rlEntranceHome.setVisibility(View.INVISIBLE);
				}
				showrlTeam();
			}
		});
	}

	/**
	 * Bottom sheet for inviting. The QQ and WeChat buttons share, through mController, a link made
	 * of BASE_SHARE_URL plus "?u=" and the user id. The link button copies that URL, and the code
	 * button renders it as a QR image. The dim view is shown first and hidden again by the dismiss
	 * listener.
	 */
	private void showSharewindow(View v) {
		vwBlackScreen.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SystemInfo.dip2px(getApplicationContext(), 180));
		View layout = this.getLayoutInflater().inflate(R.layout.popu_invent_school, null);
		layout.setLayoutParams(layoutparam);
		
		layout.findViewById(R.id.btcancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		layout.findViewById(R.id.btInventQQ).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						popupWindow.dismiss();
						// Each share button first dismisses the sheet, then builds content with
						// the shared text, title, target URL and image and shares directly to one
						// platform. mShareListener reports the outcome.
						UMImage image = new UMImage(ActivityCandyCollege.this,R.drawable.ic_launcher);
						SHARE_MEDIA platform = SHARE_MEDIA.QQ;

						QQShareContent QQContent = new QQShareContent();
						QQContent.setShareContent(shareContent);
						QQContent.setTitle("7块糖");
						QQContent.setTargetUrl(SystemSetting.BASE_SHARE_URL
								+ "?u=" + SystemSetting.USERID);
						QQContent.setShareImage(image);

						mController.setShareMedia(QQContent);
						mController.directShare(ActivityCandyCollege.this,platform, mShareListener);
					}
				});
		
		
		layout.findViewById(R.id.btInventWechat).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						popupWindow.dismiss();
						
						UMImage image = new UMImage(ActivityCandyCollege.this,	R.drawable.ic_um_share);
						SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;

						WeiXinShareContent weixinContent = new WeiXinShareContent();
						weixinContent.setShareContent(shareContent);
						weixinContent.setTitle("7块糖");
						weixinContent.setTargetUrl(SystemSetting.BASE_SHARE_URL + "?u="+ SystemSetting.USERID);
						weixinContent.setShareImage(image);
						mController.setShareMedia(weixinContent);
						mController.directShare(ActivityCandyCollege.this,platform, mShareListener);
					}
				});
		
		
		
		layout.findViewById(R.id.btInventLink).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { 
						popupWindow.dismiss();
						// Copies the plain share URL as text and confirms with a long toast.
						ClipboardManager c = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
						c.setText(SystemSetting.BASE_SHARE_URL + "?u="+ SystemSetting.USERID); 
						Toast.makeText(getApplicationContext(),"分享链接已经复制到剪贴板",Toast.LENGTH_LONG).show();
					}
				});
		
		
		layout.findViewById(R.id.btInventCode).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { 
						popupWindow.dismiss();
						 String url = SystemSetting.BASE_SHARE_URL + "?u="+ SystemSetting.USERID;
						 // QRbitmap is kept in a field so that showQR can put it into the dialog.
						 QRbitmap = QR.createImage(url);
						 showQR();
					}
		});
		
		// Width fills the screen and height is fixed at 180 dp, matching the content's
		// LayoutParams. Being focusable and outside-touchable, with a background set, lets a tap
		// outside or Back dismiss it.
		popupWindow = new PopupWindow(layout);
		popupWindow.setWidth(LayoutParams.FILL_PARENT);
		popupWindow.setHeight(SystemInfo.dip2px(getApplicationContext(), 180));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setFocusable(true);
		popupWindow.update();
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				vwBlackScreen.setVisibility(View.GONE);
			}
		});
	}

	private Bitmap QRbitmap = null;

	/**
	 * Shows the QR bitmap at 290 dp inside a 300 dp translucent square dialog. The 10 margins are
	 * raw pixels, not dp.
	 */
	private void showQR() {
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.argb(50, 200, 200, 200));
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(SystemInfo.dip2px(getApplicationContext(),	300), SystemInfo.dip2px(getApplicationContext(), 300));
		layout.setLayoutParams(layoutparam);
		ImageView imageview = new ImageView(layout.getContext());
		imageview.setImageBitmap(QRbitmap);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SystemInfo.dip2px(getApplicationContext(), 290),SystemInfo.dip2px(getApplicationContext(), 290));
		lp.setMargins(10, 10, 10, 10);
		imageview.setLayoutParams(lp);
		layout.addView(imageview);

		ShareDialog builder = new ShareDialog(this,
				SystemInfo.dip2px(getApplicationContext(), 300),
				SystemInfo.dip2px(getApplicationContext(), 300), layout,
				R.style.dialog);
		builder.show();
	}

	/**
	 * Share controller used by the invite buttons. initSocialSDK registers the QQ, WeChat and Sina
	 * handlers on it.
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	SnsPostListener mShareListener = new SnsPostListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			String showText = "分享成功";
			// 200 is success and 40000 is a cancel. Other codes show nothing.
			if (stCode == 200) {
				Toast.makeText(getApplicationContext(), showText, Toast.LENGTH_SHORT).show();
			} else if (stCode == 40000) {
				Toast.makeText(getApplicationContext(), "用户取消分享", Toast.LENGTH_SHORT).show();
			}

		}
	};
	/**
	 * Body text for both QQ and WeChat share content.
	 */
	String shareContent = "和小伙伴玩转7块糖，让糖衣炮弹来的更猛烈些吧!";

	/**
	 * Registers QQ and WeChat SSO handlers with keys from SystemSetting, adds Sina SSO, and turns
	 * off the SDK's own toasts, so share feedback comes from mShareListener.
	 */
	private void initSocialSDK() {
		UMQQSsoHandler qqHandler = new UMQQSsoHandler(this, SystemSetting.QQKEY,SystemSetting.QQAPPSECRET);
		qqHandler.addToSocialSDK();
		UMWXHandler wxHandler = new UMWXHandler(this, SystemSetting.WXKEY,SystemSetting.WXAPPSECRET);
		wxHandler.addToSocialSDK();
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().closeToast();
	}
	
	/**
	 * Task sheet sliding in from the right. Its height is the screen height minus the pixel size
	 * of 125 dp, and it is placed 50 dp above the bottom edge. A tap on the content closes it.
	 * initRightBanner fills it after it is shown.
	 */
	private void showRightTaskwindow(View v) {
		vwBlackScreen.setVisibility(View.VISIBLE);
		View layout = this.getLayoutInflater().inflate(R.layout.popu_task_right, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 100);
		layout.setLayoutParams(lp);
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		int height = screenHeight - SystemInfo.dip2px(getApplicationContext(), 125);
		popupWindow = new PopupWindow(layout,RelativeLayout.LayoutParams.WRAP_CONTENT, height,true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setFocusable(true);
		popupWindow.update();
		popupWindow.setAnimationStyle(R.style.PopupAnimationRight);
		popupWindow.showAtLocation(v, Gravity.RIGHT | Gravity.BOTTOM, 0,SystemInfo.dip2px(getApplicationContext(), 50));
		initRightBanner(layout);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				vwBlackScreen.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Fills the task sheet for the level from getRealLevel. D shows recruits against 13. C shows
	 * recruits/5 against 13, plus children at level C against 2. B shows recruits/20 against 30,
	 * plus children at B against 3. A shows children at A against 3. Any other level leaves the
	 * inflated texts unchanged.
	 */
	private void initRightBanner(View view){
		TextView tvTaskTitle= (TextView)view.findViewById(R.id.tvTaskTitle);
		View llTask2 = view.findViewById(R.id.llTask2);
		TextView tvTaksCountContent= (TextView)view.findViewById(R.id.tvTaksCountContent);
		TextView tvStartCount= (TextView)view.findViewById(R.id.tvStartCount);
		TextView tvEndCount= (TextView)view.findViewById(R.id.tvEndCount);
		LayoutProgressNormal lpTask1 = (LayoutProgressNormal)view.findViewById(R.id.lpTask1);
		LayoutProgressNormal lpTask2 = (LayoutProgressNormal)view.findViewById(R.id.lpTask2);
		TextView tvStartLevel= (TextView)view.findViewById(R.id.tvStartLevel);
		TextView tvEndLevel= (TextView)view.findViewById(R.id.tvEndLevel);
		TextView tvTaksLevelContent= (TextView)view.findViewById(R.id.tvTaksLevelContent);
		
		
		//获得实际level
		String realLevel= getRealLevel(SystemSetting.CURRENT_USER);
		int maxwidth = SystemInfo.dip2px(getApplicationContext(), 184);
		Log.i("realLevel", realLevel);
		if(realLevel.compareTo("D")==0){
			tvTaskTitle.setText("糖小队任务1");
			tvTaksCountContent.setText(Html.fromHtml("<font size=\"3\" color=\"#808080\">招募</font><font size=\"3\" color=\"#ff6065\"> 13 </font><font size=\"3\" color=\"#808080\">个伙伴</font>"));
			tvStartCount.setText("1");
			tvEndCount .setText("13");
			// For level D the raw recruit count is used, so the bar is full at 13.
			lpTask1 .setProgress(SystemSetting.CURRENT_USER.getUserUCount(), 13, maxwidth);
			llTask2.setVisibility(View.INVISIBLE);
		}else if(realLevel.compareTo("C")==0){
			tvTaskTitle.setText("糖小队任务2");
			tvTaksCountContent.setText(Html.fromHtml("<font size=\"3\" color=\"#808080\">招募</font><font size=\"3\" color=\"#ff6065\"> 65 </font><font size=\"3\" color=\"#808080\">个伙伴</font>"));
			tvStartCount.setText("1");
			tvEndCount .setText("65");
			// Integer division: 40 recruits give 40/5 = 8 of 13 steps, and the bar fills at 65
			// recruits.
			lpTask1 .setProgress(SystemSetting.CURRENT_USER.getUserUCount()/5,13, maxwidth);
			tvStartLevel .setText("0");
			tvEndLevel .setText("2");
			tvTaksLevelContent .setText(Html.fromHtml("<font size=\"3\" color=\"#808080\"> 2 </font><font size=\"3\" color=\"#808080\">位直接邀请的伙伴到达</font><font size=\"3\" color=\"#ff6065\"> 巧克力糖 </font>"));
			int progress = 0;
			// getRealLevel returns C only when all three children exist, so these three lookups
			// have objects to read here.
			if(SystemSetting.CURRENT_USER.getChildA().getUserUlevel().equals("C"))  
				progress+=1;
			if(SystemSetting.CURRENT_USER.getChildB().getUserUlevel().equals("C"))  
				progress+=1;
			if(SystemSetting.CURRENT_USER.getChildC().getUserUlevel().equals("C"))  
				progress+=1;
			// The count is capped at 2 to match the bar's maximum, even when all three children
			// are at C.
			if(progress>2)
				progress = 2;
			lpTask2 .setProgress(progress,2, maxwidth);
		}else if(realLevel.compareTo("B")==0){
			tvTaskTitle.setText("糖小队任务3");
			tvTaksCountContent.setText(Html.fromHtml("<font size=\"3\" color=\"#808080\">招募</font><font size=\"3\" color=\"#ff6065\"> 600 </font><font size=\"3\" color=\"#808080\">个伙伴</font>"));
			tvStartCount.setText("1");
			tvEndCount .setText("600");
			// 600 recruits / 20 = 30 fills the bar; 250 recruits give 12 of 30.
			lpTask1 .setProgress(SystemSetting.CURRENT_USER.getUserUCount()/20,30, maxwidth);
			tvStartLevel .setText("0");
			tvEndLevel .setText("3");
			tvTaksLevelContent .setText(Html.fromHtml("<font size=\"3\" color=\"#808080\"> 3 </font><font size=\"3\" color=\"#808080\">位直接邀请的伙伴到达</font><font size=\"3\" color=\"#ff6065\"> 糖葫芦 </font>"));
			int progress = 0;
			if(SystemSetting.CURRENT_USER.getChildA().getUserUlevel().equals("B"))  
				progress+=1;
			if(SystemSetting.CURRENT_USER.getChildB().getUserUlevel().equals("B"))  
				progress+=1;
			if(SystemSetting.CURRENT_USER.getChildC().getUserUlevel().equals("B"))  
				progress+=1;
			lpTask2 .setProgress(progress,3, maxwidth);
		}else if(realLevel.compareTo("A")==0){
			tvTaskTitle.setText("糖小队任务4");
			tvTaksCountContent.setText(Html.fromHtml("<font size=\"3\" color=\"#808080\"> 3 </font><font size=\"3\" color=\"#808080\">位直接邀请的伙伴到达</font><font size=\"3\" color=\"#ff6065\"> 糖老大 </font>"));
			tvStartCount .setText("1");
			tvEndCount .setText("3");
			int progress = 0;
			if(SystemSetting.CURRENT_USER.getChildA().getUserUlevel().equals("A"))
				progress+=1;
			if(SystemSetting.CURRENT_USER.getChildB().getUserUlevel().equals("A"))  
				progress+=1;
			if(SystemSetting.CURRENT_USER.getChildC().getUserUlevel().equals("A"))  
				progress+=1;
			lpTask1 .setProgress(progress,3, maxwidth);
			llTask2.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Passes levels E, D, B, A and X through unchanged. C is reported only when childA–childC all
	 * exist and each has a UCount of 4 or more; otherwise it drops to D. Example: children with 5,
	 * 4 and 3 give D. Any other level gives an empty string.
	 */
	private String getRealLevel(UserInfo user){
	   if(user.getUserUlevel().equals("E")){
		   return "E";
	   }	
	   else if(user.getUserUlevel().equals("D")){
		   return "D";
	   }  
	   else if(user.getUserUlevel().equals("C")){
		   if(user.getChildA()!=null&&user.getChildB()!=null&&user.getChildC()!=null){
			   if(user.getChildA().getUserUCount()>=4&&user.getChildB().getUserUCount()>=4&&user.getChildC().getUserUCount()>=4)
				   return "C";
			   else
			       return "D";
		   }else
		       return "D";
	   }
	 	else if(user.getUserUlevel().equals("B")){
		   return "B";
	   }  
	   else if(user.getUserUlevel().equals("A")){
		   return "A";
	   }  
	   else if(user.getUserUlevel().equals("X")){
		   return "X";
	   }  
	    
	    
		return "";
	}
   
	/**
	 * Fetches the user's tree and rebuilds CURRENT_USER. It takes count, level and income from
	 * "user", then children from "childs", each with up to three grandchildren, assigned by array
	 * position. Positions beyond 2 are skipped at both depths. The result is saved through
	 * UserDAO, and showUser picks the stage again.
	 */
	private void getUserUmbrella(){
		 AsyncSocketClient client = new AsyncSocketClient();
		 String[] params = { "comapi", "" };
		 params[1] = "{'t':2013,'c':[{'userid':'"+SystemSetting.USERID+"'}]}";
		 client.execute(params);
		 client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
				@Override
				public void onSuccess(int code, String result) {
					try {
						Log.i("TAGCollege", result);
						JSONObject json = new JSONObject(result);
						int status = json.getInt("status");
						// The inner catch handles JSON errors. The outer one also takes other
						// exceptions thrown while rebuilding, saving or showing.
						try {
							if (status == 0) {
								JSONObject message = json.getJSONObject("message");
								getUserFromJson(message.getJSONObject("user"),SystemSetting.CURRENT_USER);
								JSONArray array = message.getJSONArray("childs");
								// Slots are cleared first, so a child missing from the new
								// response does not linger from the previous one.
								SystemSetting.CURRENT_USER.setChildA(null);
								SystemSetting.CURRENT_USER.setChildB(null);
								SystemSetting.CURRENT_USER.setChildC(null);
								SystemSetting.CURRENT_USER.setChildAId("");
								SystemSetting.CURRENT_USER.setChildBId("");
								SystemSetting.CURRENT_USER.setChildCId("");
								for(int i=0;i<array.length();i++){
									JSONObject cJson  = array.getJSONObject(i);
									UserInfo cUser = getUserFromJson(cJson);
									JSONArray cArray = cJson.getJSONArray("childs");
									for(int x = 0;x<cArray.length();x++){
										JSONObject gJson  = cArray.getJSONObject(x);
										UserInfo gUser = getUserFromJson(gJson);
										if(x==0){
											cUser.setChildA(gUser);
											cUser.setChildAId(gUser.getUserId());
										}else if(x==1){
											cUser.setChildB(gUser);
											cUser.setChildBId(gUser.getUserId());
										}else if(x==2){
											cUser.setChildC(gUser);
											cUser.setChildCId(gUser.getUserId());
										}
									}
									if(i==0){
										SystemSetting.CURRENT_USER.setChildA(cUser);
										SystemSetting.CURRENT_USER.setChildAId(cUser.getUserId());
									}
									else if(i==1){
										SystemSetting.CURRENT_USER.setChildB(cUser);
										SystemSetting.CURRENT_USER.setChildBId(cUser.getUserId());
									}
									else if(i==2){
										SystemSetting.CURRENT_USER.setChildC(cUser);
										SystemSetting.CURRENT_USER.setChildCId(cUser.getUserId());
									}
								}
								
								 UserDAO uDAO = new UserDAO(getApplicationContext());
   							     uDAO.saveUser(SystemSetting.CURRENT_USER);
							     showUser();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int code, Throwable error) {

				}
		  });
	}
	
	/**
	 * Builds a fresh UserInfo from a tree node. On a missing key the catch stops reading, so
	 * fields after that key keep UserInfo's defaults and the partly filled object is still
	 * returned.
	 */
	private UserInfo getUserFromJson(JSONObject cUser){
		 UserInfo user = new UserInfo();
		try {
			Log.i("cUser", cUser.toString());
			user.setUserName(cUser.getString("userName"));
			user.setUserId(cUser.getString("userId"));
			user.setUserUCount(cUser.getInt("childCount"));
			user.setUserUlevel(cUser.getString("userLevel"));
			Log.i("lelvel", cUser.getString("userLevel"));
			user.setUserStep(cUser.getInt("vipstep"));
			user.setUserLogo(cUser.getString("image"));
			user.setUserIncomeUmbrellaTotal(cUser.getInt("userIncomeUm"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return user;
	}
	
	/**
	 * Updates only recruit count, level and income on an existing user, leaving name, id, step and
	 * logo as they were.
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
	 * Sends the completion request for this user. On status 0 it deletes the locally stored tasks
	 * and reloads the tree, whose callback re-runs showUser and so can move the stage on.
	 */
	private void appendStudentUnion(){
		 AsyncSocketClient client = new AsyncSocketClient();
		 String[] params = { "comapi", "" };
		 params[1] = "{'t':2009,'c':[{'userid':'"+SystemSetting.USERID+"','status':1,'type':2}]}";
		 Log.i("TAG", params[1]);
		 client.execute(params);
		 client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
				@Override
				public void onSuccess(int code, String result) {
					try {
						JSONObject json = new JSONObject(result);
						int status = json.getInt("status");
						try {
							if (status == 0) {
									UserDAO uDAO = new UserDAO(getApplicationContext());
								    uDAO.deleteAllTask(SystemSetting.USERID);
								    getUserUmbrella();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int code, Throwable error) {

				}
		 	});
	  }
	
	/**
	 * Yes/no dialog for reminders. Confirming sends the stored sendmsg, so sendmsg, msgType and
	 * childindex must already have been set by handleMessage.
	 */
	private void showAlert(String title,String msg, String yesStr,String noStr) {
		View view = this.getLayoutInflater().inflate(R.layout.custom_dialog_yes_no, null);
		TextView alert_title = (TextView) view.findViewById(R.id.quest_title);
		TextView alert_info = (TextView) view.findViewById(R.id.quest_tipInfo);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnYes = (Button) view.findViewById(R.id.quest_button_ok);
		btnYes.setText(yesStr);
		Button btnNo = (Button) view.findViewById(R.id.quest_button_cancel);
		btnNo.setText(noStr);
		
		
		 final ShareDialog builder = new ShareDialog(this,
					SystemInfo.dip2px(getApplicationContext(), 260),
					SystemInfo.dip2px(getApplicationContext(), 140), view,
					R.style.dialog);
			builder.show();
			btnYes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
						builder.dismiss();
						sendNotifiMessage(sendmsg);
			
				}
			});
			btnNo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					builder.dismiss();

				}
			});
	}
	/**
	 * sendNotifiMessage records type 1 and refreshes the team-create panel, or records type 2 and
	 * refreshes the team manager.
	 */
	private int msgType = 0;
	/**
	 * Child slot 1–3 of the pending reminder, used for the toast name and the preference key.
	 */
	private int childindex = 0;
	
	/**
	 * Sends msg unchanged as the request body. On status 0 it toasts the reminded child's name,
	 * stores a per-slot record in qiketangconfig and refreshes the panel for that type. A failure
	 * shows a connection-error toast and stores nothing.
	 */
	private void sendNotifiMessage(String msg){
		String[] params = { "comapi", "" };
		params[1] = msg;
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
					@Override
					public void onSuccess(int code, String result) {
						try {
							JSONObject json = new JSONObject(result);
							if (json.getInt("status") == 0) {
								String taskInfo = "";
								if(childindex==1){
									taskInfo = "已经成功提醒"+SystemSetting.CURRENT_USER.getChildA().getUserName();
								}
								if(childindex==2){
									taskInfo = "已经成功提醒"+SystemSetting.CURRENT_USER.getChildB().getUserName();
								}
								if(childindex==3){
									taskInfo = "已经成功提醒"+SystemSetting.CURRENT_USER.getChildC().getUserName();
								}
								Toast.makeText(getApplicationContext(), taskInfo, Toast.LENGTH_SHORT)
										.show();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
								String today = sdf.format(new Date());
								// Type 1 writes "yyyy-MM-dd,1" under notificatioin plus the slot
								// when that key is empty, and "yyyy-MM-dd,2" when it holds
								// anything. Example: slot 2 with an empty key gives notificatioin2
								// = today,1; the next success gives today,2.
								if(msgType==1){
									if(getApplicationContext().getSharedPreferences("qiketangconfig", MODE_PRIVATE).getString("notificatioin"+childindex, "").equals("")){
										getApplicationContext().getSharedPreferences("qiketangconfig", MODE_PRIVATE).edit().putString("notificatioin"+childindex, today+",1").commit();
									}else{
										getApplicationContext().getSharedPreferences("qiketangconfig", MODE_PRIVATE).edit().putString("notificatioin"+childindex, today+",2").commit();
									}
									String note = getApplicationContext().getSharedPreferences("qiketangconfig", MODE_PRIVATE).getString("notificatioin"+childindex, "");
									Log.i("note", note);
									rlTeamCreate.setUserInfo(SystemSetting.CURRENT_USER);
								}else if(msgType==2){
									// Type 2 writes "yyyy-MM-dd,1" under noti plus the slot on
									// every success.
									String message = today+",1";
									getApplicationContext().getSharedPreferences("qiketangconfig", MODE_PRIVATE).edit().putString("noti"+childindex, message).commit();
									rlTeamManager.setUser(SystemSetting.CURRENT_USER);
								}
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int code, Throwable error) {
						Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT)
						.show();
					}
				});
	}
	/**
	 * Request body of the pending reminder, filled by handleMessage and sent by showAlert's
	 * confirm button.
	 */
	private String sendmsg = "";
	/**
	 * First of two confirmations before dropping a child. Confirming opens showDeleteChildCommit.
	 */
	private void showDeleteChildAlert(String title,String msg, String yesStr,String noStr) {
		View view = this.getLayoutInflater().inflate(R.layout.custom_dialog_yes_no, null);
		TextView alert_title = (TextView) view.findViewById(R.id.quest_title);
		TextView alert_info = (TextView) view.findViewById(R.id.quest_tipInfo);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnYes = (Button) view.findViewById(R.id.quest_button_ok);
		btnYes.setText(yesStr);
		Button btnNo = (Button) view.findViewById(R.id.quest_button_cancel);
		btnNo.setText(noStr);
		
		
		 final ShareDialog builder = new ShareDialog(this,
					SystemInfo.dip2px(getApplicationContext(), 260),
					SystemInfo.dip2px(getApplicationContext(), 140), view,
					R.style.dialog);
			builder.show();
			btnYes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
						builder.dismiss();
						showDeleteChildCommit("", "再次确认，是否重新邀请？","重新邀请","取消");
			
				}
			});
			btnNo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
	}
	
	/**
	 * Second confirmation. Confirming calls deleteChild for the child picked in handleMessage.
	 */
	private void showDeleteChildCommit(String title,String msg, String yesStr,String noStr) {
		View view = this.getLayoutInflater().inflate(R.layout.custom_dialog_yes_no, null);
		TextView alert_title = (TextView) view.findViewById(R.id.quest_title);
		TextView alert_info = (TextView) view.findViewById(R.id.quest_tipInfo);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnYes = (Button) view.findViewById(R.id.quest_button_ok);
		btnYes.setText(yesStr);
		Button btnNo = (Button) view.findViewById(R.id.quest_button_cancel);
		btnNo.setText(noStr);
		
		
		 final ShareDialog builder = new ShareDialog(this,
					SystemInfo.dip2px(getApplicationContext(), 260),
					SystemInfo.dip2px(getApplicationContext(), 140), view,
					R.style.dialog);
			builder.show();
			btnYes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
						builder.dismiss();
						deleteChild();
			
				}
			});
			btnNo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
	}
	
	private UserInfo deletechild;
	/**
	 * Asks the server to release deletechild. On status 0 it toasts the child's name and reloads
	 * the tree, which clears and rebuilds the child slots and re-runs showUser.
	 */
	private void deleteChild(){
		String[] params = { "comapi", "" };
		params[1] = "{'t':2017,'c':[{'userid':'"+deletechild.getUserId()+"'}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
					@Override
					public void onSuccess(int code, String result) {
						try {
							JSONObject json = new JSONObject(result);
							if (json.getInt("status") == 0) {
								Toast.makeText(getApplicationContext(), "成功解除与"+deletechild.getUserName()+"关系", Toast.LENGTH_SHORT).show();
								getUserUmbrella();
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int code, Throwable error) {
						Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT)
						.show();
					}
		});
	}
	
	/**
	 * Opens the message screen with request code 10, the same code the instructions launch uses.
	 * onActivityResult's currentStep branches decide any refresh.
	 */
	private void showMessage() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(this, ActivityMessageHome.class));
		startActivityForResult(intent, 10);
	}
	/**
	 * Shows a dialog inflated from R.layout.loading with zero size arguments and keeps it in the
	 * loading field.
	 */
	private void showLoading(){
		LinearLayout layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.loading,null);
		loading = new ShareDialog(this,0,0,layout,R.style.dialog);
		loading.show();
	}
}
