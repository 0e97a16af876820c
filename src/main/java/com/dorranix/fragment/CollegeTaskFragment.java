/*
 * Drives a task screen that a user works through before joining a team, and shows a finished state
 * once the user has a level. On start it checks SystemSetting.CURRENT_USER: with an empty level it
 * fetches and counts the user's task records, and at five or more it sends a join request;
 * otherwise init picks one task advert and shows a single download, install or open button for it.
 * Downloads and app launches are handed to DownloadService and AppMonitorService. The host routes
 * their broadcasts back through DispatchMessage, which moves the button between states and reruns
 * init after each task. Progress, login state and install and open lists are shared through
 * SystemSetting static fields and the DAO classes.
 */
package com.dorranix.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.ActivityMainNew;
import com.dorranix.ActivityMessageHome;
import com.dorranix.R;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.HttpImageCache;
import com.dorranix.layout.LayoutProgressNormal;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.FileInfo;
import com.dorranix.pojo.UserInfo;
import com.dorranix.service.AppMonitorService;
import com.dorranix.service.DownloadService;
import com.dorranix.util.InstallInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mContext comes either from setContext or, in onResume when still null, from
 * SystemSetting.mAppContext; every DAO, service, toast and broadcast call here goes through it.
 */
public class CollegeTaskFragment extends Fragment implements View.OnClickListener {
	CustomViewPager collegelist;
	TitleBar tbTitle;

	int screenWidth, screenHeight;

	/**
	 * Pixel width handed to rlProgress for a full bar: screen width minus 24dp, e.g. 1080 px at
	 * density 3 gives 1080 - 72 = 1008.
	 */
	int progresswidth;

	private Context mContext;
	private View view;
	/**
	 * Number of task records UserDAO.getUserToast returns for the current user, reloaded by init
	 * and compared against 5 throughout.
	 */
	private int currentTaskCount; // 当前任务数
	/**
	 * The OP_ constants select what a tap on btDownloadControl does; init, setToInstall and
	 * setToOpen move current_op between them.
	 */
	public static final int OP_DOWNLOAD = 0;
	public static final int OP_INSTALL = 1;
	public static final int OP_OPEN = 2;
	private int current_op = OP_DOWNLOAD;

	UserInfo mUser;
	ImageView item_logo;
	TextView tvFileName, tvInfo, tvSpeed;
	ProgressBar pbProgress_download;
	Button btNewRast;

	LinearLayout llAdvertReduce;
	RelativeLayout llTask;
	LinearLayout llGoNext;
	LinearLayout llSuTask;
	TextView advert_reduce;
	TextView tvButtonText;
	public FileInfo fileInfo;
	private ImageView ivIcon;
	LayoutProgressNormal rlProgress;
	/**
	 * True while a download is running or reporting progress, so a tap in the download state stops
	 * it instead of starting a second one.
	 */
	private boolean isDownaload = false;

