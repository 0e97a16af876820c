/*
 * Shows the main advert list screen and the banner counting income the user can still collect
 * today. On every start it rebuilds the list from the advert list cached in SystemSetting, and it
 * fetches adverts and the user's action list from the server through AsyncSocketClient when the
 * cache is older than 30 minutes, a refresh is forced, or the user pulls down. Much of its state
 * lives in static SystemSetting fields (mCandyList, mOpenList, mShareList, mInstallList,
 * mImmeIncome, mCandyListFreshTime) that it both reads and rewrites. Sharing runs from the adapter
 * through mHandler to showShare, then mShareListener, then addIncome, which reports the income.
 * DispatchMessage is fed broadcast intents from outside to update download rows and the list.
 */
package com.dorranix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.ActivityAdvertNewInstall;
import com.dorranix.ActivityAdvertUrlDetail;
import com.dorranix.ActivityImmeHome;
import com.dorranix.ActivityInmobiCandy;
import com.dorranix.ActivityInventFriends;
import com.dorranix.ActivityMainNew;
import com.dorranix.ActivityMessageHome;
import com.dorranix.R;
import com.dorranix.adapter.CandyListAdapter;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.AsyncSocketClient.HttpResponseHandler;
import com.dorranix.inmobi.Inmobi;
import com.dorranix.layout.TitleBar;
import com.dorranix.layout.TitleBar.TitleBarListener;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AppSignup;
import com.dorranix.pojo.FileInfo;
import com.dorranix.util.InstallInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.util.dmSecret;
import com.dorranix.widget.RefreshListView;
import com.dorranix.widget.RefreshListView.OnRefreshListener;
import com.dorranix.widget.ShareDialog;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMain extends Fragment implements OnClickListener {

	TitleBar tbTitle;

	TextView tvImmeInfo;


	/**
	 * Pull-to-refresh list whose row 0 is a header, so adapter indexes are one less than list
	 * positions.
	 */
	RefreshListView candyListView;
	CandyListAdapter mAdapter;

	/**
	 * Working list bound to mAdapter; initData refills it from SystemSetting.mCandyList and
	 * getShareDetail rebuilds it from the server reply.
	 */
	List<Advert> candyList;

	/**
	 * IDs of adverts already stored in the local advert table, read once per loadData; getLgList
	 * uses it to decide what to insert, and the action-list handlers count share income only for
	 * these IDs.
	 */
	List<String> advertlist;

	/**
	 * Message code the adapter posts to mHandler to start a share; it is passed to the adapter in
	 * initData.
	 */
	public static final int ACTION_CHILD_SHARE = 1;

	/**
	 * Inflated only on the first onCreateView and returned again later, so the views found in
	 * initView stay the same objects.
	 */
	private View view;

	/**
	 * Set through setContext or, if still null, from SystemSetting.mAppContext in onResume; many
	 * calls cast it to ActivityMainNew, so it must be that activity.
	 */
	private Context mContext;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstancestate) {
		if (view == null) {
			view = inflater.inflate(R.layout.activity_candylist, container, false);
		}
		return view;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * initView and loadData run on every start, not only the first, so listeners, adapter and
	 * banner are rebuilt each time the fragment becomes visible again.
	 */
	public void onStart() {
		super.onStart();
		initView();
		loadData();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * onResume runs after onStart, so this fallback only helps later starts; the first start
	 * relies on setContext having been called.
	 */
	public void onResume() {
		super.onResume();
		if (mContext == null) {
			mContext = SystemSetting.mAppContext;
		}
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Clears the banner total, binds the title bar and banner views, and hides the banner until
	 * loadData decides whether there is income to show. Both title buttons use request code 10, so
	 * a RESULT_OK from those screens reaches onActivityResult and recomputes the banner.
	 */
	private void initView() {
		SystemSetting.mImmeIncome = 0;
		tvImmeInfo = (TextView) view.findViewById(R.id.tvImmeInfo);
		tbTitle = (TitleBar) view.findViewById(R.id.tbMyTitle);
		vwBlackScreen = view.findViewById(R.id.vwBlackScreen);

		tbTitle.showTitleInfo(R.drawable.bg_button_message_top, null, "7块糖", R.drawable.bg_button_share_top, null);
		// Sizes the right title button to 22dp square, converted to pixels for this screen's
		// density.
		tbTitle.setRightButtonLayout(SystemInfo.dip2px(mContext, 22), SystemInfo.dip2px(mContext, 22));

		tbTitle.setTitleBarListener(new TitleBarListener() {
			public void onLeftButtonClick() {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mContext, ActivityMessageHome.class));
				startActivityForResult(intent, 10);
			}

			public void onRightButtonClick() {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mContext, ActivityInventFriends.class));
				startActivityForResult(intent, 10);
			}
		});
		// The unread badge follows the global flag; getShareDetail refreshes it again after each
		// server reply.
		tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);

		view.findViewById(R.id.llImme).setOnClickListener(this);

		candyListView = (RefreshListView) view.findViewById(R.id.lvCandyList);

		view.findViewById(R.id.llImme).setVisibility(View.GONE);

	}

	/**
	 * The order matters: advertlist must be loaded before initData, because the server callbacks
	 * started there read it. initData checks the 30-minute age before mCandyListFreshTime is
	 * updated below, so when the cache is stale both the advert fetch and the action-list fetch
	 * are sent.
	 */
	@SuppressWarnings("unchecked")
	private void loadData() {

		initMessageData();

		AdvertDAO aDAO = new AdvertDAO(mContext);
		advertlist = aDAO.getAllAdvertIds();

		initData(false);
		initSocialSDK();
		// 1000*60*30 is 1,800,000 ms. For example, a cache refreshed 40 minutes ago gives
		// 2,400,000 > 1,800,000, so the server path runs and the timestamp resets to now.
		if (System.currentTimeMillis() - SystemSetting.mCandyListFreshTime > 1000 * 60 * 30) {
			SystemSetting.mImmeIncome = 0;
			// The false branch starts the asynchronous action-list request; its callbacks set the
			// banner's visibility and text when the reply arrives.
			initShare(false);
			SystemSetting.mCandyListFreshTime = System.currentTimeMillis();
		} else {
			SystemSetting.mImmeIncome = 0;
			// The true branch computes the total synchronously from local data. It does not touch
			// visibility, so visibility is set right after from the fresh total.
			initShare(true);
			if (SystemSetting.mImmeIncome == 0) {
				view.findViewById(R.id.llImme).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.llImme).setVisibility(View.VISIBLE);
				tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集【点我！】");
			}
		}


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Copies the cached advert list into candyList and binds a new adapter. The no-network panel
	 * is shown only when there is no connection and the local table has no locked adverts for the
	 * open list. When force is true, or the cache is older than 30 minutes, it also fetches from
	 * the server.
	 */
	@SuppressWarnings("unchecked")
	private void initData(boolean force) {
		List<String> openList = SystemSetting.mOpenList;
		AdvertDAO aDao = new AdvertDAO(mContext);

		List<Advert> adverts = aDao.getLockAdverts(openList);
		candyList = new ArrayList<Advert>();

		candyList.addAll(SystemSetting.mCandyList);

		if (!SystemInfo.isNetworkConnected(mContext) && adverts.size() == 0) {
			view.findViewById(R.id.nowifi).setVisibility(View.VISIBLE);
			// The retry button only acts once a connection exists; it then rebuilds with force,
			// which fetches the server list, and recomputes the banner from local data.
			view.findViewById(R.id.downfresh).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					if (SystemInfo.isNetworkConnected(mContext)) {
						initData(true);
						initShare(true);
					}
				}
			});
		} else {
			view.findViewById(R.id.nowifi).setVisibility(View.GONE);
			// A fresh adapter is created on every call, so the handler and the listeners below are
			// attached again each time.
			mAdapter = new CandyListAdapter(mContext, (ActivityMainNew) mContext);
			mAdapter.setCandyList(candyList);
			candyListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();

			mAdapter.setMainHandler(mHandler, ACTION_CHILD_SHARE);
			candyListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// hasmove filters out taps that end a drag, so pull-to-refresh gestures do not
					// open an advert.
					if (!candyListView.hasmove) {
						// the list has a header row at position 0
						int i = position - 1;
						// For example, tapping position 1 gives i = 0, the first advert; tapping
						// the header at position 0 gives -1 and returns.
						if (i < 0 || i > candyList.size() - 1) {
							return;
						}
						Advert advert = (Advert) mAdapter.getItem(i);
						if (advert != null) {
							// Advert type picks the target screen: 1 opens the URL detail, 2 opens
							// the install screen with from = 0, and 3 opens the third screen with
							// only the advert ID. All use request code 10.
							if (advert.getAdvert_type() == 1) {
								 Intent intent = new Intent();
								 intent.putExtra("advert", advert);
								 intent.setComponent(new ComponentName(mContext,
								 ActivityAdvertUrlDetail.class));
								 startActivityForResult(intent, 10);
							} else if (advert.getAdvert_type() == 2) {
								Intent intent = new Intent();
								intent.putExtra("advert", advert);
								intent.putExtra("from", 0);
								intent.setComponent(new ComponentName(mContext, ActivityAdvertNewInstall.class));
								startActivityForResult(intent, 10);
							} else if (advert.getAdvert_type() == 3) {
								Intent intent = new Intent();
								intent.putExtra("adkey", advert.getAdvert_id());
								intent.setComponent(new ComponentName(mContext,ActivityInmobiCandy.class));
								startActivityForResult(intent, 10);
								// A type-3 advert leaves the working list once opened. It comes
								// back only when candyList is rebuilt from the cache or the
								// server.
								candyList.remove(advert);
								mAdapter.setCandyList(candyList);
								mAdapter.notifyDataSetChanged();
							}

						}
					}

				}
			});
			// Pull-down clears both completion flags and sends two requests; the header is hidden
			// only after both getShareDetail and getActListServerUpdate have set their flag.
			candyListView.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onLoadingMore() {
					// There is no paging: "load more" just redraws the current list and hides the
					// footer.
					mAdapter.notifyDataSetChanged();
					candyListView.hideFooterView();
				}

				@Override
				public void onDownPullRefresh() {
					refreshOne = false;
					refreshTwo = false;
					getShareDetail();
					getActListServerUpdate();
				}
			});
			if (force) {
				getShareDetail();
			}
			else if (System.currentTimeMillis() - SystemSetting.mCandyListFreshTime > 1000 * 60 * 30) {
				getShareDetail();
			}
		}
	}

	/**
	 * 1 shares the advert chosen in the list; any other value shares the invite link. mHandler
	 * sets it to 1 before showShare.
	 */
	int sharetype = 1;

	/**
	 * Completion flags for the two pull-down requests; refreshOne belongs to getShareDetail and
	 * refreshTwo to getActListServerUpdate.
	 */
	boolean refreshOne = false;
	boolean refreshTwo = false;

	/**
	 * Only ever reset, in onActivityResult; the banner total itself is SystemSetting.mImmeIncome.
	 */
	int immeIncome = 0;

	/**
	 * Refreshes the third-party advert cache, then requests the advert list keyed by the device
	 * ID. On success it parses every entry, stores new ones, filters them into candyList, sorts,
	 * caches a copy in SystemSetting.mCandyList and rebinds the adapter. Both failure and success
	 * set refreshOne.
	 */
	@SuppressWarnings("unused")
	private void getShareDetail() {

		getInmobi();

		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = new String[] { "comapi", "" };
		// The request body is a JSON-like string built by concatenation, with single-quoted keys
		// and values.
		params[1] = "{'t':1003,'c':[{'keyid':'" + SystemSetting.IMID + "','pages':0}]}";
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Throwable error) {
				// Failure still counts as completion for the pull-down pair, so the header can
				// close once the other request is done.
				Toast.makeText(mContext, "服务器链接错误", Toast.LENGTH_SHORT).show();
				refreshOne = true;
				if (refreshOne && refreshTwo) {
					candyListView.hideHeaderView();
				}
			}

			@SuppressWarnings("unused")
			@Override
			public void onSuccess(int statusCode, String content) {

				try {
					tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
					JSONObject json = new JSONObject(content);
					// status 0 means the message object is present; any other status leaves the
					// list as it is and closes the header.
					if (json.getInt("status") == 0) {
						JSONObject message = json.getJSONObject("message");
						JSONArray adlist = message.getJSONArray("adlist");
						List<Advert> serverAdvert = new ArrayList<Advert>();
						// A missing key or a non-numeric value throws here before
						// candyList.clear() runs, so the catch below leaves the previous list on
						// screen.
						for (int i = 0; i < adlist.length(); i++) {
							JSONObject jsonAd = adlist.getJSONObject(i);
							Advert ad = new Advert();
							String adlogo = jsonAd.getString("adLogo");
							// Only the file name after the last slash is kept; for example
							// "img/ad/x.png" becomes "x.png". showShare later joins it to the
							// image base URL.
							adlogo = adlogo.substring(adlogo.lastIndexOf("/") + 1);
							ad.setAdvert_id(jsonAd.getString("adId"));
							ad.setAdvert_logo(adlogo);
							ad.setAdvert_name(jsonAd.getString("adTitle"));
							ad.setAdvert_weburl(jsonAd.getString("adUrl"));
							ad.setAdvert_packagename(jsonAd.getString("adPackname"));
							String imags = jsonAd.getString("adImages");
							String[] ims = imags.split(",");
							ad.setAdvert_imagelist(imags);
							String adFscreen = jsonAd.getString("adFscreen");
							ad.setAdvert_cover_logo(adFscreen);
							ad.setAdvert_tuijian(jsonAd.getString("adSubtitle"));
							ad.setAdvert_introduction(jsonAd.getString("adDisc"));
							ad.setAdvert_income(Integer.parseInt(jsonAd.getString("adIncome")));

							ad.setAdvert_download_income(Integer.parseInt(jsonAd.getString("adInsIncome")));

							ad.setAdvert_share_income(Integer.parseInt(jsonAd.getString("adSIncome")));

							// Share-click income is stored as per-click income times click count;
							// for example 5 per click with 20 clicks stores 100.
							ad.setAdvert_share_click_income(Integer.parseInt(jsonAd.getString("adSCIncome")) * Integer.parseInt(jsonAd.getString("adSCTimes")));

							ad.setAdvert_type(Integer.parseInt(jsonAd.getString("adType")));

							ad.setAdvert_signup_count(Integer.parseInt(jsonAd.getString("adSignTimes")));
							ad.setAdvert_signup_income(Integer.parseInt(jsonAd.getString("adSignIncome")));
							ad.setAdvert_signup_taks_income(Integer.parseInt(jsonAd.getString("adSignIncomeUm")));
							ad.setAdver_task(0);
							String adLockRulls = jsonAd.getString("adLockRulls");
							String[] lockruls = adLockRulls.split("\\|");
							ad.setAdvert_download_task_specification(adLockRulls);

							String adUmRulls = jsonAd.getString("adUmRulls");
							String[] umruls = adUmRulls.split("\\|");
							ad.setAdvert_candy_task_specification(adUmRulls);

							ad.setAdvert_using_time(Integer.parseInt(jsonAd.getString("adUsingTime")));

							ad.setAdvert_size(Float.parseFloat(jsonAd.getString("adPkgSize")));

							int adYusuanDailyUsed = Integer.parseInt(jsonAd.getString("adYusuanDailyUsed"));
							int adYusuanDaily = Integer.parseInt(jsonAd.getString("adYusuanDaily"));
							ad.setAdvert_yusuan_daily(adYusuanDaily);
							ad.setAdvert_yusuan_used(adYusuanDailyUsed);
							serverAdvert.add(ad);

							System.out.println(ad.getAdvert_name() + "|" + ad.getAdvert_income());
						}
						List<String> openList = SystemSetting.mOpenList;

						// Cleared only after the whole reply has parsed, so a parse error never
						// leaves an empty list.
						candyList.clear();

						AdvertDAO aDao = new AdvertDAO(mContext);
						// The advert currently held as the local task is skipped by getLgList;
						// with no task advert the empty ID matches nothing.
						Advert ad = aDao.getTaskAdvert();
						String taskAdvertId = "";
						if (ad != null) {
							taskAdvertId = ad.getAdvert_id();
						}
						InstallInfo install = new InstallInfo();
						getLgList(serverAdvert, openList, taskAdvertId, install);


						// The order comes from Advert's own compareTo.
						Collections.sort(candyList);

						for (Advert student : candyList) {
							System.out.println(student.getAdvert_name() + " / " + student.getAdvert_income());
						}

						// The cache copy is taken before the extra entry below is appended, so
						// initData, which copies the cache, never shows that entry.
						SystemSetting.mCandyList = new ArrayList<Advert>();
						SystemSetting.mCandyList.addAll(candyList);

						// The extra stored advert is shown only if both its show time and init
						// time are within the last hour (3,600,000 ms).
						if (System.currentTimeMillis() - SystemSetting.sInmobiShowTime < 1000 * 60 * 60 && System.currentTimeMillis() - SystemSetting.sInmobiInitTime < 1000 * 60 * 60) {
							candyList.add(SystemSetting.sInmobiAdvert);
						}
						mAdapter.setCandyList(candyList);
						mAdapter.notifyDataSetChanged();
					}
					else {
						mAdapter.notifyDataSetChanged();
						candyListView.hideHeaderView();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after success, a non-zero status or a caught parse error, so refreshOne
				// is always set once a reply arrives.
				refreshOne = true;
				if (refreshOne && refreshTwo) {
					candyListView.hideHeaderView();
				}
			}

			// Stores each server advert not yet in advertlist, then adds to candyList only adverts
			// that are not the task advert and not already opened. Type 2 is shown when the app is
			// not installed, or when installed but recorded in mInstallList; type 1 is always
			// shown; type 3 is shown from its locally stored copy, and only if that copy has a
			// non-empty web URL.
			private void getLgList(List<Advert> serverAdvert, List<String> openList, String taskAdvertId, InstallInfo install) {
				AdvertDAO aDao = new AdvertDAO(mContext);
				for (Advert advert : serverAdvert) {
					// advertlist is the snapshot from loadData; IDs inserted here are not added to
					// it.
					if (!advertlist.contains(advert.getAdvert_id())) {
						aDao.InsertAdvert(advert);
					}

					if (!advert.getAdvert_id().equals(taskAdvertId)) {
						if (!openList.contains(advert.getAdvert_id())) {
							if (advert.getAdvert_type() == 2) {
								if (!install.appHasInstall(mContext.getPackageManager(), advert.getAdvert_name(), advert.getAdvert_packagename())) {
									candyList.add(advert);
								}
								else if (SystemSetting.mInstallList.contains(advert.getAdvert_id())) {
									candyList.add(advert);
								}
							}
							if (advert.getAdvert_type() == 1) {
								candyList.add(advert);
							}
							if (advert.getAdvert_type() == 3) {
								AdvertDAO aDAO = new AdvertDAO(mContext);
								// For type 3 the local record replaces the server object in the
								// list.
								Advert inmobi = aDAO.getAdvertById(advert.getAdvert_id() + "");
								if (inmobi != null && !inmobi.getAdvert_weburl().equals(""))
									candyList.add(inmobi);
							}

						}
					}
				}
			}
		});
	}

	/**
	 * Loads the stored third-party advert into SystemSetting.sInmobiAdvert synchronously, then
	 * runs Inmobi.getInmobi on a new thread. Nothing waits for that thread, so the current refresh
	 * uses the value already stored.
	 */
	private void getInmobi() {
		SystemSetting.sInmobiAdvert = new AdvertDAO(mContext).getInmobiAdvert();
		new Thread() {
			@Override
			public void run() {
				Inmobi.getInmobi(mContext);
			}
		}.start();
	}

	/**
	 * Rows for the share grid, rebuilt on every showShare; row order must match the switch in the
	 * grid click handler.
	 */
	private List<Map<String, Object>> shareList;

	/**
	 * With loadlocal true, computes the banner total from local data: user bonuses, share income
	 * for opened but unshared adverts, and sign-up income not yet credited today. With false, the
	 * request started by getActListServer fills the total later. Both paths write the text at the
	 * end.
	 */
	@SuppressWarnings("unchecked")
	private void initShare(boolean loadlocal) {
		if (loadlocal) {
			SystemSetting.mImmeIncome = 0;

			// User bonuses apply only to a logged-in user with a non-empty name. For example, a
			// user who has done neither the introduction nor the exam and has an empty level
			// starts at reduce_income + exam_income + 75.
			if (SystemSetting.loginStatus && SystemSetting.CURRENT_USER != null && !SystemSetting.CURRENT_USER.getUserName().equals("")) {
				if (!SystemSetting.CURRENT_USER.isUserIntroduce()) {
					SystemSetting.mImmeIncome += SystemSetting.reduce_income;
				}
				if (!SystemSetting.CURRENT_USER.isUserDoExam()) {
					SystemSetting.mImmeIncome += SystemSetting.exam_income;
				}
				if (SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {
					SystemSetting.mImmeIncome += 75;
				}
			}

			AdvertDAO aDAO = new AdvertDAO(mContext);

			ConfigDAO config = new ConfigDAO(mContext);
			// Reloads the open list from the value getActListServer saves under the key
			// "openstring".
			SystemSetting.mOpenList = config.getOpenList("openstring");

			AppInfoDAO appOpen = new AppInfoDAO(mContext);

			List<String> sharelist = new ArrayList<String>();
			// Each opened ID is counted once, through sharelist, and only when mShareList exists
			// and does not hold it; while mShareList is null no share income is counted.
			for (int i = 0; i < SystemSetting.mOpenList.size(); i++) {
				String id = SystemSetting.mOpenList.get(i);

				if (!sharelist.contains(id)) {
					if (SystemSetting.mShareList!=null && !SystemSetting.mShareList.contains(id)) {
						Advert advert = aDAO.getAdvertById(id);
						if (advert != null) {
							// For example, share income 20 and share-click income 100 add 120 to
							// the total.
							SystemSetting.mImmeIncome += (advert.getAdvert_share_income() + advert.getAdvert_share_click_income());
							sharelist.add(id);
						}
					}
				}

			}
			Map<String, AppSignup> signuplist = appOpen.getSignupList();
			Iterator iter = signuplist.entrySet().iterator();
			// Today's date as yyyy-MM-dd text; it is compared with each sign-up's stored income
			// date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			String today = sdf.format(new Date());
			while (iter.hasNext()) {
				Map.Entry<String, AppSignup> entry = (Map.Entry<String, AppSignup>) iter.next();
				AppSignup signup = (AppSignup) entry.getValue();
				// Sign-ups already credited today are skipped. Source 2 adds adsignincome, source
				// 1 adds adsignincomeum, and other sources add nothing; the stored strings go
				// through Integer.parseInt, which throws NumberFormatException on non-numeric
				// text.
				if (!signup.getIncome_date().equals(today)) {
					if (signup.getSignfrom() == 2) {
						SystemSetting.mImmeIncome += Integer.parseInt(signup.getAdsignincome());
					}
					else {
						if (((Map.Entry<String, AppSignup>) entry).getValue().getSignfrom() == 1) {
							SystemSetting.mImmeIncome += Integer.parseInt(signup.getAdsignincomeum());
						}
					}
				}
			}
		}
		else {
			// getActListServer adds the user bonuses synchronously, so the text written below
			// shows only those until the reply arrives.
			getActListServer();
		}

		tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集【点我！】");
		
	}

	/**
	 * Resets the total to the user bonuses, shows the loading view and requests the action list.
	 * On success it rebuilds the open, install and share lists, saves them to config, adds share
	 * and sign-up income, stores uncredited sign-ups on a background thread and broadcasts
	 * ACTION_RELOAD_ADVERT. Both callbacks hide the loading view and then show or hide the banner
	 * depending on whether the total is zero.
	 */
	private void getActListServer() {
		SystemSetting.mImmeIncome = 0;

		if (SystemSetting.loginStatus && SystemSetting.CURRENT_USER != null && !SystemSetting.CURRENT_USER.getUserName().equals("")) {
			if (!SystemSetting.CURRENT_USER.isUserIntroduce()) {
				SystemSetting.mImmeIncome += SystemSetting.reduce_income;
			}
			if (!SystemSetting.CURRENT_USER.isUserDoExam()) {
				SystemSetting.mImmeIncome += SystemSetting.exam_income;
			}
			if (SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {
				SystemSetting.mImmeIncome += 75;
			}
		}

		showLoading();
		String[] params = new String[] { "comapi", "" };
		params[1] = "{'t':3013,'c':[{'userid':'" + SystemSetting.USERID + "','devid':'" + SystemSetting.IMID + "', 'acttype':0}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Throwable error) {
				view.findViewById(R.id.lvLoading).setVisibility(View.GONE);

				if (SystemSetting.mImmeIncome == 0) {
					view.findViewById(R.id.llImme).setVisibility(View.GONE);
				}
				else {
					view.findViewById(R.id.llImme).setVisibility(View.VISIBLE);
					tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集【点我！】");
				}
			}

			@Override
			public void onSuccess(int statusCode, String content) {

				try {
					JSONObject json = new JSONObject(content);
					if (json.getInt("status") == 0) {
						JSONObject message = json.getJSONObject("message");
						JSONArray actlist = message.getJSONArray("actlist");
						System.out.println("界面刷新message:" + message);
						List<String> openList = new ArrayList<String>();
						String openstring = "";
						String installstring = "";
						String sharestring = "";
						List<String> adList = new ArrayList<String>();
						List<String> installList = new ArrayList<String>();
						List<String> typeList = new ArrayList<String>();
						// mShareList is replaced before the loop, so afterwards it holds exactly
						// the shares in this reply.
						SystemSetting.mShareList = new ArrayList<String>();
						for (int i = 0; i < actlist.length(); i++) {
							JSONObject act = actlist.getJSONObject(i);
							adList.add(act.getString("adid"));
							typeList.add(act.getString("type"));
							// Type "2" records an opened advert, "1" an install and "6" a share.
							// Opened IDs carry D for source "1" and L otherwise; for example adid
							// 12 from source 1 appends "12D,", and an install of 12 appends "12,".
							if (act.getString("type").equals("2")) {
								openList.add(act.getString("adid"));
								if (act.getString("infrom").equals("1")) {
									openstring += act.getString("adid") + "D,";
								}
								else {
									openstring += act.getString("adid") + "L,";
								}
							}
							else if (act.getString("type").equals("1")) {
								installList.add(act.getString("adid"));
								installstring += act.getString("adid") + ",";
							}
							else if (act.getString("type").equals("6")) {
								SystemSetting.mShareList.add(act.getString("adid"));
								sharestring += act.getString("adid") + ",";
							}
						}
						Log.i("激活", "激活了：" + openstring);
						Log.i("分享", "分享了：" + sharestring);
						// Each list is saved as a comma-terminated string; "openstring" is the key
						// initShare(true) reads back through getOpenList.
						ConfigDAO config = new ConfigDAO(mContext);
						config.saveValue("mShareList", sharestring);
						config.saveValue("openstring", openstring);
						config.saveValue("installstring", installstring);
						AdvertDAO aDAO = new AdvertDAO(mContext);

						SystemSetting.mOpenList = openList;
						SystemSetting.mInstallList = installList;

						List<String> sList = new ArrayList<String>();
						for (int i = 0; i < openList.size(); i++) {
							String id = openList.get(i);
							// Unlike initShare(true), an ID counts here only if the advert is also
							// in the local table; sList keeps repeated IDs from being counted
							// twice.
							if (SystemSetting.mShareList!=null && !SystemSetting.mShareList.contains(id) && advertlist.contains(id) && !sList.contains(id)) {
								Advert current_advert =aDAO.getAdvertById(id);
								if(current_advert!=null){
									SystemSetting.mImmeIncome += current_advert.getAdvert_share_income() + current_advert.getAdvert_share_click_income();
									sList.add(id);
								}
								
							}
						}

						JSONArray signlist = message.getJSONArray("signlist");

						List<AppSignup> asignupList = new ArrayList<AppSignup>();

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						String today = sdf.format(new Date());
						// Each sign-up not dated today becomes an AppSignup with this device's ID.
						// Source "1" adds adsignincomeum, "2" adds adsignincome, and "0" is
						// neither counted nor stored. The three numeric fields are parsed before
						// the date test, for every entry.
						for (int i = 0; i < signlist.length(); i++) {

							JSONObject act = signlist.getJSONObject(i);
							String ad_id = act.getString("adid");
							String adlogo = act.getString("adlogo");
							String ad_incomeum = act.getString("adsignincomeum");
							String ad_income = act.getString("adsignincome");
							String adname = act.getString("adname");
							String adpackname = act.getString("adpackname");
							int adsignincomeum = Integer.parseInt(act.getString("adsignincomeum"));
							int adsignincome = Integer.parseInt(act.getString("adsignincome"));
							int sigtimes = Integer.parseInt(act.getString("sigtimes"));
							String strtime = act.getString("time");
							if (!strtime.equals(today)) {
								String from = act.getString("infrom");
								AppSignup signup = new AppSignup();
								signup.setAd_id(ad_id);
								signup.setAdlogo(adlogo);
								signup.setAdsignincome(ad_income);
								signup.setAdsignincomeum(ad_incomeum);
								signup.setAdname(adname);
								signup.setAdpackname(adpackname);
								signup.setTimes(sigtimes);
								signup.setIncome_date(strtime);
								signup.setSignfrom(Integer.parseInt(from));

								signup.setUser_id(SystemSetting.IMID);
								signup.setSignup_type(0);
								if (act.getString("infrom").equals("1")) {
									SystemSetting.mImmeIncome += adsignincomeum;
									System.out.println("今日任务(" + adsignincomeum + ")|" + SystemSetting.mImmeIncome);
									asignupList.add(signup);
								}
								else if (act.getString("infrom").equals("2")) {
									SystemSetting.mImmeIncome += adsignincome;
									System.out.println("今日任务(" + adsignincome + ")|" + SystemSetting.mImmeIncome);
									asignupList.add(signup);
								}
								else if (act.getString("infrom").equals("0")) {

								}
							}
						}

						// The insert runs on its own thread so the database write stays off the UI
						// thread; asignupList is not touched here afterwards.
						new DataBaseOpeThread(mContext, asignupList).start();

						// Tells receivers registered for ACTION_RELOAD_ADVERT that the action
						// lists have changed.
						Intent intent = new Intent("ACTION_RELOAD_ADVERT");

						mContext.sendBroadcast(intent);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs after the try, so the loading view is hidden even when the reply is not
				// status 0 or fails to parse.
				view.findViewById(R.id.lvLoading).setVisibility(View.GONE);

				if (SystemSetting.mImmeIncome == 0) {
					view.findViewById(R.id.llImme).setVisibility(View.GONE);
				}
				else {
					view.findViewById(R.id.llImme).setVisibility(View.VISIBLE);
					tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集【点我！】");
				}
				System.out.println("界面刷新--今日还有" + SystemSetting.mImmeIncome + "糖块待你收集【点我！】--");
			}

		});
	}

	/**
	 * Pull-down version of getActListServer with the same request and parsing. It shows no loading
	 * view, sets refreshTwo on the success path so the header can close, and on failure only
	 * updates the banner.
	 */
	private void getActListServerUpdate() {
		SystemSetting.mImmeIncome = 0;

		if (SystemSetting.loginStatus && SystemSetting.CURRENT_USER != null && !SystemSetting.CURRENT_USER.getUserName().equals("")) {
			if (!SystemSetting.CURRENT_USER.isUserIntroduce()) {
				SystemSetting.mImmeIncome += SystemSetting.reduce_income;
			}
			if (!SystemSetting.CURRENT_USER.isUserDoExam()) {
				SystemSetting.mImmeIncome += SystemSetting.exam_income;
			}
			if (SystemSetting.CURRENT_USER.getUserUlevel().equals("")) {
				SystemSetting.mImmeIncome += 75;
			}
		}

		String[] params = new String[] { "comapi", "" };
		params[1] = "{'t':3013,'c':[{'userid':'" + SystemSetting.USERID + "','devid':'" + SystemSetting.IMID + "', 'acttype':0}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Throwable error) {

				if (SystemSetting.mImmeIncome == 0) {
					view.findViewById(R.id.llImme).setVisibility(View.GONE);
				}
				else {
					view.findViewById(R.id.llImme).setVisibility(View.VISIBLE);
					tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集【点我！】");
					System.out.println("测试数据--------" + SystemSetting.mImmeIncome);
				}
			}

			@Override
			public void onSuccess(int statusCode, String content) {

				try {
					JSONObject json = new JSONObject(content);
					if (json.getInt("status") == 0) {
						JSONObject message = json.getJSONObject("message");
						JSONArray actlist = message.getJSONArray("actlist");
						System.out.println("下拉刷新message:" + message);
						List<String> openList = new ArrayList<String>();
						String openstring = "";
						String installstring = "";
						String sharestring = "";
						List<String> adList = new ArrayList<String>();
						List<String> installList = new ArrayList<String>();
						List<String> typeList = new ArrayList<String>();
						SystemSetting.mShareList = new ArrayList<String>();
						for (int i = 0; i < actlist.length(); i++) {
							JSONObject act = actlist.getJSONObject(i);
							adList.add(act.getString("adid"));
							typeList.add(act.getString("type"));
							if (act.getString("type").equals("2")) {
								openList.add(act.getString("adid"));
								if (act.getString("infrom").equals("1")) {
									openstring += act.getString("adid") + "D,";
								}
								else {
									openstring += act.getString("adid") + "L,";
								}
							}
							else if (act.getString("type").equals("1")) {
								installList.add(act.getString("adid"));
								installstring += act.getString("adid") + ",";
							}
							else if (act.getString("type").equals("6")) {
								SystemSetting.mShareList.add(act.getString("adid"));
								sharestring += act.getString("adid") + ",";
							}
						}
						Log.i("激活", "激活了：" + openstring);
						Log.i("分享", "分享了：" + sharestring);
						ConfigDAO config = new ConfigDAO(mContext);
						config.saveValue("mShareList", sharestring);
						config.saveValue("openstring", openstring);
						config.saveValue("installstring", installstring);
						// The global lists are replaced here in the same way as in
						// getActListServer, so later initData and initShare calls see this reply.
						SystemSetting.mOpenList = openList;
						SystemSetting.mInstallList = installList;
						AdvertDAO aDAO = new AdvertDAO(mContext);

						List<String> sList = new ArrayList<String>();
						for (int i = 0; i < openList.size(); i++) {
							String id = openList.get(i);
							// The same rule as in getActListServer: opened, not shared, stored
							// locally, and counted once.
							if (SystemSetting.mShareList!=null && !SystemSetting.mShareList.contains(id) && advertlist.contains(id) && !sList.contains(id)) {

								Advert current_advert = aDAO.getAdvertById(id);

								SystemSetting.mImmeIncome += current_advert.getAdvert_share_income() + current_advert.getAdvert_share_click_income();
								sList.add(id);
							}
						}

						JSONArray signlist = message.getJSONArray("signlist");

						List<AppSignup> asignupList = new ArrayList<AppSignup>();

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						String today = sdf.format(new Date());
						for (int i = 0; i < signlist.length(); i++) {

							JSONObject act = signlist.getJSONObject(i);
							String ad_id = act.getString("adid");
							String adlogo = act.getString("adlogo");
							String ad_incomeum = act.getString("adsignincomeum");
							String ad_income = act.getString("adsignincome");
							String adname = act.getString("adname");
							String adpackname = act.getString("adpackname");
							int adsignincomeum = Integer.parseInt(act.getString("adsignincomeum"));
							int adsignincome = Integer.parseInt(act.getString("adsignincome"));
							int sigtimes = Integer.parseInt(act.getString("sigtimes"));
							String strtime = act.getString("time");
							// Sign-ups dated today are skipped and not stored, matching the rule
							// in initShare(true).
							if (!strtime.equals(today)) {
								AppSignup signup = new AppSignup();
								signup.setAd_id(ad_id);
								signup.setAdlogo(adlogo);
								signup.setAdsignincome(ad_income);
								signup.setAdsignincomeum(ad_incomeum);
								signup.setAdname(adname);
								signup.setAdpackname(adpackname);
								signup.setTimes(sigtimes);
								signup.setIncome_date(strtime);
								signup.setSignfrom(Integer.parseInt(act.getString("infrom")));
								signup.setUser_id(SystemSetting.IMID);
								signup.setSignup_type(0);
								if (act.getString("infrom").equals("1")) {
									asignupList.add(signup);
									SystemSetting.mImmeIncome += adsignincomeum;
								}
								else if (act.getString("infrom").equals("2")) {
									asignupList.add(signup);
									SystemSetting.mImmeIncome += adsignincome;
								}
								else if (act.getString("infrom").equals("0")) {

								}
							}
						}

						// Stores the sign-ups on a background thread, as the first fetch does.
						new DataBaseOpeThread(mContext, asignupList).start();

						Intent intent = new Intent("ACTION_RELOAD_ADVERT");

						mContext.sendBroadcast(intent);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Marks this half of the pull-down pair done; the header closes only when
				// refreshOne is also set.
				refreshTwo = true;
				if (refreshOne && refreshTwo) {
					candyListView.hideHeaderView();
				}

				if (SystemSetting.mImmeIncome == 0) {
					view.findViewById(R.id.llImme).setVisibility(View.GONE);
				}
				else {
					view.findViewById(R.id.llImme).setVisibility(View.VISIBLE);
					tvImmeInfo.setText("今日还有" + SystemSetting.mImmeIncome + "糖块待你收集【点我！】");
				}

				System.out.println("下拉刷新-今日还有" + SystemSetting.mImmeIncome + "糖块待你收集【点我！】");
			}

		});
	}

	/**
	 * Only the banner has this fragment as its click listener; it opens the income screen with
	 * request code 10.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llImme:
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(mContext, ActivityImmeHome.class));
			startActivityForResult(intent, 10);
			break;
		default:
			break;
		}
	}


	/**
	 * One social-share service instance, set up by initSocialSDK and used by every share and by
	 * onActivityResult for sign-in callbacks.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	/**
	 * Registers QQ, QZone, WeChat and WeChat moments handlers with the app keys from
	 * SystemSetting, plus a Sina SSO handler. It turns off the SDK's own toasts because
	 * mShareListener shows its own. loadData calls it on every start.
	 */
	private void initSocialSDK() {

		UMQQSsoHandler qqHandler = new UMQQSsoHandler((ActivityMainNew) mContext, SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
		qqHandler.addToSocialSDK();

		QZoneSsoHandler qzoneHandler = new QZoneSsoHandler((ActivityMainNew) mContext, SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
		qzoneHandler.addToSocialSDK();

		UMWXHandler wxHandler = new UMWXHandler((ActivityMainNew) mContext, SystemSetting.WXKEY, SystemSetting.WXAPPSECRET);
		wxHandler.addToSocialSDK();

		UMWXHandler wxCircleHandler = new UMWXHandler((ActivityMainNew) mContext, SystemSetting.WXKEY, SystemSetting.WXAPPSECRET);
		// The second WeChat handler is marked for moments, so the two WeChat targets post to
		// different places.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSinaCallbackUrl("http://sns.whalecloud.com");
		mController.getConfig().closeToast();

	}

	/**
	 * Dims the screen, then opens a 180dp popup at the bottom with a grid of share targets. A tap
	 * dismisses the popup, builds the link, title, text and image for either the chosen advert or
	 * the invite, and posts directly to the platform for the tapped cell. Any dismissal hides the
	 * dimming view again.
	 */
	private void showShare() {
		vwBlackScreen.setVisibility(View.VISIBLE);
		View view = ((ActivityMainNew) mContext).getLayoutInflater().inflate(R.layout.popu_share_window, null);
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, SystemInfo.dip2px(mContext, 180));

		view.setLayoutParams(layoutparam);
		GridView list = (GridView) view.findViewById(R.id.gvShareList);
		loadSharelist();
		SimpleAdapter adpater = new SimpleAdapter(mContext, shareList, R.layout.item_share_popu, new String[] { "logo", "text" }, new int[] { R.id.share_logo, R.id.share_text });
		list.setAdapter(adpater);

		popupWindow = new PopupWindow(view);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(SystemInfo.dip2px(mContext, 180));

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Alpha 150 out of 255 makes the popup background a partly see-through dark grey.
		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setFocusable(true);
		popupWindow.update();

		popupWindow.setAnimationStyle(R.style.PopupAnimation);

		// The list is used only as the window token anchor; the popup sits at the bottom centre of
		// the screen.
		popupWindow.showAtLocation(candyListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				vwBlackScreen.setVisibility(View.GONE);
			}
		});
		view.findViewById(R.id.btcancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupWindow.dismiss();
				String url;
				UMImage image;
				String title;
				String content;

				// Advert share: "USERID&advertId" is encrypted by dmSecret, URL-encoded and sent
				// as the p query parameter. The image is the advert's logo file name joined to the
				// image base URL. Type-2 adverts use the recommendation text as the body; other
				// types repeat the name.
				if (sharetype == 1) {
					String param = SystemSetting.USERID + "&" + advert.getAdvert_id();
					if (SystemSetting.loginStatus) {
						param = SystemSetting.USERID + "&" + advert.getAdvert_id();
					}
					String encrypt = dmSecret.encrypt(param);
					String encrypt_param = URLEncoder.encode(encrypt);

					url = SystemSetting.ADVERT_SHARE_URL + "?p=" + encrypt_param;

					String localFileName = advert.getAdvert_logo().substring(advert.getAdvert_logo().lastIndexOf("/") + 1);

					image = new UMImage(mContext, SystemSetting.SERVICE_ALIYUN_IMAGE_URL + localFileName);
					if (advert.getAdvert_type() == 2) {
						title = advert.getAdvert_name();
						content = advert.getAdvert_tuijian();
					}
					else {
						title = advert.getAdvert_name();
						content = advert.getAdvert_name();
					}
				}
				else {

					// Invite share: the link carries the user ID as u, and the app icon is the
					// image.
					url = SystemSetting.BASE_SHARE_URL + "?u=" + SystemSetting.USERID;
					title = "7块糖";
					content = "和小伙伴玩转7块糖，让糖衣炮弹来的更猛烈些吧!";
					image = new UMImage(mContext, R.drawable.ic_launcher);
				}

				// Grid position selects the platform in loadSharelist order: 0 WeChat friend, 1
				// moments, 2 QQ, 3 QZone, 4 Sina; all report to mShareListener.
				switch (position) {
				case 0:
					SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
					WeiXinShareContent weixinContent = new WeiXinShareContent();
					weixinContent.setShareContent(content);
					weixinContent.setTitle(title);
					weixinContent.setTargetUrl(url);
					weixinContent.setShareImage(image);
					mController.setShareMedia(weixinContent);
					mController.directShare(mContext, platform, mShareListener);
					break;
				case 1:
					platform = SHARE_MEDIA.WEIXIN_CIRCLE;
					CircleShareContent circleMedia = new CircleShareContent();
					circleMedia.setShareContent(content);
					circleMedia.setTitle(title);
					circleMedia.setShareImage(image);
					circleMedia.setTargetUrl(url);
					mController.setShareMedia(circleMedia);
					mController.directShare(mContext, platform, mShareListener);
					break;
				case 2:
					platform = SHARE_MEDIA.QQ;
					QQShareContent qqShareContent = new QQShareContent();
					qqShareContent.setShareContent(content);
					qqShareContent.setTitle(title);
					qqShareContent.setShareImage(image);
					qqShareContent.setTargetUrl(url);
					mController.setShareMedia(qqShareContent);
					mController.directShare(mContext, platform, mShareListener);
					break;
				case 3:
					platform = SHARE_MEDIA.QZONE;
					QZoneShareContent qzone = new QZoneShareContent();

					qzone.setShareContent(content);

					qzone.setTitle(title);

					qzone.setShareImage(image);

					qzone.setTargetUrl(url);

					mController.setShareMedia(qzone);
					mController.directShare(mContext, platform, mShareListener);
					break;
				case 4:
					platform = SHARE_MEDIA.SINA;
					SinaShareContent sinaShareContent = new SinaShareContent();
					// The Sina post puts the title, text and link into one body string instead of
					// separate title fields.
					sinaShareContent.setShareContent(title + " " + content + "  " + url);
					sinaShareContent.setTargetUrl(url);
					sinaShareContent.setShareImage(image);

					mController.setShareMedia(sinaShareContent);
					mController.directShare(mContext, platform, mShareListener);
					break;
				}

			}
		});
	}

	/**
	 * Status 200 is treated as a completed share: if an advert was being shared it reports share
	 * income of type "6", sets the local amount and writes a log entry. 40000 shows a cancelled
	 * toast; other codes do nothing.
	 */
	SnsPostListener mShareListener = new SnsPostListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
			if (stCode == 200) {
				Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();

				if (null != advert) {
					// Set before addIncome, because addIncome's success callback reads
					// addincomevalue when it saves local income.
					addincomevalue  = advert.getAdvert_share_income(); 
					addIncome("6", advert.getAdvert_share_income() + "");
					addtype = 6;

					LoggerDAO.InsertLog(mContext, advert.getAdvert_id(), 9, 2);
				}
			}
			else if (stCode == 40000) {
				Toast.makeText(mContext, "用户取消分享", Toast.LENGTH_SHORT).show();

			}
		}

	};

	/**
	 * Advert chosen for sharing, set by mHandler; showShare, mShareListener and addIncome read it,
	 * so it must stay set until the income report has been sent.
	 */
	Advert advert;

	/**
	 * Runs on the main thread; an ACTION_CHILD_SHARE message whose bundle carries a Serializable
	 * "advert" switches to advert sharing and opens the share popup, and a null advert is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_CHILD_SHARE:
				Bundle bund = msg.getData();
				advert = (Advert) bund.getSerializable("advert");
				if (advert != null) {
					sharetype = 1;
					showShare();
				}
				break;
			}
		};
	};

	/**
	 * Created anew by each showShare; the cancel button and grid taps dismiss it.
	 */
	PopupWindow popupWindow;
	/**
	 * Full-screen dimming view, shown while the share popup is open.
	 */
	View vwBlackScreen;

	/**
	 * Does nothing until a context is set. Otherwise it first passes the result to the SSO handler
	 * registered for this request code, so social sign-in can finish; then a RESULT_OK (-1) from
	 * any screen recomputes the banner from local data.
	 */
	@SuppressWarnings("static-access")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (mContext != null) {

			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
			if (-1 == resultCode) {

				SystemSetting.mImmeIncome = 0;
				immeIncome = 0;
				initShare(true);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Five rows of logo and label. The index of each row is the position the share switch tests,
	 * so adding or reordering rows must be mirrored there.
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


	/**
	 * Amount saved locally by addIncome's callback; mShareListener sets it before each report.
	 */
	private int addincomevalue=0;

	private int addtype = 0;

	/**
	 * Reports income of the given type and amount for the current advert with this device and
	 * source 2. On status 0 it sets SystemSetting.haschanged only for the "succeed" message, but
	 * saves local income and redraws for any status-0 reply. If the advert is not yet in
	 * mShareList it adds it, saves the list and asks the parent to refresh income.
	 */
	private void addIncome(String incometype, String incomevalue) {
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = new String[] { "comapi", "" };
		params[1] = "{'t':3011,'c':[{'userid':'" + SystemSetting.USERID + "', 'type':" + incometype + ", 'income':" + incomevalue + ", 'keyword':'" + advert.getAdvert_id() + "', 'devid':'" + SystemSetting.IMID + "', 'infrom':2}]}";
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Throwable error) {
				Toast.makeText(mContext, "服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject json = new JSONObject(content);
					if (json.getInt("status") == 0) {
						String message = json.getString("message");
						Log.v("Message", message);
						if (message.equals("succeed")) {

							SystemSetting.haschanged = true;
						}
						UserDAO uDao = new UserDAO(mContext);
						uDao.saveUserIncome(3, addincomevalue, SystemSetting.CURRENT_USER);
						mAdapter.notifyDataSetChanged();


						// The check stops duplicate IDs; the saved string is rebuilt from the
						// whole list, for example ["3","7"] gives "3,7,".
						if (!SystemSetting.mShareList.contains(advert.getAdvert_id())) {
							SystemSetting.mShareList.add(advert.getAdvert_id() + "");
							String sharestring = "";
							for (String str : SystemSetting.mShareList) {
								sharestring += str + ",";
							}
							ConfigDAO config = new ConfigDAO(mContext);
							config.saveValue("mShareList", sharestring);
							ActivityMainNew parent = (ActivityMainNew) mContext;
							parent.freshIncome();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	private void showLoading() {
		view.findViewById(R.id.lvLoading).setVisibility(View.VISIBLE);

	}

	/**
	 * Fields of the message loop's current message; the dialogs and their OK buttons read wd_id,
	 * withdr_icome and withdr_date after the loop stops.
	 */
	private String wd_id;

	private String wd_content;
	private String wd_status;
	private String crttime;
	private String wd_title;

	private String msgfrom;
	private String name;

	private String withdr_date;
	private String withdr_icome;

	/**
	 * Set only after a status-0 reply, so a failed or rejected request is retried on the next
	 * start.
	 */
	private boolean hasloaded = false;

	/**
	 * Fetches the user's messages once per fragment instance. Messages from sender "10000" carry
	 * status|income|date; status 0 opens the success dialog, 2 opens the failure dialog, and 1
	 * does nothing. The loop stops at the first dialog, so at most one dialog appears per load.
	 */
	private void initMessageData() {
		if (!hasloaded) {
			String[] params = new String[] { "comapi", "" };
			params[1] = "{'t':2018,'c':[{'userid':'" + SystemSetting.USERID + "', 'status':1}]}";

			AsyncSocketClient client = new AsyncSocketClient();
			client.execute(params);
			client.setResponseHandler(new HttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Throwable error) {
				}

				@Override
				public void onSuccess(int statusCode, String content) {
					Log.v("result", content);
					try {
						JSONObject obj = new JSONObject(content);
						if (obj.getInt("status") == 0) {
							JSONObject message = obj.getJSONObject("message");
							JSONArray array = message.getJSONArray("usermessage");
							for (int i = 0; i < array.length(); i++) {
								JSONObject wd_message = (JSONObject) array.get(i);
								msgfrom = wd_message.getString("msgfrom");
								wd_id = wd_message.getString("id");
								wd_content = wd_message.getString("content");
								// withdrawal result: "<status>|<income>|<date>"
								if (msgfrom.equals("10000")) {
									String[] strings = wd_content.split("\\|");
									withdr_icome = strings[1];
									withdr_date = strings[2];
									// The status is only the first character; for example
									// "2|1500|…" opens the failure dialog for income 1500.
									if (wd_content.substring(0, 1).equals("0")) {
										showAlertsucess();
										break;
									}
									else if (wd_content.substring(0, 1).equals("1")) {
									}
									else if (wd_content.substring(0, 1).equals("2")) {
										showAlertfailure();
										break;
									}
								}

							}
							hasloaded = true;

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}
	}

	private TextView tv_withdraw_income;
	private TextView tv_withdraw_date;

	/**
	 * Fills the success dialog. Month and day are taken from characters 5–6 and 8–9, which assumes
	 * yyyy-MM-dd text; for example "2020-07-15" gives "07" and "15". The income is divided by 100,
	 * so "1500" shows 15.0. OK marks the message read and closes the dialog.
	 */
	private void showAlertsucess() {
		View view = ((ActivityMainNew) mContext).getLayoutInflater().inflate(R.layout.custom_dialog_returnwithdraw, null);
		tv_withdraw_income = (TextView) view.findViewById(R.id.tv_withdraw_income);
		tv_withdraw_date = (TextView) view.findViewById(R.id.tv_withdraw_date);

		String month = withdr_date.substring(5, 7);
		String day = withdr_date.substring(8, 10);
		tv_withdraw_date.setText("您在" + month + "月" + day + "日" + "申请的 ");
		float withdraw_income = Float.parseFloat(withdr_icome) / 100;
		tv_withdraw_income.setText(withdraw_income + "元 ");
		Button btnOk = (Button) view.findViewById(R.id.quest_button_ok);

		// Dialog size is 270×230dp; the failure dialog below is 280dp tall.
		final ShareDialog builder = new ShareDialog(mContext, SystemInfo.dip2px(mContext, 270), SystemInfo.dip2px(mContext, 230), view, R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setwithdrawMessage(wd_id);
				builder.dismiss();
			}
		});

	}

	private TextView tv_withdraw_failure;

	/**
	 * Same parsing as the success dialog, written into the failure layout's fields.
	 */
	private void showAlertfailure() {
		View view = ((ActivityMainNew) mContext).getLayoutInflater().inflate(R.layout.custom_dialog_returnwithdraw_failure, null);
		tv_withdraw_date = (TextView) view.findViewById(R.id.tv_withdraw_date);
		String month = withdr_date.substring(5, 7);
		String day = withdr_date.substring(8, 10);
		tv_withdraw_date.setText("您在" + month + "月" + day + "日" + "申请的 ");
		tv_withdraw_failure = (TextView) view.findViewById(R.id.tv_withdraw_failure);
		float withdraw_income = Float.parseFloat(withdr_icome) / 100;
		tv_withdraw_failure.setText(withdraw_income + "元 ");
		Button btnOk = (Button) view.findViewById(R.id.quest_button_ok);

		final ShareDialog builder = new ShareDialog(mContext, SystemInfo.dip2px(mContext, 270), SystemInfo.dip2px(mContext, 280), view, R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setwithdrawMessage(wd_id);
				builder.dismiss();
			}
		});

	}

	/**
	 * Sends status 1 for the given message ID; the reply's status is parsed but does not change
	 * anything here.
	 */
	private void setwithdrawMessage(String msdid) {
		String[] params = new String[] { "comapi", "" };
		params[1] = "{'t':2011,'c':[{'msgids':'" + msdid + "', 'status':1}]}";

		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Throwable error) {
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject json = new JSONObject(content);
					int num = json.getInt("status");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			isVisible();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Handles download and app broadcasts forwarded by the activity; nothing is done until a
	 * context and an adapter exist.
	 */
	public void DispatchMessage(Intent intent) {

		if (mContext == null || mAdapter == null) {
			return;
		}
		if ("COM.DORRANIX.ACTION.ACTION_UPDATE".equals(intent.getAction())) {
			int id = intent.getIntExtra("id", 0);
			int finished = intent.getIntExtra("finished", 0);
			int speed = intent.getIntExtra("speed", 0);

			int postition = mAdapter.getPostition(id + "");
			// Only rows in view are updated directly. For example, adapter position 5 with first
			// visible 3 gives child index 5 − 3 + 1 = 3, where the +1 skips the header.
			if (postition >= candyListView.getFirstVisiblePosition() && postition < candyListView.getLastVisiblePosition()) {
				int newPotision = postition - candyListView.getFirstVisiblePosition();
				View mView = candyListView.getChildAt(newPotision + 1);
				CandyListAdapter.ViewHolderApp viewApp = (CandyListAdapter.ViewHolderApp) mView.getTag();
				viewApp.tvAdvertSize.setVisibility(View.GONE);
				viewApp.tvSpeed.setVisibility(View.VISIBLE);
				viewApp.pbProgress_download.setVisibility(View.VISIBLE);
				viewApp.pbProgress_download.setProgress(finished);
				viewApp.tvButtonText.setText("暂停");
				viewApp.ivIcon.setVisibility(View.GONE);
				viewApp.tvSpeed.setText(speed + "K/S");
			}
		}
		else if ("COM.DORRANIX.ACTION.ACTION_PAUSE".equals(intent.getAction())) {

			// Missing extras default to 0; pause and failure pass the same arguments to
			// updateProgress, and finish passes 100 with a different last code.
			int id = intent.getIntExtra("id", 0);

			mAdapter.updateProgress(id, -1, 0, 2);
		}
		else if ("COM.DORRANIX.ACTION.ACTION_FINISH".equals(intent.getAction())) {
			FileInfo newfileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");

			mAdapter.updateProgress(newfileInfo.getId(), 100, 0, 3);
		}
		else if ("COM.DORRANIX.ACTION.ACTION_FAILED".equals(intent.getAction())) {
			FileInfo newfileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");

			mAdapter.updateProgress(newfileInfo.getId(), -1, 0, 2);
		}
		else if ("ACTION_APP_OPEN".equals(intent.getAction())) {

			Advert advert = (Advert) intent.getSerializableExtra("advert");
			Toast.makeText(mContext, advert.getAdvert_id(), Toast.LENGTH_LONG).show();
			System.out.println("激活应收广播接收：" + advert.getAdvert_name());
			// An opened advert joins the open list and leaves the cached list, so the rebuild
			// below no longer shows it.
			SystemSetting.mOpenList.add(advert.getAdvert_id());

			for (Advert ad : SystemSetting.mCandyList) {
				if (ad.getAdvert_id().equals(advert.getAdvert_id())) {
					// The break is required: removing from a list inside its for-each and then
					// continuing would throw ConcurrentModificationException.
					SystemSetting.mCandyList.remove(ad);
					break;
				}
			}

			ActivityMainNew parent = (ActivityMainNew) mContext;
			parent.freshIncome();

			// With force true this also sends getShareDetail, which rebuilds the list from the
			// server.
			initData(true);
		}
		else if ("COM.DORRANIX.ACTION.ACTION_INSTALL".equals(intent.getAction())) {
			String ad_id = intent.getStringExtra("adid");
			// The install broadcast carries the advert ID as a string, unlike the numeric id of
			// the download broadcasts.
			mAdapter.updateDownloadProgress(ad_id);
		}
	}

	/**
	 * Writes a batch of sign-ups to the local table on its own thread; its mContext field hides
	 * the fragment's field of the same name.
	 */
	class DataBaseOpeThread extends Thread {
		Context mContext;
		List<AppSignup> mSignupList;

		public DataBaseOpeThread(Context mContext, List<AppSignup> asignupList) {
			this.mContext = mContext;
			this.mSignupList = asignupList;
		}

		@Override
		public void run() {
			AppInfoDAO appOpen = new AppInfoDAO(mContext);
			appOpen.InsertSignups(mSignupList);
		}

	}
}
