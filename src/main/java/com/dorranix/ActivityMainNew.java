/*
 * Runs a three-tab home screen that swaps one fragment at a time into R.id.tabcontent: tab 0 is
 * the main page, tab 1 a college flow of steps 0–4, and tab 2 the user's own page. Opening tab 1
 * goes through getstep, which either fetches the user tree with getUserUmbrella or calls initStep
 * directly. initStep picks the step, and setCurrentSetp then setCurrentItem place the fragment.
 * currentindex, candystep, collegeChangeType and the statics in SystemSetting are shared by these
 * paths, the broadcast receiver and onActivityResult, which route incoming events to the fragment
 * of the visible tab. onCreate also starts a new-message query, an update check and, on API 21+, a
 * usage-access prompt.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.UserDAO;
import com.dorranix.fragment.CollegeTaskFragment;
import com.dorranix.fragment.CollegeUnionFragment;
import com.dorranix.fragment.EntranceFragment;
import com.dorranix.fragment.FragmentCollege;
import com.dorranix.fragment.FragmentMain;
import com.dorranix.fragment.FragmentOwnInfo;
import com.dorranix.fragment.TeamManagerFragment;
import com.dorranix.fragment.WelcomeFragment;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMainNew extends FragmentActivity implements View.OnClickListener {
	Context context;
	SharedPreferences mySharedPreferences;
	private FragmentManager fragmentManager;
	private ImageView incomeImageView;
	private ImageView umbrellaImageView;
	private ImageView myImageView;	
	private TextView incomeTextView;
	private TextView umbrellaTextView;
	private TextView myTextView;
	private ImageView ivMsgRead;
	/**
	 * 0 when the college tab is opened by a tap, 1 after a login-change result. In getstep it
	 * decides whether the user fetch depends on candystep > 2, and in setCurrentItem whether
	 * commitAllowingStateLoss is used.
	 */
	private int collegeChangeType = 0;
	FragmentOwnInfo owninfoFragment;
	FragmentCollege collegeFragment;
	FragmentMain mainFragment;
	/**
	 * Time of the last accepted back press in ms. It starts at 0, so the first press always only
	 * shows the toast.
	 */
	private long mkeyTime;
	/** 消息进度的广播. */
	BroadcastReceiver mReceiver;
	public static final String ACTION_LOGIN_CHANGE = "LOGIN_STATUS_CHANGE";
	public static final String ACTION_INCOME_CHANGE = "ACTION_INCOME_CHANGE";
	public static final String ACTION_EXAM = "ACTION_COLLEAGE_EXAM";
	public static final String SHARE_INFO_CHANGED = "SHARE_INFO_CHANGED";	
	public static final String ACTION_ADVERT_DETAIL = "ACTION_ADVERT_DETAIL";
	public static final String ACTION_GOME_HOME = "ACTION_GOME_HOME";
	LayoutInflater minflater;

	String[] mTitle = new String[] { "糖列", "糖果学院", "糖主" };
	int[] mIcon = new int[] { R.drawable.icon_home_my_credit_n,
			R.drawable.icon_home_partener_n,  R.drawable.icon_home_my_n };
	/**
	 * Visible tab, 0 to 2. The receiver and onActivityResult use it to choose which fragment gets
	 * an event.
	 */
	private int currentindex = 0;
	protected AlertDialog quitDialog;
	protected AlertDialog.Builder quitDialogBuild;
	/**
	 * Set only after a successful getUserUmbrella response. From then on getstep uses the cached
	 * user instead of fetching again.
	 */
	private boolean getUsered=false; //是否取过用户信息
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;	
		SystemSetting.mAppContext=this;
		setContentView(R.layout.activity_base);
		minflater = (LayoutInflater) this.getBaseContext().getSystemService(
				this.getBaseContext().LAYOUT_INFLATER_SERVICE);
		// init binds the views, shows tab 0 and registers the receiver before any network request
		// or settings screen is started.
		init();
		getMessageInfo();
		checkVersion();
		// On API 21+, an empty usage-stats list opens the usage-access settings screen.
		// usage_setting records whether that screen was launched, and onResume reads it to decide
		// whether to warn.
		if(Build.VERSION.SDK_INT>=21)
		{
			if(SystemInfo.getUsageStatsList(this).isEmpty())
			{
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				if (intent != null) 
				{
					// Checks that some activity can handle the settings intent, because
					// startActivity throws ActivityNotFoundException when none can.
					List<ResolveInfo> resolveInfo = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);  
					if (resolveInfo.size()>0)
					{
						SystemSetting.usage_setting=true;
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					else
						SystemSetting.usage_setting=false;		  
				} 
				else
				{
					SystemSetting.usage_enable=true;
				}
			}
		}
		
	}
	/**
	 * With no "upgrade_mode" online config value, no update check runs at all. Otherwise the value
	 * is split on ';', and the update is forced when an entry equals versionName plus "f".
	 * Example: versionName "2.1" with config "2.0f;2.1f" matches "2.1f" and forces the update.
	 * With "2.0f;2.1", no entry matches, so the normal UmengUpdateAgent.update runs.
	 */
	private void checkVersion()
	{
		 UmengUpdateAgent.setUpdateOnlyWifi(false);
		   String update_model=MobclickAgent.getConfigParams(this, "upgrade_mode");	   
		   if(!TextUtils.isEmpty(update_model))
		   {
			   boolean force=false;  
			   String[] upgrade_mode=update_model.split(";");   
			    UmengUpdateAgent.setUpdateOnlyWifi(false); 		 
			   for (String mode:upgrade_mode)
			   {
				 // 配置中带 f 后缀的版本号表示该版本需要强制更新
				 String versionName=getVersion()+"f";
				 if (mode.equals(versionName))
				 {
					 force=true;			
					 break;
				 }				 
			   }
				 if (force)
				 {
					 UmengUpdateAgent.forceUpdate(this);
					 UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
						
						   @Override
						   public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
							 }
							     
						});
					 UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() { 
						   @Override
						   public void onClick(int status) {
						   switch (status) 
						   {
							   case 5: // 选择更新
							   break;
							   // Any dialog status other than 5 shows the toast and finishes this
							   // activity.
							   default:
								   Toast.makeText(getApplicationContext(), "非常抱歉，您需要更新应用才能继续使用", Toast.LENGTH_LONG).show();  
								   finish();
								   break;
						    }
						    }
						});	
				 }
				 else
				 {
					    UmengUpdateAgent.update(this);
				 }	
		   }
	}
	/**
	 * Returns the installed versionName, or "" when the package lookup fails. In that case
	 * checkVersion compares against just "f".
	 */
	private String getVersion()
	{
		PackageManager pm = getPackageManager();	
		String version="";
	      try {
	    	  	
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			 version=pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("QIKETANG", "baseActivity pause");
		
		// Pairs with MobclickAgent.onResume in onResume for session statistics.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("QIKETANG", "baseActivity stop");
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onResume() {
		super.onResume();
		// Only warns; nothing is blocked while offline.
		if (!SystemInfo.isNetworkConnected(this)) {
			Toast.makeText(this, "当前网络不可用", Toast.LENGTH_LONG).show();
		}
		// 友盟统计
		MobclickAgent.onResume(this);
		if(Build.VERSION.SDK_INT>=21)
		{
			if(SystemInfo.getUsageStatsList(this).isEmpty())
			{
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				if (intent != null) 
				{
					// A warning is shown only if the settings screen was opened in onCreate and
					// the usage-stats list is still empty. If the screen was never openable,
					// usage_enable is cleared instead.
					if (SystemSetting.usage_setting)
					{
						Toast.makeText(getApplicationContext(), "您没有设置足够的权限，可能导致安装应用后无法获取收益", Toast.LENGTH_LONG).show();  
					}
					else
					{
						SystemSetting.usage_enable=false;
					}
				 }
				 else
				 {
					 SystemSetting.usage_enable=true;
				 }
			}
	   }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void init() {
		incomeImageView=(ImageView)this.findViewById(R.id.radio_income_image);
		umbrellaImageView=(ImageView)this.findViewById(R.id.radio_umbrella_image);
		myImageView=(ImageView)this.findViewById(R.id.radio_my_image);
		incomeTextView=(TextView)this.findViewById(R.id.radio_income_text);
		umbrellaTextView=(TextView)this.findViewById(R.id.radio_umbrella_text);
		myTextView=(TextView)this.findViewById(R.id.radio_my_text);
		ivMsgRead=(ImageView)this.findViewById(R.id.ivMsgRead);
		// Tap targets map to tabs as radio_match to 0, radio_club to 1 and radio_my to 2.
		findViewById(R.id.radio_club).setOnClickListener(this);
		findViewById(R.id.radio_match).setOnClickListener(this);
		findViewById(R.id.radio_my).setOnClickListener(this);
		// 获取Fragment
		fragmentManager = getSupportFragmentManager();
		showTab(0);
		regReceiver();
		
	}

	/**
	 * Back is always consumed and never reaches super, so neither fragments nor the default finish
	 * see it. Only a first down event with repeat count 0 counts. Example: a press at t shows the
	 * toast and stores t. Another press at t+1500 ms calls System.exit(0), while one at t+2500 ms
	 * shows the toast again and restarts the window.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean handled = true;
		int keyCode = event.getKeyCode();
		int repeatCount = event.getRepeatCount();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((event.getAction() == KeyEvent.ACTION_DOWN)
					&& (repeatCount == 0)) {
				if ((System.currentTimeMillis() - mkeyTime) > 2000) {
					mkeyTime = System.currentTimeMillis();
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
				} else {
					System.exit(0);
				}
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}

	/**
	 * Current college step 0–4, as listed above setCurrentItem.
	 */
	int candystep = 0;
	/**
	 * initStep reloads candystep from preferences, so the value passed here matters only for the
	 * candystep > 2 test in getstep.
	 */
	public void getFragment(int childindex) {
		candystep = childindex;
		getstep();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio_match:
			showTab(0);
			break;
		case R.id.radio_club:
			showTab(1);
			break;
		case R.id.radio_my:
			showTab(2);
			break;
		default:
			break;
		}
	}

	/**
	 * First greys all three icons and labels, then highlights the chosen one. Tab 0 reuses the
	 * fragment tagged "mainFragment" if present, and tab 2 reuses the owninfoFragment field. Tab 1
	 * commits nothing on ft: its fragment is placed by setCurrentItem's own transaction, possibly
	 * later, once getUserUmbrella returns.
	 */
	private void showTab(int index) {
		incomeImageView.setImageResource(R.drawable.icon_home_my_credit_n);
		umbrellaImageView.setImageResource(R.drawable.icon_home_partener_n);
		myImageView.setImageResource(R.drawable.icon_home_my_n);
	
		incomeTextView.setTextColor(Color.rgb(122, 122, 122));
		umbrellaTextView.setTextColor(Color.rgb(122, 122, 122));
		myTextView.setTextColor(Color.rgb(122, 122, 122));
		FragmentTransaction ft = fragmentManager.beginTransaction();
		currentindex = index;
		if (index == 0) {
			incomeImageView.setImageResource(R.drawable.icon_home_my_credit_s);
			incomeTextView.setTextColor(Color.rgb(0, 194, 184));
			if(fragmentManager.findFragmentByTag("mainFragment") == null)
			{
				mainFragment =new FragmentMain();
			}
			else
				mainFragment =(FragmentMain) fragmentManager.findFragmentByTag("mainFragment");
			mainFragment.setContext(this);
			ft.replace(R.id.tabcontent, mainFragment, "mainFragment");
			ft.commit();
		}
		if (index == 1) {
			umbrellaImageView.setImageResource(R.drawable.icon_home_partener_s);			
			ivMsgRead.setVisibility(View.INVISIBLE);
			umbrellaTextView.setTextColor(Color.rgb(0, 194, 184));
			// Resets to 0 so a tap uses the plain commit() path in setCurrentItem.
			collegeChangeType = 0;
			getstep();
		}
		if (index == 2) {
			myImageView.setImageResource(R.drawable.icon_home_my_s);
			myTextView.setTextColor(Color.rgb(0, 194, 184));
			if (owninfoFragment == null) {
				owninfoFragment = new FragmentOwnInfo();
			}
			owninfoFragment.setContext(this);
			ft.replace(R.id.tabcontent, owninfoFragment, "owninfoFragment");
			ft.commit();
		}
	}

	/**
	 * Sends request type 2010 with the user id and status 0. hasNewMessage is only ever set to
	 * true here when status is 0 and "usermessage" is non-empty; it is never cleared. Parse errors
	 * are printed and failures ignored.
	 */
	private void getMessageInfo() {
		String[] urlParams = new String[2];
		urlParams[0] = "comapi";
		urlParams[1] = "";
		urlParams[1] = "{'t':2010,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'status':0}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(urlParams);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject obj;
				try {
					obj = new JSONObject(content);
					if (obj.getInt("status") == 0) {
						JSONObject user = obj.getJSONObject("message");
						JSONArray messagearray = user
								.getJSONArray("usermessage");
						if (messagearray.length() > 0) {
							SystemSetting.hasNewMessage = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int error, Throwable ex) {
			}

		});
	}

	public void freshIncome() {
		
	}

	/**
	 * Logged out: resets to step 0, the welcome page, with no fetch. Logged in: the server tree is
	 * fetched once unless collegeChangeType is 0 and candystep ≤ 2, where the cached user is used.
	 * Example: type 0, candystep 3, getUsered false fetches. Type 0 with candystep 1 goes straight
	 * to initStep. Type 1 fetches unless already fetched.
	 */
	private void getstep() {
		if (SystemSetting.loginStatus) {
			if (collegeChangeType == 0) {
				if (candystep > 2) {
					if (!getUsered) {
						getUserUmbrella();
					} else {
						initStep();
					}
				}
				else
					initStep();
			}
			else
			{
				if (!getUsered) {
					getUserUmbrella();
				} else {
					initStep();
				}
			}
		}
		else
		{
			candystep=0;
			setCurrentItem(0);
		}
	}
	// 0 引导页面
	// 1 自已入口
	// 2 任务变更
	// 3 团结变更
	// 4 团队v管理
	public void setCurrentItem(int index) {
		// An index outside 0–4 commits an empty transaction and leaves the current fragment in
		// place.
		FragmentTransaction ft = fragmentManager.beginTransaction();	
		if (index == 0) {
			WelcomeFragment welcome;
			if (this.getFragmentManager().findFragmentByTag("welcome") == null) {
					welcome = new WelcomeFragment();
			}
			else
			{
				welcome=(WelcomeFragment)fragmentManager.findFragmentByTag("welcome");
			}
			ft.replace(R.id.tabcontent, welcome, "welcome");
		}
		if (index == 1) {
			EntranceFragment entrance;
			if (this.getFragmentManager().findFragmentByTag("entrance") == null) {
				 entrance = new EntranceFragment();
			}
			else
			{
				entrance=(EntranceFragment)fragmentManager.findFragmentByTag("entrance");	
			}
			entrance.setContext(this);
			ft.replace(R.id.tabcontent, entrance, "entrance");
			
		}
		if (index == 2) {
			CollegeTaskFragment task;
			if (this.getFragmentManager().findFragmentByTag("task") == null) {
				task = new CollegeTaskFragment();
				task.setContext(this);
			}
			else
			{
				 task=(CollegeTaskFragment)fragmentManager.findFragmentByTag("task");
				 task.setContext(this);
			}
			ft.replace(R.id.tabcontent, task, "task");
		}
		if (index == 3) {
			CollegeUnionFragment union;
			if (this.getFragmentManager().findFragmentByTag("union") == null) {
				union = new CollegeUnionFragment();
			}
			else
			{
				union=(CollegeUnionFragment)fragmentManager.findFragmentByTag("union");
			}
			union.setContext(this);
			ft.replace(R.id.tabcontent, union, "union");
		}
		if (index == 4) {
			TeamManagerFragment teamManager;
			if (this.getFragmentManager().findFragmentByTag("teamManager") == null) {
				teamManager = new TeamManagerFragment();
			}
			else
			{
				teamManager=(TeamManagerFragment)fragmentManager.findFragmentByTag("teamManager");
			}
			teamManager.setContext(this);
			ft.replace(R.id.tabcontent, teamManager, "teamManager");
		}
    // Type 1 comes from onActivityResult, which can run before the activity resumes. There
    // commit() would throw IllegalStateException once state has been saved.
    if (collegeChangeType == 1) 
    		ft.commitAllowingStateLoss();
    	else
    		ft.commit();
    
	}

	/**
	 * Picks the college step from the cached user plus the step stored under "candystep" (-1 when
	 * never stored). With a level set, it shows 2 until a first child exists, and 3 after that. A
	 * stored 3 or 4 is kept only where the checks allow it. With no level, both exam and introduce
	 * give 1 unless 2 was stored, and one of them gives 1. With neither, a stored 1 is kept and
	 * anything else gives 0, the welcome page.
	 */
	private void initStep() {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"qiketangconfig", Context.MODE_PRIVATE);
		// -1 when the "candystep" key has never been written to "qiketangconfig".
		candystep = sharedPreferences.getInt("candystep", -1);
		// 判断是不是跳入代领界面
		if (!SystemSetting.CURRENT_USER.getUserUlevel().equals(""))// 用户已经做过入口题
		{
			// Example: level set with no first child. A stored -1 becomes 2, while a stored 3
			// stays 3.
			if (SystemSetting.CURRENT_USER.getChildA() == null) {// 还没有下线
				if (candystep != 3) {
					candystep = 2;
				}
			} else {
				// Example: level set with a first child but childC null. A stored 4 becomes 3.
				// Only a childC with a non-empty level keeps 4.
				if (SystemSetting.CURRENT_USER.getChildC() != null)// 完成任务后的情况
				{
					if (SystemSetting.CURRENT_USER.getChildC().getUserUlevel()!=null)
					{
						if (!SystemSetting.CURRENT_USER.getChildC().getUserUlevel().equals(""))// 完成任务后是否已经完成
						{
							if (candystep != 4) {
								candystep = 3;
							}
						} else
							candystep = 3;
					}
					else
						candystep = 3;

				} else
					candystep = 3;
			}
		} else {// 还没有申请糖珠
			// Example: exam and introduce both done with stored 2 stays 2. Exam only with stored 2
			// gives 1. Neither done with stored 1 stays 1, and stored 3 gives 0.
			if (SystemSetting.CURRENT_USER.isUserDoExam()
					&& SystemSetting.CURRENT_USER.isUserIntroduce()) // 两个都做完了
			{
				if (candystep != 2) {
					candystep = 1;
				}
			} else if (SystemSetting.CURRENT_USER.isUserDoExam()  //其中之一做完了
					|| SystemSetting.CURRENT_USER.isUserIntroduce()) {
				candystep = 1;
			} else if (candystep != 1) {
				candystep = 0;
			}

		}
		setCurrentSetp(candystep);
	}

	/**
	 * Shows the given step directly, skipping the checks in initStep.
	 */
	public void setCurrentSetp(int step) {
		candystep = step;
		setCurrentItem(step);
	}

	/**
	 * Sends request type 2013 with the user id. A non-zero status or a failure changes nothing and
	 * places no fragment. On status 0 the result is saved through UserDAO, getUsered is set, and
	 * initStep shows the step.
	 */
	private void getUserUmbrella() {
		AsyncSocketClient client = new AsyncSocketClient();
		String[] urlParams = new String[2];
		urlParams[0] = "comapi";
		urlParams[1] = "";
		urlParams[1] = "{'t':2013,'c':[{'userid':'" + SystemSetting.USERID
				+ "'}]}";
		client.execute(urlParams);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject json = new JSONObject(content);
					int status = json.getInt("status");
					try {
						if (status == 0) {
							JSONObject message = json.getJSONObject("message");
							// Refreshes only child count, level and income on the cached user.
							// Name, id, step, logo and income total come from elsewhere.
							getUserFromJson(message.getJSONObject("user"),
									SystemSetting.CURRENT_USER);
							JSONArray array = message.getJSONArray("childs");
							// All three child slots and ids are cleared before the loop. A
							// JSONException inside it leaves the slots partly filled and skips the
							// save and initStep.
							SystemSetting.CURRENT_USER.setChildA(null);
							SystemSetting.CURRENT_USER.setChildB(null);
							SystemSetting.CURRENT_USER.setChildC(null);
							SystemSetting.CURRENT_USER.setChildAId("");
							SystemSetting.CURRENT_USER.setChildBId("");
							SystemSetting.CURRENT_USER.setChildCId("");
							// Only the first three entries fill slots A, B and C. Example: with
							// four children, index 3 is parsed and then dropped. The same rule
							// applies to each child's own "childs".
							for (int i = 0; i < array.length(); i++) {
								JSONObject cJson = array.getJSONObject(i);
								UserInfo cUser = getUserFromJson(cJson);

								// Every child entry must carry a "childs" array. Without one,
								// getJSONArray throws and the whole update stops.
								JSONArray cArray = cJson.getJSONArray("childs");
								for (int j = 0; j < cArray.length(); j++) {
									JSONObject gJson = cArray.getJSONObject(j);								
									UserInfo gUser = getUserFromJson(gJson);
										if (j==0)
										 {
											cUser.setChildA(gUser);
											cUser.setChildAId(gUser.getUserId());
									 	}
										else if (j == 1) 
										{
											cUser.setChildB(gUser);
											cUser.setChildBId(gUser.getUserId());
											}
										else if (j == 2)
										{
											cUser.setChildC(gUser);
											cUser.setChildCId(gUser.getUserId());
										}
								}
								if (i == 0) {
									SystemSetting.CURRENT_USER.setChildA(cUser);
									SystemSetting.CURRENT_USER
											.setChildAId(cUser.getUserId());
								} else if (i == 1) {
									SystemSetting.CURRENT_USER.setChildB(cUser);
									SystemSetting.CURRENT_USER
											.setChildBId(cUser.getUserId());
								} else if (i == 2) {
									SystemSetting.CURRENT_USER.setChildC(cUser);
									SystemSetting.CURRENT_USER
											.setChildCId(cUser.getUserId());
								}
							}
							UserDAO uDAO = new UserDAO(ActivityMainNew.this);
							uDAO.saveUser(SystemSetting.CURRENT_USER);
							getUsered = true;
							initStep();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int error, Throwable ex) {
			}

		});
	}

	/**
	 * Keys are read in order, and a missing key throws into the catch, so the partly filled user
	 * is still returned. Example: with no "vipstep", name, id, count and level are set, while
	 * step, logo and income keep UserInfo's defaults.
	 */
	private UserInfo getUserFromJson(JSONObject cUser) {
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
	 * Updates the given user in place. A missing key stops the remaining setters, as in the
	 * overload above.
	 */
	private void getUserFromJson(JSONObject cUser, UserInfo user) {
		try {
			user.setUserUCount(cUser.getInt("childCount"));
			user.setUserUlevel(cUser.getString("userLevel"));
			user.setUserIncomeUmbrellaTotal(cUser.getInt("userIncomeUm"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void regReceiver() {
		// The null check means the receiver is created and registered only once per instance.
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Events go to the main fragment on tab 0. On tab 1 they go to the task
					// fragment only while step 2 is shown; all other states ignore them.
					if (currentindex==0)
						mainFragment.DispatchMessage(intent);
					if(currentindex==1)
					{
						if(candystep==2)
						{
							 CollegeTaskFragment task=(CollegeTaskFragment)fragmentManager.findFragmentByTag("task");
							 task.DispatchMessage(intent);
						}
					}

				}
			};
			IntentFilter intentFilder = new IntentFilter();
			intentFilder.addAction("COM.DORRANIX.ACTION.ACTION_UPDATE");
			intentFilder.addAction("COM.DORRANIX.ACTION.ACTION_FINISH");
			intentFilder.addAction("COM.DORRANIX.ACTION.ACTION_FAILED");
			intentFilder.addAction("COM.DORRANIX.ACTION.ACTION_PAUSE");
			intentFilder.addAction("COM.DORRANIX.ACTION.ACTION_INSTALL");
			intentFilder.addAction("ACTION_APP_OPEN");
			this.registerReceiver(mReceiver, intentFilder);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results with a non-empty "ACTION" extra are handled. The action strings
		// differ, so at most one branch runs.
		if (resultCode == RESULT_OK) {
			if (data.getStringExtra("ACTION") != null) {
				String action = data.getStringExtra("ACTION");
				if (!action.equals("")) {
					if (action.equals(ACTION_LOGIN_CHANGE)) {
						if (currentindex == 0)
							mainFragment.onActivityResult(requestCode,
									resultCode, data);
						// Re-runs the college step choice after a login change, using the fetch
						// rule and state-loss commit of type 1.
						if (currentindex == 1) {
							collegeChangeType = 1;
							getstep();
						}
						if (currentindex == 2)
							owninfoFragment.onActivityResult(requestCode,
									resultCode, data);
					}
					if (action.equals(ACTION_INCOME_CHANGE)) {
						if (currentindex == 0)
							mainFragment.onActivityResult(requestCode,
									resultCode, data);
						if (currentindex == 2)
							owninfoFragment.onActivityResult(requestCode,
									resultCode, data);

					}
					if (action.equals(ACTION_EXAM)) {
						// Forwarded only while step 1, the entrance page, is shown.
						if (candystep == 1) {
							EntranceFragment entrance = (EntranceFragment) fragmentManager
									.findFragmentByTag("entrance");
							entrance.onActivityResult(requestCode, resultCode,
									data);
						}
					}
					if (action.equals(ACTION_ADVERT_DETAIL)) {
						if (currentindex == 2)
							owninfoFragment.onActivityResult(requestCode,
									resultCode, data);
					}
					
					// Repeats what showTab(0) does. It reuses the mainFragment field instead of a
					// tag lookup and commits allowing state loss, since this runs from
					// onActivityResult.
					if (action.equals(ACTION_GOME_HOME)) {
						incomeImageView.setImageResource(R.drawable.icon_home_my_credit_n);
						umbrellaImageView.setImageResource(R.drawable.icon_home_partener_n);
						myImageView.setImageResource(R.drawable.icon_home_my_n);
					
						incomeTextView.setTextColor(Color.rgb(122, 122, 122));
						umbrellaTextView.setTextColor(Color.rgb(122, 122, 122));
						myTextView.setTextColor(Color.rgb(122, 122, 122));
						FragmentTransaction ft = fragmentManager.beginTransaction();
						currentindex = 0;
							incomeImageView.setImageResource(R.drawable.icon_home_my_credit_s);
							incomeTextView.setTextColor(Color.rgb(0, 194, 184));
							if(mainFragment == null)
							{
								mainFragment =new FragmentMain();
							}
							mainFragment.setContext(this);
							ft.replace(R.id.tabcontent, mainFragment, "mainFragment");
						    ft.commitAllowingStateLoss();

					}

				}
			}
		}
	}
	@Override  
	protected void onSaveInstanceState(Bundle outState) {  
		if (outState != null)  
        {     
        	// Removes any "android:support:fragments" entry already in the bundle before the
        	// superclass saves its state.
        	String FRAGMENTS_TAG = "android:support:fragments"; 
            outState.remove(FRAGMENTS_TAG);  
        }
	    super.onSaveInstanceState(outState);  
	}
}