	public Advert mAdvert;// 当前推荐广告
	private String savePathString;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework adds it to
		// the container.
		view = inflater.inflate(R.layout.layout_studentunion_home, container, false);
		initView();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mContext == null) {
			mContext = SystemSetting.mAppContext;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the fragment rebinds the views and rechecks the
		// user's level and task count.
		initView();
		initStudentUnion();
	}

	/**
	 * Binds the views, hides speed text and the download bar until a download reports, wires both
	 * buttons to onClick and makes the title bar's left button open messages.
	 */
	private void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		llTask = (RelativeLayout) view.findViewById(R.id.llTask);
		llGoNext = (LinearLayout) view.findViewById(R.id.llGoNext);
		llSuTask = (LinearLayout) view.findViewById(R.id.llSuTask);
		llAdvertReduce = (LinearLayout) view.findViewById(R.id.llAdvertReduce);
		tvButtonText = (TextView) view.findViewById(R.id.tvButtonText);
		advert_reduce = (TextView) view.findViewById(R.id.advert_reduce);
		btNewRast = (Button) view.findViewById(R.id.btNewRast);
		tvFileName = (TextView) view.findViewById(R.id.tvFileName);

		ivIcon = (ImageView) view.findViewById(R.id.ivIconL);
		tvInfo = (TextView) view.findViewById(R.id.tvInfo);
		tvSpeed = (TextView) view.findViewById(R.id.tvSpeed);
		tvSpeed.setVisibility(View.GONE);
		pbProgress_download = (ProgressBar) view.findViewById(R.id.pbProgress_download);
		pbProgress_download.setVisibility(View.GONE);
		item_logo = (ImageView) view.findViewById(R.id.item_logo);
		rlProgress = (LayoutProgressNormal) view.findViewById(R.id.rlProgress);
		view.findViewById(R.id.btDownloadControl).setOnClickListener(this);
		btNewRast.setOnClickListener(this);

		tbTitle = (TitleBar) view.findViewById(R.id.tbTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_message_top, null, "7块糖", 0, null);
		// The unread badge mirrors SystemSetting.hasNewMessage at bind time only.
		tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onRightButtonClick() {
			}

			@Override
			public void onLeftButtonClick() {
				showMessage();
			}
		});

		progresswidth = screenWidth - SystemInfo.dip2px(mContext, 24);
	}

	/**
	 * With an empty level and no fetch yet this session (hasgetTask 0), it fetches first and
	 * getTaskInfo calls back in here. Otherwise it counts local task records: with 3 records it
	 * calls init to show the next task; with 5 it calls appendStudentUnion. A user with a level
	 * goes straight to init.
	 */
	private void initStudentUnion() {
		if (SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {
			if (SystemSetting.hasgetTask == 0) {
				getTaskInfo();
			} else {
				UserDAO uDAO = new UserDAO(mContext);
				List<String> toast = uDAO.getUserToast(SystemSetting.USERID);
				int currentTaskCount = toast.size();

				if (SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {
					if (currentTaskCount < 5) {
						init(SystemSetting.CURRENT_USER);
					} else if (currentTaskCount >= 5) {
						if (SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {
							appendStudentUnion();
						} else {
							init(SystemSetting.CURRENT_USER);
						}
					}
				} else {
					init(SystemSetting.CURRENT_USER);
				}
			}

		} else {
			init(SystemSetting.CURRENT_USER);
		}
	}

	/**
	 * Sends request 3013 with user and device ids; on status 0 keeps the adid of each actlist
	 * entry whose memberid equals USERID and whose infrom is "1", and stores them as task records.
	 * onFailure is empty, so a failed fetch leaves hasgetTask at 0 and the screen unchanged until
	 * the next onStart.
	 */
	private void getTaskInfo() {
		String[] params = { "comapi", "" };
		params[1] = "{'t':3013,'c':[{'userid':'" + SystemSetting.USERID + "','devid':'"
				+ SystemSetting.IMID + "', 'acttype':2}]}";

		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String responseString) {
				try {
					JSONObject json = new JSONObject(responseString);
					int status = json.getInt("status");
					if (status == 0) {
						JSONObject joo = json.getJSONObject("message");
						JSONArray jArray = joo.getJSONArray("actlist");

						List<String> adList = new ArrayList<String>();
						// mShareList is replaced with an empty list here and nothing below fills
						// it.
						SystemSetting.mShareList = new ArrayList<String>();
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject act = jArray.getJSONObject(i);
							if (act.getString("memberid").equals(SystemSetting.USERID) && act.getString("infrom").equals("1")) { // 打开任务
								adList.add(act.getString("adid"));
							}
						}

						UserDAO uDao = new UserDAO(mContext);
						uDao.addUserToasts(adList);

						// Must be set before the recursive call; with hasgetTask still 0,
						// initStudentUnion would fetch again instead of counting.
						SystemSetting.hasgetTask = 1;
						initStudentUnion();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
			}
		});
	}

	/**
	 * 加入校长团队
	 */
	private void appendStudentUnion() {
		// Sends request 2009 for USERID; on status 0 it deletes all of the user's local task
		// records and loads the team through getUserUmbrella, which saves the new level and calls
		// init. A failure or non-zero status does nothing.
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		params[1] = "{'t':2009,'c':[{'userid':'" + SystemSetting.USERID + "','status':" + 1 + ",'type':"
				+ 2 + "}]}";
		Log.i("TAG", params[1]);
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Throwable error) {

			}

			@Override
			public void onSuccess(int statusCode, String responseString) {
				try {
					JSONObject jObject = new JSONObject(responseString);
					int status = jObject.getInt("status");
					if (status == 0) {
						UserDAO uDAO = new UserDAO(mContext);
						uDAO.deleteAllTask(SystemSetting.USERID);
						getUserUmbrella();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取用户的团队
	 */
	private void getUserUmbrella() {

		// Sends request 2013; on status 0 it copies count, level and income onto CURRENT_USER and
		// rebuilds a two-level tree of children. It then saves the user and calls init, which now
		// sees the level and shows the finished state.
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		params[1] = "{'t':2013,'c':[{'userid':'" + SystemSetting.USERID + "'}]}";
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Throwable error) {

			}

			@Override
			public void onSuccess(int statusCode, String responseString) {
				try {
					Log.i("TAGCollege", responseString);

					JSONObject jObject = new JSONObject(responseString);
					int status = jObject.getInt("status");
					try {
						if (status == 0) {
							JSONObject joo = jObject.getJSONObject("message");
							getUserFromJson(joo.getJSONObject("user"), SystemSetting.CURRENT_USER);
							JSONArray childsArray = joo.getJSONArray("childs");

							// Clears all three slots first so a shorter childs list does not leave
							// children from an earlier load on the user.
							SystemSetting.CURRENT_USER.setChildA(null);
							SystemSetting.CURRENT_USER.setChildB(null);
							SystemSetting.CURRENT_USER.setChildC(null);
							SystemSetting.CURRENT_USER.setChildAId("");
							SystemSetting.CURRENT_USER.setChildBId("");
							SystemSetting.CURRENT_USER.setChildCId("");

							// Children fill slots A, B and C by array position, and each child's
							// own children fill that child's A to C the same way; with four
							// entries the fourth is parsed but not stored.
							for (int i = 0; i < childsArray.length(); i++) {
								JSONObject jooChild = childsArray.getJSONObject(i);
								UserInfo user3 = getUserFromJson(jooChild);
								// Every child entry needs its own "childs" array; if one lacks it,
								// the JSONException skips saveUser and init and is only printed.
								JSONArray childsArray2 = jooChild.getJSONArray("childs");
								for (int j = 0; j < childsArray2.length(); j++) {
									JSONObject jooChild2 = childsArray2.getJSONObject(j);
									UserInfo u4 = getUserFromJson(jooChild2);
									if (j == 0) {
										user3.setChildA(u4);
										user3.setChildAId(u4.getUserId());
									} else if (j == 1) {
										user3.setChildB(u4);
										user3.setChildBId(u4.getUserId());
									} else if (j == 2) {
										user3.setChildC(u4);
										user3.setChildCId(u4.getUserId());
									}
								}
								if (i == 0) { // 第一个
									SystemSetting.CURRENT_USER.setChildA(user3);
									SystemSetting.CURRENT_USER.setChildAId(user3.getUserId());
								} else if (i == 1) { // 第二个
									SystemSetting.CURRENT_USER.setChildB(user3);
									SystemSetting.CURRENT_USER.setChildBId(user3.getUserId());
								} else if (i == 2) { // 第三个
									SystemSetting.CURRENT_USER.setChildC(user3);
									SystemSetting.CURRENT_USER.setChildCId(user3.getUserId());
								}
							}

							UserDAO uDAO = new UserDAO(mContext);
							uDAO.saveUser(SystemSetting.CURRENT_USER);

							init(SystemSetting.CURRENT_USER);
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
	 * Reads seven fields in order (userName, userId, childCount, userLevel, vipstep, image,
	 * userIncomeUm). A missing or mistyped field stops reading there, so earlier fields stay set,
	 * later ones keep their defaults, and the partial user is still returned.
	 */
	private UserInfo getUserFromJson(JSONObject jooChild) {
		UserInfo user = new UserInfo();
		try {
			Log.i("cUser", jooChild.toString());
			user.setUserName(jooChild.getString("userName"));
			user.setUserId(jooChild.getString("userId"));
			user.setUserUCount(jooChild.getInt("childCount"));
			user.setUserUlevel(jooChild.getString("userLevel"));
			Log.i("lelvel", jooChild.getString("userLevel"));
			user.setUserStep(jooChild.getInt("vipstep"));
			user.setUserLogo(jooChild.getString("image"));
			user.setUserIncomeUmbrellaTotal(jooChild.getInt("userIncomeUm"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Updates only count, level and income on an existing user, stopping at the first bad field
	 * just like the one-argument version.
	 */
	private void getUserFromJson(JSONObject jooChild, UserInfo user) {
		try {
			user.setUserUCount(jooChild.getInt("childCount"));
			user.setUserUlevel(jooChild.getString("userLevel"));
			user.setUserIncomeUmbrellaTotal(jooChild.getInt("userIncomeUm"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A user with a level gets a 5/5 bar and the next-step panel. Otherwise the bar shows
	 * currentTaskCount out of 5 and a task advert is chosen: the one AdvertDAO.getTaskAdvert
	 * returns, or else the first locked advert not yet installed with income of at least 100 and
	 * size of at most 30. For example, income 120 with size 25 qualifies and size 35 does not; the
	 * chosen advert gets task flag 1 and is saved.
	 */
	public void init(UserInfo user) {
		mUser = user;
		UserDAO uDAO = new UserDAO(mContext);
		List<String> toast = uDAO.getUserToast(SystemSetting.USERID);
		currentTaskCount = toast.size();

		if (!user.getUserUlevel().equals("")) { // 已经是校长
			rlProgress.setProgress(5, 5, progresswidth);
			llSuTask.setVisibility(View.GONE);
			llGoNext.setVisibility(View.VISIBLE);
		} else {
			rlProgress.setProgress(currentTaskCount, 5, progresswidth);
			AdvertDAO aDao = new AdvertDAO(mContext);
			mAdvert = aDao.getTaskAdvert();
			if (mAdvert == null) {
				List<String> openList = SystemSetting.mOpenList;
				InstallInfo install = new InstallInfo();

				List<Advert> adverts = aDao.getLockAdverts(openList);
				for (Advert advert : adverts) {
					if (!install.appHasInstall(mContext.getPackageManager(), advert.getAdvert_name(), advert.getAdvert_packagename())) {
						System.out.println(advert.getAdvert_income() + "|" + advert.getAdvert_size());
						if (advert.getAdvert_income() >= 100 && advert.getAdvert_size() <= 30) {
							advert.setAdver_task(1);
							mAdvert = advert;
							aDao.updateAdvert(advert);
							break;
						}
					}
				}
			}

			if (mAdvert != null) {
				// The break right after remove matters: continuing a for-each over the list after
				// removing from it would throw ConcurrentModificationException.
				for (Advert tadvert : SystemSetting.mCandyList) {
					if (tadvert.getAdvert_id().equals(mAdvert.getAdvert_id())) {
						SystemSetting.mCandyList.remove(tadvert);
						break;
					}
				}

				LoggerDAO.InsertLog(mContext, mAdvert.getAdvert_id(), 3, 3);

				String logo = mAdvert.getAdvert_logo();
				tvFileName.setText(mAdvert.getAdvert_name());
				tvInfo.setText(mAdvert.getAdvert_size() + "MB");
				if (!TextUtils.isEmpty(logo)) {
					// Takes the text after the last slash, so ".../img/a.png" gives "a.png"; a
					// logo with no slash is used whole because lastIndexOf returns -1 and the
					// substring starts at 0.
					String logofile = logo.substring(logo.lastIndexOf("/") + 1);
					HttpImageCache image = new HttpImageCache(mContext, SystemSetting.SERVICE_ALIYUN_IMAGE_URL + logofile);
					image.into(item_logo);
				}
				advert_reduce.setText(mAdvert.getAdvert_tuijian());

				// Only the file name of the advert's web URL is kept; the download URL is rebuilt
				// on SystemSetting.SERVICE_ALIYUN_APK_URL, and the same name is used for the local
				// save path.
				String localFileName = mAdvert.getAdvert_weburl().substring(mAdvert.getAdvert_weburl().lastIndexOf("/") + 1);
				String urlString = SystemSetting.SERVICE_ALIYUN_APK_URL + localFileName;
				Log.i("urlString", urlString);

				savePathString = SystemSetting.BaseLocalPath + "/download/" + localFileName;
				// Integer.parseInt needs a numeric advert id; a non-numeric id throws
				// NumberFormatException out of init.
				fileInfo = new FileInfo(Integer.parseInt(mAdvert.getAdvert_id()), urlString, localFileName, mAdvert.getAdvert_name(), 1, 0, 0);
				fileInfo.setmAdvert(mAdvert);
				current_op = OP_DOWNLOAD;

				File file = new File(savePathString);
				current_op = OP_DOWNLOAD;

				// The button starts as download; it becomes install when the file exists, parses
				// as an APK and its id is in mInstallList, and the open check below runs last so
				// it wins over install.
				ivIcon.setVisibility(View.VISIBLE);
				tvButtonText.setText("下载");
				if (file.exists()) {// 文件存在
					if (!getAPKInfo().equals("")) { // 是可用的apk
						if (SystemSetting.mInstallList.contains(mAdvert.getAdvert_id())) {// 内存里面也能找到
							current_op = OP_INSTALL;
							ivIcon.setVisibility(View.GONE);
							tvButtonText.setText("安装");
						}
					}
				}

				ConfigDAO config = new ConfigDAO(mContext);
				String InstallList = config.getValue("installstring");
				// Wrapping both sides in commas matches whole ids only: for stored "12,345," and
				// id "45", ",12,345," does not contain ",45,". The id must be followed by a comma
				// in the stored string to match.
				if (("," + InstallList).indexOf("," + mAdvert.getAdvert_id() + ",") >= 0) {
					String pName = SystemInfo.hadApp(mContext, mAdvert.getAdvert_name(), mAdvert.getAdvert_packagename());
					if (!pName.equals("")) {
						current_op = OP_OPEN;
						ivIcon.setVisibility(View.GONE);
						tvButtonText.setText(getString(R.string.app_advert_open));
					}
				}

				if (mAdvert.getAdvert_candy_task_specification() != null) {
					String specifications = mAdvert.getAdvert_candy_task_specification();
					// split takes a regex, so the pipe is escaped to split on a literal '|'; "a|b"
					// gives two numbered lines.
					String strs[] = specifications.split("\\|");
					initspecification(strs);
				}
				view.findViewById(R.id.btDownloadControl).setVisibility(View.VISIBLE);

				// Announces the chosen task id to any receiver, then hides the no-task view.
				Intent intent = new Intent("ACTION_SET_TASK_ADVERT");
				intent.putExtra("taskid", mAdvert.getAdvert_id());
				mContext.sendBroadcast(intent);
				view.findViewById(R.id.vwNotask).setVisibility(View.GONE);
			} else {
				// With no qualifying advert only the no-task view is shown, and mAdvert and
				// fileInfo keep whatever they held before.
				view.findViewById(R.id.vwNotask).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Replaces the spec list with gray lines numbered from 1, e.g. "1、a" and "2、b".
	 */
	private void initspecification(String[] strs) {
		llAdvertReduce.removeAllViews();
		for (int i = 0; i < strs.length; i++) {
			TextView tv = new TextView(mContext);

			tv.setTextColor(Color.rgb(100, 100, 100));
			tv.setText((i + 1) + "、" + strs[i]);
			llAdvertReduce.addView(tv);
		}
	}

	/**
	 * 查看App的信息，判断是否需要弹出安装
	 */
	private String getAPKInfo() {
		// Returns the package name read from the archive at savePathString, or "" when the file is
		// missing or not a readable APK; callers treat "" as not installable.
		PackageManager pm = mContext.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(savePathString, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			String packageName = appInfo.packageName; // 得到安装包名称
			return packageName;
		}
		return "";
	}

	/**
	 * 将URL转换为文件名
	 */
	private String convertUrlToFileName(String url) {
		if (url.contains("/") && url.contains("http")) {
			return url.substring(url.lastIndexOf("/") + 1, url.length());
		} else {
			return null;
		}
	}

	public void setFinish() {
		// Gives the same finished display that init uses for a user who already has a level.
		llSuTask.setVisibility(View.GONE);
		llGoNext.setVisibility(View.VISIBLE);
		rlProgress.setProgress(5, 5, progresswidth);
	}

	public void setProgress(int progress) {
		// progress is out of 5 tasks, matching the threshold used in initStudentUnion and
		// DispatchMessage.
		rlProgress.setProgress(progress, 5, progresswidth);
	}

	/**
	 * 更新下载的进度条信息
	 */
	public void setDownLoadProgressInfo(int progress, int speed) {
		// Called for each progress broadcast; it switches to the downloading display and sets
		// isDownaload so the next tap stops the download. progress is passed straight to the
		// ProgressBar.
		tvInfo.setVisibility(View.GONE);
		tvSpeed.setVisibility(View.VISIBLE);
		pbProgress_download.setVisibility(View.VISIBLE);
		pbProgress_download.setProgress(progress);

		ivIcon.setVisibility(View.GONE);
		tvButtonText.setText("暂停");
		isDownaload = true;
		tvSpeed.setText(speed + "K/S");
	}

	/**
	 * 切换到安装
	 */
	public void setToInstall() {
		// Sets OP_INSTALL so the next tap opens the installer.
		tvInfo.setVisibility(View.VISIBLE);
		tvSpeed.setVisibility(View.GONE);
		pbProgress_download.setVisibility(View.GONE);
		tvSpeed.setText("下载完成");
		isDownaload = false;

		ivIcon.setVisibility(View.GONE);
		tvButtonText.setText("安装");
		current_op = OP_INSTALL;
	}

	/**
	 * 切换到打开
	 */
	public void setToOpen() {
		tvInfo.setVisibility(View.VISIBLE);
		tvSpeed.setVisibility(View.GONE);
		pbProgress_download.setVisibility(View.GONE);
		// Resets the download bar so an earlier partial value is not shown again.
		pbProgress_download.setProgress(0);
		tvInfo.setText("已安装");

		ivIcon.setVisibility(View.GONE);
		tvButtonText.setText(getString(R.string.app_advert_open));
		current_op = OP_OPEN;
	}

	/**
	 * 设置暂停状态
	 */
	public void setPause() {
		// Leaves current_op unchanged, so with isDownaload false the next tap in the download
		// state sends a new start request.
		tvInfo.setVisibility(View.GONE);
		tvSpeed.setVisibility(View.VISIBLE);
		pbProgress_download.setVisibility(View.VISIBLE);
		tvSpeed.setText("已暂停");
		isDownaload = false;

		ivIcon.setVisibility(View.GONE);
		tvButtonText.setText("继续");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btDownloadControl: // 下载/安装/打开
			// Starting needs Wi-Fi: with no network a toast is shown, and on any other connection
			// the tap does nothing.
			if (current_op == OP_DOWNLOAD) {
				if (!isDownaload) {
					LoggerDAO.InsertLog(mContext, mAdvert.getAdvert_id(), 4, 3);

					if (SystemInfo.isWifiConnected(mContext)) {
						tvInfo.setVisibility(View.GONE);
						tvSpeed.setVisibility(View.VISIBLE);
						pbProgress_download.setVisibility(View.VISIBLE);
						if (fileInfo != null) {
							tvSpeed.setText("");
							Intent intent = new Intent(mContext, DownloadService.class);
							intent.setAction("COM.DORRANIX.ACTION.ACTION_START");
							fileInfo.setFrom(3);
							intent.putExtra("fileInfo", fileInfo);
							if (ivIcon != null) {
								ivIcon.setVisibility(View.GONE);
							}
							tvButtonText.setText("暂停");

							mContext.startService(intent);
							isDownaload = true;
						}
					} else if (!SystemInfo.isNetworkConnected(mContext)) {
						Toast.makeText(mContext, "当前没有网络", Toast.LENGTH_LONG).show();
					}
				} else {
					// Stop request for the same fileInfo; setPause then shows the paused display
					// without waiting for the service's broadcast.
					Intent intent = new Intent(mContext, DownloadService.class);
					intent.setAction("COM.DORRANIX.ACTION.ACTION_STOP");
					intent.putExtra("fileInfo", fileInfo);
					mContext.startService(intent);
					isDownaload = false;
					setPause();
				}
			} else if (current_op == OP_INSTALL) { // 开始安装
				// Checks again that the file is a readable APK, starts DownloadService with no
				// action, then asks the system installer to open the file by URI with the APK MIME
				// type.
				String apkName = getAPKInfo();
				if (!apkName.equals("")) {
					Intent intent = new Intent(mContext, DownloadService.class);
					mContext.startService(intent);

					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(new File(savePathString)), "application/vnd.android.package-archive");
					mContext.startActivity(install);
				}
			} else if (current_op == OP_OPEN) { // 开始打开
				PackageManager packageManager = mContext.getPackageManager();
				Intent intent = new Intent();
				// The empty Intent is replaced; getLaunchIntentForPackage returns null when the
				// package has no launcher entry, and that case only prints a message.
				intent = packageManager.getLaunchIntentForPackage(mAdvert.getAdvert_packagename());
				String pName = SystemInfo.hadApp(mContext, mAdvert.getAdvert_name(), mAdvert.getAdvert_packagename());
				if (!pName.equals("")) {
					if (intent == null) {
						System.out.println("APP not found!");
					} else {
						mContext.startActivity(intent);

						// On API 21 and up, if both usage flags are false the income is reported
						// at once through addIncome("2", "0"); otherwise AppMonitorService is
						// started for the advert. Below 21 the monitor always runs, with income
						// type 2 set on the advert.
						if (Build.VERSION.SDK_INT >= 21) {
							if (!SystemSetting.usage_enable && !SystemSetting.usage_setting) {
								addIncome("2", "0");
							} else {
								Intent monitorintent = new Intent(mContext, AppMonitorService.class);
								monitorintent.setAction("MONITOR_ACTION_START");
								monitorintent.putExtra("userid", SystemSetting.USERID);
								monitorintent.putExtra("imeiid", SystemSetting.IMID);
								monitorintent.putExtra("advert", mAdvert);
								monitorintent.putExtra("from", 3);
								mContext.startService(monitorintent);
							}
						} else {
							Toast.makeText(mContext, "开启监听", Toast.LENGTH_LONG).show();
							Intent monitorintent = new Intent(mContext, AppMonitorService.class);
							monitorintent.setAction("MONITOR_ACTION_START");
							mAdvert.setIncometype(2);
							monitorintent.putExtra("userid", SystemSetting.USERID);
							monitorintent.putExtra("imeiid", SystemSetting.IMID);
							monitorintent.putExtra("advert", mAdvert);
							monitorintent.putExtra("from", 3);
							mContext.startService(monitorintent);
						}

						Toast.makeText(mContext, mAdvert.getAdvert_name() + "正在打开", Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case R.id.btNewRast:// 下一步 - 获取任务
			// Saves candystep 3, then casts mContext to ActivityMainNew, so this needs the context
			// to be that activity; the application context fallback from onResume would fail the
			// cast.
			SharedPreferences sp = mContext.getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE);
			sp.edit().putInt("candystep", 3).commit();

			ActivityMainNew parent = (ActivityMainNew) mContext;
			parent.getFragment(3);
			break;
		}
	}

	/*
	 * 上报当前广告的收益：incometype 为收益类型，incomevalue 为收益金额
	 */
	private void addIncome(String incometype, String incomevalue) {
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		params[1] = "{'t':3011,'c':[{'userid':'" + SystemSetting.USERID + "', 'type':" + incometype
				+ ", 'income':" + incomevalue + ", 'keyword':'" + mAdvert.getAdvert_id() + "', 'devid':'" + SystemSetting.IMID + "', 'infrom':2}]}";
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Throwable error) {
				Toast.makeText(mContext, "服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, String responseString) {
				try {

					JSONObject json = new JSONObject(responseString);
					int status = json.getInt("status");
					if (status == 0) {
						String message = json.getString("message");
						Log.v("Message", message);
						if (message.equals("succeed")) {

							ConfigDAO config = new ConfigDAO(mContext);
							String openList = config.getValue("openstring");
							// Each counted advert is appended as id + "D," to the stored open
							// string.
							openList += mAdvert.getAdvert_id() + "D,";
							config.saveValue("openstring", openList);
							// Adding the task record is what raises the count that init and
							// DispatchMessage compare with 5.
							new UserDAO(mContext).addUserToast(mAdvert.getAdvert_id(), SystemSetting.USERID);
							mAdvert.setAdver_task(0);
							new AdvertDAO(mContext).updateAdvert(mAdvert);

							// Uses the same action that DispatchMessage handles to pick the next
							// task or join the team.
							Intent intent = new Intent("ACTION_APP_OPEN");
							intent.putExtra("advert", mAdvert);
							mContext.sendBroadcast(intent);

							Intent reloadIntent = new Intent("ACTION_RELOAD_ADVERT");
							mContext.sendBroadcast(reloadIntent);

							LoggerDAO.InsertLog(mContext, mAdvert.getAdvert_id(), 7, 3);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showMessage() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(mContext, ActivityMessageHome.class));
		// Started from the fragment with request code 1, so the result comes back to this
		// fragment's onActivityResult.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mContext == null) {
			return;
		}
		// Only resultCode is checked; any OK result shows both school views.
		if (Activity.RESULT_OK == resultCode) {
			view.findViewById(R.id.rlPreSchool).setVisibility(View.VISIBLE);
			view.findViewById(R.id.rlEntranceSchool).setVisibility(View.VISIBLE);
		}
	}

	public void DispatchMessage(Intent intent) {
		// Broadcasts are ignored until init has chosen an advert and built fileInfo.
		if (mContext == null || fileInfo == null) {
			return;
		}
		if ("COM.DORRANIX.ACTION.ACTION_UPDATE".equals(intent.getAction())) { // 更新进度信息
			int id = intent.getIntExtra("id", 0);
			// Progress for other downloads is ignored by comparing ids.
			if (id == fileInfo.getId()) {
				int finished = intent.getIntExtra("finished", 0);
				int speed = intent.getIntExtra("speed", 0);
				setDownLoadProgressInfo(finished, speed);
			}
		} else if ("COM.DORRANIX.ACTION.ACTION_FINISH".equals(intent.getAction())) { // 下载完成界面的处理
			FileInfo newfileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
			// Expects a fileInfo extra on finish; the id is added to mInstallList once as a
			// string, so a later init can show install.
			if (newfileInfo.getId() == fileInfo.getId()) {
				if (!SystemSetting.mInstallList.contains(String.valueOf(newfileInfo.getId()))) {
					SystemSetting.mInstallList.add(String.valueOf(newfileInfo.getId()));
				}
				setToInstall();
			}
		} else if ("COM.DORRANIX.ACTION.ACTION_FAILED".equals(intent.getAction())) {
			// Failure and pause apply to whatever download is showing, with no id check.
			setPause();
		} else if ("COM.DORRANIX.ACTION.ACTION_PAUSE".equals(intent.getAction())) {
			setPause();
		} else if ("ACTION_APP_OPEN".equals(intent.getAction())) { // 打开APP的回调
			Advert ad = (Advert) intent.getSerializableExtra("advert");
			Toast.makeText(mContext, "任务被打开", Toast.LENGTH_SHORT).show();
			if (ad != null) {
				System.out.println("糖果学院：" + ad.getAdvert_name());
				SystemSetting.mOpenList.add(ad.getAdvert_id());
			}

			// After each opened task the count is reread: at 5 or more with no level, the join
			// request is sent; otherwise init shows progress and picks the next task.
			UserDAO uDAO = new UserDAO(mContext);
			List<String> toast = uDAO.getUserToast(SystemSetting.USERID);
			if (toast.size() >= 5) {
				if (SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {
					appendStudentUnion();
				} else {
					init(SystemSetting.CURRENT_USER);
				}
			} else {
				init(SystemSetting.CURRENT_USER);
			}
		} else if ("COM.DORRANIX.ACTION.ACTION_INSTALL".equals(intent.getAction())) {
			String adid = intent.getStringExtra("adid");
			if (mAdvert != null) {
				// Only an install for the current advert switches the button to open.
				if (adid.equals(mAdvert.getAdvert_id())) {
					setToOpen();
				}
			}
		}
	}
}
