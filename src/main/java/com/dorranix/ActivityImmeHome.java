/*
 * Builds a "today's tasks" reward screen with three sections: newcomer tasks, pending sign-up
 * rewards for advert apps, and opened adverts that can be shared for a reward. initView fills each
 * section from the login state, the local sign-up store and the opened and shared id lists in
 * SystemSetting. It sizes each ListView at 80dp per row and hides a section when it has no rows.
 * Row adapters post to mHandler, which starts a task screen, opens or installs an advert app, or
 * shows the share popup. Share results and bulk marking go to the server through
 * AsyncSocketClient, which then drops rows from shareArray and records their ids in
 * SystemSetting.mShareList. A child screen returning RESULT_OK rebuilds everything, and leaving
 * returns RESULT_OK with an ACTION_INCOME_CHANGE extra.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.AdvertImmeAdapter;
import com.dorranix.adapter.AdvertImmeShareAdapter;
import com.dorranix.adapter.AdvertImmeSignAdapter;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.AsyncSocketClient.HttpResponseHandler;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AppSignup;
import com.dorranix.service.AppMonitorService;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.util.dmSecret;
import com.dorranix.widget.IncomeItem;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityImmeHome extends Activity {

	TitleBar tbTitle;

	/**
	 * Header labels showing the summed candy reward of the task section and the sign-up section.
	 */
	TextView tvTaskIncome;
	TextView tvSignupIncome;

	/**
	 * Each list's height is set in code to 80dp per row, so every list shows all its rows at once.
	 */
	ListView taskList;
	ListView incomeList;
	ListView shareAdvertList;

	AdvertImmeAdapter mTaskAdapter;
	AdvertImmeSignAdapter mSignupAdapter;
	AdvertImmeShareAdapter mShareAdapter;
	PopupWindow popupWindow;

	/**
	 * Codes the row adapters post through setMainHandler; the same values are stored in
	 * current_show.
	 */
	public static final int MSG_INCOME_TASK = 1;
	public static final int MSG_INCOME_SIGNUP = 2;
	public static final int MSG_INCOME_SHARE = 3;
	private int current_show;

	View vwBlackScreen;

	LinearLayout llCandyRast;
	LinearLayout llShareRast;
	LinearLayout llSignupRast;
	Button btClear;

	/**
	 * Sign-up rows currently shown; initSignup replaces this list and launching an app removes its
	 * row.
	 */
	List<AppSignup> contents = new ArrayList<AppSignup>();
	List<AppSignup> aspcontents = new ArrayList<AppSignup>();

	/**
	 * True while the share list is in select mode; btClear shows "确定" then and "清除" otherwise.
	 */
	private boolean shareEditable = false;

	/**
	 * Receives row actions from the three adapters on the main thread and routes them by msg.what.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INCOME_TASK:

				current_show = MSG_INCOME_TASK;
				// The tasktype values come from initTask: 1 manual, 2 exam, 3 download. Type 1
				// uses request code 10 and the others use 11; onActivityResult rebuilds the screen
				// on any RESULT_OK regardless of the code.
				int tasktype = msg.getData().getInt("tasktype");
				if (tasktype == 1) {
					StartNewActiviy(ActivityInstructions.class,10);
				}

				if (tasktype == 2) {
					StartNewActiviy(ActivityExamination.class,11);
				}
				
				if(tasktype==3){
					StartNewActiviy(ActivityTask.class,11);
				}
				break;
			case MSG_INCOME_SIGNUP:
				// The "sigup" key must match what AdvertImmeSignAdapter puts in the bundle; a
				// missing entry yields null and the message is ignored.
				AppSignup asp = (AppSignup) msg.getData().getSerializable(
						"sigup");
				if (asp != null) {
					startAdvert(asp);
				}
				break;
			case MSG_INCOME_SHARE:
				current_show = MSG_INCOME_SHARE;
				// Kept in a field because the popup's item click and mShareListener read
				// shareadvert later, after this message has been handled.
				shareadvert = (Advert) msg.getData().getSerializable("advert");
				if (shareadvert != null) {
					showShare();
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Row maps for the task list, keyed taskname, taskincome, icon and tasktype.
	 */
	List<Map<String, Object>> taskArray;
	/**
	 * Row maps for the share list, keyed "advert" (an Advert) and "selected" (a Boolean).
	 */
	List<Map<String, Object>> shareArray;
	/**
	 * Platform entries for the share popup grid; their order must match the position switch in
	 * showShare.
	 */
	private List<Map<String, Object>> shareList;
	private IncomeItem examItem;
	private IncomeItem instructionItem;
	private List<Integer> icList;
	/**
	 * One social service instance for the whole screen; onActivityResult asks it for the SSO
	 * handler matching a returned request code.
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * Advert currently being shared; set by a share row, read by the popup and share listener,
	 * cleared once the server accepts the share reward.
	 */
	Advert shareadvert;

	private int addtype = 0;
	private int addincomevalue = 0;
	private IncomeItem taskItem;

	/**
	 * Sets up the title bar so its left button ends the screen the same way the back key does,
	 * then builds the sections.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_immediately);

		tbTitle = (TitleBar) this.findViewById(R.id.tbMyTitle);

		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "今日任务",
				0, null);

		tbTitle.setLeftButtonLayout(
				SystemInfo.dip2px(getApplicationContext(), 15), SystemInfo
						.dip2px(getApplicationContext(), 25));

		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

			@Override
			public void onLeftButtonClick() {
				// The caller gets RESULT_OK with this action so it can refresh income figures
				// after this screen closes.
				Intent intent = new Intent();
				intent.putExtra("ACTION", "ACTION_INCOME_CHANGE");
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onRightButtonClick() {
			}
		});
		initView();
	}

	/**
	 * Can run more than once, because onActivityResult calls it again; each run rebuilds all three
	 * sections and replaces their adapters and click listeners.
	 */
	private void initView() {
		tvTaskIncome = (TextView) findViewById(R.id.tvTaskIncome);
		tvSignupIncome = (TextView) findViewById(R.id.tvSignupIncome);
		vwBlackScreen = (View) findViewById(R.id.vwBlackScreen);
		taskList = (ListView) findViewById(R.id.income_candy_list);
		llCandyRast = (LinearLayout) findViewById(R.id.llCandyRast);
		llSignupRast = (LinearLayout) findViewById(R.id.llSignupRast);
		llShareRast = (LinearLayout) findViewById(R.id.llShareRast);
		btClear = (Button) findViewById(R.id.btClear);

		initTask();

		// Each list view is looked up before its init method, because that method sets its adapter
		// and layout height.
		incomeList = (ListView) findViewById(R.id.income_imme_list);
		initSignup();
		shareAdvertList = (ListView) findViewById(R.id.income_share_list);
		initShrea();

		initSocialSDK();
		// The first click enters select mode; the second click leaves it and submits every
		// selected advert in one request.
		btClear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The adapter gets the new mode before shareEditable flips, hence the negation.
				mShareAdapter.setOnEdit(!shareEditable);
				mShareAdapter.notifyDataSetChanged();
				if (shareEditable) {
					btClear.setText("清除");
					shareEditable = false;
					// 提交选中的广告列表
					StringBuffer sb = new StringBuffer();
					// Collects the selected ids, e.g. adverts 12 and 34 give "12,34,", and the
					// trailing comma is cut below to "12,34". With nothing selected no request is
					// sent, but select mode still ends.
					for (Map<String, Object> obj : shareArray) {
						boolean selected = Boolean.parseBoolean(obj.get(
								"selected").toString());
						if (selected) {

							Advert ad = (Advert) obj.get("advert");
							sb.append(ad.getAdvert_id() + ",");
						}
					}
					if (sb.length() > 0) {
						String shareList = sb.toString().substring(0,
								sb.toString().length() - 1);

						doShareList(shareList);
					}
				} else {
					btClear.setText("确定");
					shareEditable = true;

				}
			}
		});
	}

	/**
	 * Opens the install/detail screen for a sign-up advert with request code 10 and from=1, so a
	 * RESULT_OK return rebuilds this screen.
	 */
	private void startIntent(Advert advert, AppSignup signup) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(this,
				ActivityAdvertNewInstall.class));
		intent.putExtra("advert", advert);
		intent.putExtra("from", 1);
		intent.putExtra("signup", signup);
		startActivityForResult(intent, 10);
	}

	/**
	 * Handles a sign-up row posted through mHandler. An empty string from SystemInfo.hadApp means
	 * the app is not installed; otherwise the value is used as the package to launch.
	 */
	private void startAdvert(AppSignup ad) {

		String apkname = SystemInfo.hadApp(this, ad.getAdname(),
				ad.getAdpackname());
		if (apkname.equals("")) {

			// Not installed: the locally stored advert is used when present; otherwise
			// getAdvertDetail fetches it from the server and calls startIntent itself.
			AdvertDAO aDAO = new AdvertDAO(this);
			Advert advert = aDAO.getAdvertById(ad.getAd_id() + "");
			if (advert == null) {
				getAdvertDetail(ad);
			} else {
				startIntent(advert, ad);
			}
			current_show = MSG_INCOME_TASK;
		} else {
			// Installed: starts AppMonitorService with the sign-up (from=2), then launches the
			// app, removes the row and recomputes the section.
			PackageManager packageManager = getPackageManager();
			Intent intent = new Intent();
			intent = packageManager.getLaunchIntentForPackage(apkname);
			if (intent != null) {
				Intent monitorintent = new Intent(this,
						AppMonitorService.class);
				monitorintent.setAction("MONITOR_ACTION_START");
				monitorintent.putExtra("userid", SystemSetting.USERID);
				monitorintent.putExtra("imeiid", SystemSetting.IMID);
				monitorintent.putExtra("sigup", ad);
				monitorintent.putExtra("from", 2);
				startService(monitorintent);
				startActivity(intent);
				contents.remove(ad);
				Toast.makeText(getApplicationContext(), ad.getAdname() + "正在被打开",
						Toast.LENGTH_LONG).show();
				mSignupAdapter.setSigntList(contents);
				incomeList.setAdapter(mSignupAdapter);
				mSignupAdapter.notifyDataSetChanged();

				LayoutParams lp = (LayoutParams) incomeList.getLayoutParams();
				// The height follows the shrunken list, e.g. 2 remaining rows give dip2px(160).
				int listheight = SystemInfo.dip2px(getApplicationContext(),
						contents.size() * 80);
				lp.height = listheight;
				incomeList.setLayoutParams(lp);

				// Sums the remaining rewards: signfrom 2 uses adsignincome, signfrom 1 uses
				// adsignincomeum, and values of 0 or less are skipped. E.g. "5" from 2 and "3"
				// from 1 give 8. A non-numeric value makes parseInt throw.
				int signupIncome = 0;
				if (contents.size() == 0) {
					llSignupRast.setVisibility(View.GONE);
				} else {
					for (int i = 0; i < contents.size(); i++) {
						AppSignup signad = contents.get(i);
						if (signad.getSignfrom() == 2) {
							if (Integer.parseInt(signad.getAdsignincome()) > 0) {
								signupIncome += Integer.parseInt(signad
										.getAdsignincome());

							}
						} else if (signad.getSignfrom() == 1) {
							if (Integer.parseInt(signad.getAdsignincomeum()) > 0) {
								signupIncome += Integer.parseInt(signad
										.getAdsignincomeum());

							}
						}
					}
					tvSignupIncome.setText("任务收益：" + signupIncome + "块糖");
				}

			}
		}
	}

	/**
	 * Starts a screen for a result with the given request code, so its RESULT_OK return reaches
	 * onActivityResult.
	 */
	private void StartNewActiviy(Class<?> newclass,int returntype) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(this, newclass));
		startActivityForResult(intent,returntype);
	}

	/**
	 * Shows the task section only for a logged-in user. Each unfinished task adds one row and its
	 * reward to the total, in the order manual, exam, download. E.g. with none done the total is
	 * reduce_income + exam_income + 75.
	 */
	private void initTask() {

		if (SystemSetting.loginStatus) {
			taskArray = new ArrayList<Map<String, Object>>();
			int taskIncome = 0;
			if (!SystemSetting.CURRENT_USER.isUserIntroduce()) {
				Map<String, Object> task = new HashMap<String, Object>();
				task.put("taskname", "新手手册");
				task.put("taskincome", SystemSetting.reduce_income);
				task.put("icon", R.drawable.icon_imme_entrance);
				task.put("tasktype", 1);
				taskArray.add(task);
				taskIncome += SystemSetting.reduce_income;
			}

			if (!SystemSetting.CURRENT_USER.isUserDoExam()) {
				Map<String, Object> task = new HashMap<String, Object>();
				task.put("taskname", "分班考试");
				task.put("taskincome", SystemSetting.exam_income);
				task.put("icon", R.drawable.icon_imme_exam);
				task.put("tasktype", 2);
				taskArray.add(task);
				taskIncome += SystemSetting.exam_income;

			}

			// The download task is listed only while the user's level string is empty, with a
			// fixed reward of 75 candies.
			if(SystemSetting.CURRENT_USER.getUserUlevel().equals("")){
				Map<String, Object> task = new HashMap<String, Object>();
				task.put("taskname", "下载任务");
				task.put("taskincome", 75);
				task.put("tasktype", 3);
				task.put("icon", R.drawable.icon_imme_download);
				taskArray.add(task);
				taskIncome += 75;
			}
			
			
			if (taskArray.size() > 0) {
				mTaskAdapter = new AdvertImmeAdapter(this);
				mTaskAdapter.setTask(taskArray, 3);
				taskList.setAdapter(mTaskAdapter);

				LayoutParams lp = (LayoutParams) taskList.getLayoutParams();
				int listheight = SystemInfo.dip2px(getApplicationContext(),
						taskArray.size() * 80);
				lp.height = listheight;
				taskList.setLayoutParams(lp);

				// Rows post MSG_INCOME_TASK carrying their tasktype, which mHandler turns into a
				// child screen.
				mTaskAdapter.setMainHandler(mHandler, MSG_INCOME_TASK);
				tvTaskIncome.setText("任务收益：" + taskIncome + "块糖");
			} else {
				llCandyRast.setVisibility(View.GONE);
			}
		} else {
			llCandyRast.setVisibility(View.GONE);
		}

	}

	/**
	 * Loads the stored sign-up map and keeps entries not dated today whose reward for their
	 * signfrom is positive, summing those rewards the same way startAdvert does.
	 */
	private void initSignup() {

		contents = new ArrayList<AppSignup>();
		AppInfoDAO appOpen = new AppInfoDAO(this);
		Map<String, AppSignup> signuplist = appOpen.getSignupList();
		// Today's date is formatted as yyyy-MM-dd, so the check below is a plain string comparison
		// with getIncome_date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String today = sdf.format(new Date());
		Iterator<Entry<String, AppSignup>> iter = signuplist.entrySet()
				.iterator();
		int signupIncome = 0;
		while (iter.hasNext()) {
			Map.Entry<String, AppSignup> entry = (Map.Entry<String, AppSignup>) iter
					.next();

			if (!entry.getValue().getIncome_date().equals(today)) {
				AppSignup signup = entry.getValue();
				if (signup.getSignfrom() == 2) {
					if (Integer.parseInt(signup.getAdsignincome()) > 0) {
						signupIncome += Integer
								.parseInt(signup.getAdsignincome());
						contents.add(entry.getValue());
					}
				} else if (signup.getSignfrom() == 1) {
					if (Integer.parseInt(signup.getAdsignincomeum()) > 0) {
						signupIncome += Integer.parseInt(signup
								.getAdsignincomeum());
						contents.add(entry.getValue());
					}
				}
			}

		}
		// With no qualifying sign-ups the section is hidden, and no adapter or click listener is
		// set.
		if (contents.size() == 0) {
			llSignupRast.setVisibility(View.GONE);
		} else {
			tvSignupIncome.setText("任务收益：" + signupIncome + "块糖");
			mSignupAdapter = new AdvertImmeSignAdapter(this);
			mSignupAdapter.setSigntList(contents);
			incomeList.setAdapter(mSignupAdapter);
			mSignupAdapter.setMainHandler(mHandler, MSG_INCOME_SIGNUP);
			// Item clicks repeat startAdvert's install-or-launch flow, but on API 21 and above the
			// usage flags decide between the monitor service and an immediate reward.
			incomeList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					AppSignup asp = (AppSignup) mSignupAdapter
							.getItem(position);

					String apkname = SystemInfo.hadApp(ActivityImmeHome.this,
							asp.getAdname(), asp.getAdpackname());
					if (apkname.equals("")) {

						AdvertDAO aDAO = new AdvertDAO(ActivityImmeHome.this);
						Advert advert = aDAO.getAdvertById(asp.getAd_id() + "");
						if (advert == null) {
							getAdvertDetail(asp);
						} else {
							startIntent(advert, asp);
						}
						current_show = MSG_INCOME_TASK;
					} else {
						PackageManager packageManager = getPackageManager();
						Intent intent = new Intent();
						intent = packageManager.getLaunchIntentForPackage(apkname);
						if (intent != null) {
							// On API 21+ with both usage_enable and usage_setting false, no
							// monitor runs. The reward is logged and reported at once as income
							// type "8", with its amount taken from the field that matches
							// signfrom. In every other case AppMonitorService is started.
							if(Build.VERSION.SDK_INT >= 21){
								
								if(!SystemSetting.usage_enable&&!SystemSetting.usage_setting){
							
									if(asp.getSignfrom() ==1){
										// Signfrom 1 takes adsignincomeum and logs with last
										// argument 3; anything else takes adsignincome and logs
										// with 2.
										addincomevalue = Integer.parseInt(asp.getAdsignincomeum());
										
										LoggerDAO.InsertLog(getApplication(), asp.getAd_id(), 8, 3);
										
										
									}else{
										addincomevalue = Integer.parseInt(asp.getAdsignincome());
										
										LoggerDAO.InsertLog(getApplication(), asp.getAd_id(), 8, 2);
										
									}
									addIncome(
											"8",
											addincomevalue+"",
											asp.getAd_id());
								}else{
									Intent monitorintent = new Intent(
											ActivityImmeHome.this,
											AppMonitorService.class);
									monitorintent
											.setAction("MONITOR_ACTION_START");
									monitorintent
											.putExtra("userid",
													SystemSetting.USERID);
									monitorintent.putExtra("imeiid",
											SystemSetting.IMID);
									monitorintent.putExtra("sigup", asp);
									monitorintent.putExtra("from", 2);
									startService(monitorintent);
								}
								
							}else{
								Intent monitorintent = new Intent(
										ActivityImmeHome.this,
										AppMonitorService.class);
								monitorintent
										.setAction("MONITOR_ACTION_START");
								monitorintent
										.putExtra("userid",
												SystemSetting.USERID);
								monitorintent.putExtra("imeiid",
										SystemSetting.IMID);
								monitorintent.putExtra("sigup", asp);
								monitorintent.putExtra("from", 2);
								startService(monitorintent);
							}
													
							// The app is launched before its row is removed; the total is then
							// recomputed, or the section is hidden if it became empty.
							startActivity(intent);
							Toast.makeText(
									getApplicationContext(),
									asp.getAdname() + "正在被打开",
									Toast.LENGTH_LONG).show();
							contents.remove(asp);
							mSignupAdapter.setSigntList(contents);
							incomeList.setAdapter(mSignupAdapter);
							mSignupAdapter.notifyDataSetChanged();

							LayoutParams lp = (LayoutParams) incomeList
									.getLayoutParams();
							int listheight = SystemInfo.dip2px(
									getApplicationContext(),
									contents.size() * 80);
							lp.height = listheight;
							incomeList.setLayoutParams(lp);

							if (contents.size() != 0) {
								int signupIncome = 0;
								for (int i = 0; i < contents.size(); i++) {
									AppSignup signad = contents.get(i);
									if (signad.getSignfrom() == 2) {
										if (Integer.parseInt(signad
												.getAdsignincome()) > 0) {
											signupIncome += Integer
													.parseInt(signad
															.getAdsignincome());
										}
									} else if (signad.getSignfrom() == 1) {
										if (Integer.parseInt(signad
												.getAdsignincomeum()) > 0) {
											signupIncome += Integer
													.parseInt(signad
															.getAdsignincomeum());
										}
									}
								}
								tvSignupIncome.setText("任务收益：" + signupIncome
										+ "块糖");
							} else {
								llSignupRast.setVisibility(View.GONE);
							}
						}
					}
				}
			});

			// Initial height for the sign-up list, e.g. 3 rows give dip2px(240).
			LayoutParams lp = (LayoutParams) incomeList.getLayoutParams();
			int listheight = SystemInfo.dip2px(getApplicationContext(),
					contents.size() * 80);
			lp.height = listheight;
			incomeList.setLayoutParams(lp);
		}
	}

	/**
	 * Lists adverts the user has opened but not yet shared. It walks SystemSetting.mOpenList,
	 * skips ids already in mShareList or already added, and drops ids with no stored advert. E.g.
	 * opened ["7","9","7"] with shared ["9"] gives one row, for 7.
	 */
	private void initShrea() {

		List<String> openList = SystemSetting.mOpenList;// 已经打开的列表
		// A local id list used only to drop duplicate ids from mOpenList; it shadows the popup's
		// shareList field.
		List<String> shareList = new ArrayList<String>();
		shareArray = new ArrayList<>();
		AdvertDAO aDAO = new AdvertDAO(this);
		for (int i = 0; i < openList.size(); i++) {
			String id = openList.get(i);
			if (!SystemSetting.mShareList.contains(id)
					&& !shareList.contains(id)) {
				Advert advert = aDAO.getAdvertById(id);

				if (advert != null) {
					Log.i("advert", advert.getAdvert_name() + "|"
							+ advert.getAdvert_share_income());
					Map<String, Object> share = new HashMap<String, Object>();
					share.put("advert", advert);
					// Stored as a Boolean and read back elsewhere through toString and
					// parseBoolean.
					share.put("selected", false);
					shareArray.add(share);
					shareList.add(id);
				}
			}
		}

		if (shareArray.size() == 0) {
			llShareRast.setVisibility(View.GONE);
		} else {

			mShareAdapter = new AdvertImmeShareAdapter(this);
			mShareAdapter.setShareList(shareArray);
			shareAdvertList.setAdapter(mShareAdapter);
			mShareAdapter.setMainHandler(mHandler, MSG_INCOME_SHARE);
			// In select mode a click flips the row's "selected" flag and writes the map back into
			// the adapter; otherwise the click opens the share popup for that advert.
			shareAdvertList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					if (shareEditable) {

						Map<String, Object> result = (Map<String, Object>) mShareAdapter
								.getItem(position);
						result.put("selected", !Boolean.parseBoolean(result
								.get("selected").toString()));
						mShareAdapter.shareList.set(position, result);
						mShareAdapter.notifyDataSetChanged();

					} else {

						Map<String, Object> result = (Map<String, Object>) mShareAdapter
								.getItem(position);
						shareadvert = (Advert) result.get("advert");
						if (shareadvert != null) {
							showShare();
						}
					}

				}
			});

			LayoutParams lp = (LayoutParams) shareAdvertList.getLayoutParams();
			int listheight = SystemInfo.dip2px(getApplicationContext(),
					shareArray.size() * 80);
			lp.height = listheight;
			shareAdvertList.setLayoutParams(lp);

		}

	}

	/**
	 * Reports a reward to the server in a quoted-string request of type 3011 with infrom 2;
	 * incometype and incomevalue go in unquoted. Only a "succeed" reply for type "6" (a share)
	 * changes the screen; a type "8" success has no effect here.
	 */
	private void addIncome(final String incometype, String incomevalue,
			String ad_id) {
		AsyncSocketClient client = new AsyncSocketClient();

		String[] params = { "comapi", "" };
		params[1] = "{'t':3011,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'type':" + incometype + ", 'income':" + incomevalue
				+ ", 'keyword':'" + ad_id + "', 'devid':'"
				+ SystemSetting.IMID + "', 'infrom':2}]}";

		client.execute(params);

		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable error) {// 访问网络错误时候的处理
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					int st = json.getInt("status");
					if (st == 0) {
						String message = json.getString("message");
						Log.v("Message", message);
						// The mShareAdapter check matters because the share section has no adapter
						// when it started empty.
						if (message.equals("succeed") && "6".equals(incometype)
								&& shareadvert != null && mShareAdapter != null) {

							// Removes the first row whose advert id matches the shared advert,
							// records that id so initShrea will skip it, and clears shareadvert.
							// The list is refreshed and resized even when nothing matched.
							for (int i = 0; i < shareArray.size(); i++) {
								Advert ad = (Advert) shareArray.get(i).get("advert");
								if (ad.getAdvert_id() == shareadvert
										.getAdvert_id()) {
									shareArray.remove(i);

									SystemSetting.mShareList.add(shareadvert
											.getAdvert_id() + "");
									shareadvert = null;
									break;
								}
							}

							mShareAdapter.setShareList(shareArray);
							mShareAdapter.notifyDataSetChanged();

							LayoutParams lp = (LayoutParams) shareAdvertList
									.getLayoutParams();
							int listheight = SystemInfo.dip2px(
									getApplicationContext(),
									shareArray.size() * 80);
							lp.height = listheight;
							shareAdvertList.setLayoutParams(lp);

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * Submits a comma-separated id list as request type 3016. On a "succeed" reply it removes
	 * every selected row and adds its id to mShareList.
	 */
	private void doShareList(String sharelist) {

		AsyncSocketClient client = new AsyncSocketClient();

		String[] params = { "comapi", "" };
		params[1] = "{'t':3016,'c':[{'userid':'" + SystemSetting.USERID + "', 'devid':'"
				+ SystemSetting.IMID + "', 'adids':'" + sharelist + "'}]}";

		client.execute(params);

		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable error) {// 访问网络错误时候的处理
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					int st = json.getInt("status");
					if (st == 0) {
						String message = json.getString("message");
						Log.v("Message", message);
						if (message.equals("succeed")) {

							// Walks backwards so removing an index never shifts rows that have not
							// been checked yet.
							for (int indexi = shareArray.size() - 1; indexi >= 0; indexi--) {
								Map<String, Object> share = shareArray
										.get(indexi);
								boolean selected = Boolean.parseBoolean(share
										.get("selected").toString());
								if (selected) {
									shareArray.remove(indexi);
									Advert advert = (Advert) share
											.get("advert");
									Log.i("SHARE", advert.getAdvert_id() + "");
									SystemSetting.mShareList.add(advert
											.getAdvert_id() + "");
								}
							}
						}

						// Runs for any status-0 reply, even one that is not "succeed"; the section
						// is hidden once no rows remain.
						if (shareArray.size() > 0) {
							mShareAdapter.setShareList(shareArray);
							mShareAdapter.notifyDataSetChanged();
							LayoutParams lp = (LayoutParams) shareAdvertList
									.getLayoutParams();
							int listheight = SystemInfo.dip2px(
									getApplicationContext(),
									shareArray.size() * 80);
							lp.height = listheight;
							shareAdvertList.setLayoutParams(lp);
						} else {
							llShareRast.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					// A bad or unparsable reply lands here, and the user sees a failure toast.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "提交失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Back finishes with the same result as the title bar's left button and consumes the key;
	 * other keys go to the default handling.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		int key = event.getKeyCode();
		switch (key) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.putExtra("ACTION", "ACTION_INCOME_CHANGE");
			setResult(RESULT_OK, intent);
			finish();
			isExit = true;
			break;

		default:
			isExit = super.onKeyDown(keyCode, event);
			break;
		}
		return isExit;
	}

	/**
	 * Fetches one advert's details (request type 1001) when it is not stored locally. It fills an
	 * Advert from the first element of message.advert, then opens the install screen for it. A
	 * missing key or non-numeric field throws, which shows a failure toast instead.
	 */
	private void getAdvertDetail(final AppSignup appsignup) {

		AsyncSocketClient client = new AsyncSocketClient();

		String[] params = { "comapi", "" };
		params[1] = "{'t':1001,'c':[{'adid':'"
				+ appsignup.getAd_id() + "'}]}";

		client.execute(params);

		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable error) {// 访问网络错误时候的处理
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {

				try {
					JSONObject json = new JSONObject(result);
					int st = json.getInt("status");
					if (st == 0) {
						JSONObject jMessage = json.getJSONObject("message");
						int stads = 0;
						JSONArray jsonad = jMessage.getJSONArray("advert");

						JSONObject jsonAd = jsonad.getJSONObject(stads);
						Advert advert = new Advert();
						String adlogo = jsonAd.getString("adLogo");
						// Keeps only the file name after the last '/', e.g. "img/ad/x.png" becomes
						// "x.png"; showShare later prefixes it with the image base URL.
						adlogo = adlogo.substring(adlogo.lastIndexOf("/") + 1);
						advert.setAdvert_id(jsonAd.getString("adId"));
						advert.setAdvert_logo(adlogo);
						advert.setAdvert_name(jsonAd.getString("adTitle"));
						advert.setAdvert_weburl(jsonAd.getString("adUrl"));
						advert.setAdvert_packagename(jsonAd
								.getString("adPackname"));
						String imags = jsonAd.getString("adImages");
						String[] advert_imagelist = imags.split(",");
						advert.setAdvert_imagelist(imags);

						String adFscreen = jsonAd.getString("adFscreen");
						advert.setAdvert_cover_logo(adFscreen);
						advert.setAdvert_tuijian(jsonAd.getString("adSubtitle"));
						advert.setAdvert_introduction(jsonAd
								.getString("adDisc"));
						advert.setAdvert_income(Integer.parseInt(jsonAd
								.getString("adIncome")));
						advert.setAdvert_download_income(Integer
								.parseInt(jsonAd.getString("adInsIncome")));
						advert.setAdvert_share_income(Integer.parseInt(jsonAd
								.getString("adSIncome")));
						// The total share-click reward is per-click income times the click count,
						// e.g. 2 × 10 gives 20.
						advert.setAdvert_share_click_income(Integer
								.parseInt(jsonAd.getString("adSCIncome"))
								* Integer.parseInt(jsonAd
										.getString("adSCTimes")));

						advert.setAdvert_type(Integer.parseInt(jsonAd
								.getString("adType")));
						
						Log.i("type", jsonAd.getString("adType"));

						advert.setAdvert_signup_count(Integer.parseInt(jsonAd
								.getString("adSignTimes")));
						advert.setAdvert_signup_income(Integer.parseInt(jsonAd
								.getString("adSignIncome")));
						advert.setAdvert_signup_taks_income(Integer
								.parseInt(jsonAd.getString("adSignIncomeUm")));
						advert.setAdver_task(0);

						String adLockRulls = jsonAd.getString("adLockRulls");
						String[] advert_task_specification = adLockRulls
								.split("\\|");
						advert.setAdvert_download_task_specification(adLockRulls);

						String adUmRulls = jsonAd.getString("adUmRulls");
						String[] advert_candy_task_specification = adUmRulls
								.split("\\|");
						advert.setAdvert_candy_task_specification(adUmRulls);

						advert.setAdvert_using_time(Integer.parseInt(jsonAd
								.getString("adUsingTime")));
						advert.setAdvert_size(Float.parseFloat(jsonAd
								.getString("adPkgSize")));
						
						// Daily budget figures: the amount already used and the daily limit.
						int adYusuanDailyUsed = Integer.parseInt(jsonAd
								.getString("adYusuanDailyUsed"));
						
						int adYusuanDaily = Integer.parseInt(jsonAd
								.getString("adYusuanDaily"));
						
						advert.setAdvert_yusuan_daily(adYusuanDaily);
						advert.setAdvert_yusuan_used(adYusuanDailyUsed);
						startIntent(advert, appsignup);

					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "获取广告详情失败",
							Toast.LENGTH_SHORT).show();
				}
			}

		});

	}

	/**
	 * Registers the QQ, QZone, WeChat and WeChat-circle handlers with keys from SystemSetting, and
	 * sets the Sina SSO handler on mController. It runs on every initView call.
	 */
	private void initSocialSDK() {

		UMQQSsoHandler qqHandler = new UMQQSsoHandler(this,
				SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
		qqHandler.addToSocialSDK();
		QZoneSsoHandler qzoneHandler = new QZoneSsoHandler(this,
				SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
		qzoneHandler.addToSocialSDK();
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, SystemSetting.WXKEY,
				SystemSetting.WXAPPSECRET);
		wxHandler.addToSocialSDK();
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, SystemSetting.WXKEY,
				SystemSetting.WXAPPSECRET);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSinaCallbackUrl(
				"http://sns.whalecloud.com");
	}

	/**
	 * Share outcome listener: status 200 credits the share reward, 40000 is treated as the user
	 * cancelling, and other codes are ignored.
	 */
	SnsPostListener mShareListener = new SnsPostListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			if (stCode == 200) {
				Toast.makeText(getApplicationContext(), "分享成功",
						Toast.LENGTH_SHORT).show();

				// The reward is reported as income type "6", which is what makes addIncome remove
				// the shared row on success.
				if(shareadvert!=null){
					
					addincomevalue = shareadvert.getAdvert_share_income();
					addIncome(
							"6",
							shareadvert.getAdvert_share_income()+"",
							shareadvert.getAdvert_id()+"");
					addtype = 6;
					
					LoggerDAO.InsertLog(getApplication(), shareadvert.getAdvert_id(), 9, 2);
				}
				
				
			} else if (stCode == 40000) {
				Toast.makeText(getApplicationContext(), "用户取消分享",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * Dims the screen with vwBlackScreen and shows a 180dp popup at the bottom with the platform
	 * grid; dismissing it in any way hides the dim view again.
	 */
	private void showShare() {
		vwBlackScreen.setVisibility(View.VISIBLE);

		View view = getLayoutInflater().inflate(R.layout.popu_share_window,
				null);
		LayoutParams layoutparam = new LayoutParams(
				LayoutParams.MATCH_PARENT, SystemInfo.dip2px(
						getApplicationContext(), 180));
		view.setLayoutParams(layoutparam);
		GridView list = (GridView) view.findViewById(R.id.gvShareList);
		loadSharelist();

		SimpleAdapter adpater = new SimpleAdapter(this, shareList,
				R.layout.item_share_popu, new String[] { "logo", "text" },
				new int[] { R.id.share_logo, R.id.share_text });
		list.setAdapter(adpater);
		popupWindow = new PopupWindow(view);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(SystemInfo.dip2px(getApplicationContext(), 180));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
		popupWindow.setBackgroundDrawable(dw);
		 popupWindow.setFocusable(true);
		popupWindow.update();
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(tbTitle, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupWindow
				.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						vwBlackScreen.setVisibility(View.GONE);
					}
				});

		view.findViewById(R.id.btcancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The popup closes before sharing starts, so its dismiss listener clears the dim
				// view first.
				popupWindow.dismiss();
				if (shareadvert != null) {
				
					// Without a user id the device id is used, and it is also written into
					// SystemSetting.USERID for later requests.
					if (SystemSetting.USERID == null) {
						SystemSetting.USERID = SystemSetting.IMID;
					}
					
					// The share link carries "userid&advertid" encrypted with dmSecret and
					// URL-encoded as the p query parameter.
					String param = SystemSetting.USERID + "&"
							+ shareadvert.getAdvert_id();
					if (SystemSetting.loginStatus) {
						param = SystemSetting.USERID + "&"
								+ shareadvert.getAdvert_id();
					}
					String encrypt = dmSecret.encrypt(param);
					String encrypt_param = URLEncoder.encode(encrypt);
					String url = SystemSetting.ADVERT_SHARE_URL + "?p="
							+ encrypt_param;

					String localFileName = shareadvert.getAdvert_logo()
							.substring(
									shareadvert.getAdvert_logo().lastIndexOf(
											"/") + 1);

					UMImage image = new UMImage(getApplicationContext(),
							SystemSetting.SERVICE_ALIYUN_IMAGE_URL
									+ localFileName);
					String title = "";
					String content = "";
					// Type 2 adverts use their recommendation text as the body; other types use
					// the advert name as both title and body.
					if (shareadvert.getAdvert_type() == 2) {
						title = shareadvert.getAdvert_name();
						content = shareadvert.getAdvert_tuijian();
					} else {
						title = shareadvert.getAdvert_name();
						content = shareadvert.getAdvert_name();
					}

					// Positions follow loadSharelist's order: WeChat friends, WeChat moments, QQ,
					// QZone, Sina Weibo. Each case sets the content on mController and shares
					// straight to that platform.
					switch (position) {
					case 0:
						SHARE_MEDIA platformwx = SHARE_MEDIA.WEIXIN;

						WeiXinShareContent weixinContent = new WeiXinShareContent();
						weixinContent.setShareContent(content);
						weixinContent.setTitle(title);
						weixinContent.setTargetUrl(url);
						weixinContent.setShareImage(image);
						mController.setShareMedia(weixinContent);
						mController.directShare(
								ActivityImmeHome.this, platformwx,
								mShareListener);
						break;
					case 1:

						SHARE_MEDIA platform_line = SHARE_MEDIA.WEIXIN_CIRCLE;
						CircleShareContent circleMedia = new CircleShareContent();
						circleMedia.setShareContent(content);
						circleMedia.setTitle(title);
						circleMedia.setShareImage(image);
						circleMedia.setTargetUrl(url);
						mController.setShareMedia(circleMedia);
						mController.directShare(
								ActivityImmeHome.this, platform_line,
								mShareListener);
						break;
					case 2:
						SHARE_MEDIA platformqq = SHARE_MEDIA.QQ;
						QQShareContent qqShareContent = new QQShareContent();
						qqShareContent.setShareContent(content);
						qqShareContent.setTitle(title);
						qqShareContent.setShareImage(image);
						qqShareContent.setTargetUrl(url);
						mController.setShareMedia(qqShareContent);
						mController.directShare(
								ActivityImmeHome.this, platformqq,
								mShareListener);
						break;
					case 3:
						SHARE_MEDIA platformqzone = SHARE_MEDIA.QZONE;
						QZoneShareContent qzone = new QZoneShareContent();
						qzone.setShareContent(content);
						qzone.setTitle(title);
						qzone.setShareImage(image);
						qzone.setTargetUrl(url);
						mController.setShareMedia(qzone);
						mController.directShare(
								ActivityImmeHome.this, platformqzone,
								mShareListener);
						break;
					case 4:
						SHARE_MEDIA platformwb = SHARE_MEDIA.SINA;

						SinaShareContent sinaShareContent = new SinaShareContent();
						// The Sina content puts the title, body and link together in the text
						// itself, not only in the target URL.
						sinaShareContent.setShareContent(title + " " + content
								+ "  " + url);
						sinaShareContent.setTargetUrl(url);
						sinaShareContent.setShareImage(image);
						mController.setShareMedia(sinaShareContent);
						// 执行分享
						mController.directShare(
								ActivityImmeHome.this, platformwb,
								mShareListener);
						break;

					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Passes the result to the social SDK's SSO handler registered for this request code. Any
	 * RESULT_OK, from a task screen, the install screen or an SSO return, rebuilds the whole
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 处理SSO授权回调
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		if (RESULT_OK == resultCode) {
			initView();
		}
	}

	/**
	 * Rebuilds the five platform entries; the keys "logo" and "text" are the ones the popup's
	 * SimpleAdapter binds to its image and label.
	 */
	private void loadSharelist() {
		shareList = new ArrayList<Map<String, Object>>();
		Map<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put("logo", R.drawable.bg_button_wechat);
		hashmap.put("text", "微信好友");
		shareList.add(hashmap);

		Map<String, Object> hashmap1 = new HashMap<String, Object>();
		hashmap1.put("logo", R.drawable.bg_button_fc);
		hashmap1.put("text", "朋友圈");
		shareList.add(hashmap1);

		Map<String, Object> hashmap2 = new HashMap<String, Object>();
		hashmap2.put("logo", R.drawable.bg_button_qq);
		hashmap2.put("text", "QQ好友");
		shareList.add(hashmap2);

		Map<String, Object> hashmap3 = new HashMap<String, Object>();
		hashmap3.put("logo", R.drawable.bg_button_qzone);
		hashmap3.put("text", "QQ空间");
		shareList.add(hashmap3);

		Map<String, Object> hashmap4 = new HashMap<String, Object>();
		hashmap4.put("logo", R.drawable.bg_button_weibo);
		hashmap4.put("text", "新浪微博");
		shareList.add(hashmap4);

	}
}
