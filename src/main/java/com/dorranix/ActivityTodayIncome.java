/*
 * Shows the user's income for the current day and lets the user expand per-source income lists
 * fetched from the server. initView fills the total and five source rows from the totals held in
 * SystemSetting.CURRENT_USER. Clicks in onClick, or messages the rows post to mHandler, toggle the
 * download, share and other lists. Each expansion sends a typed request (3003, 3005 or 3009)
 * through AsyncSocketClient with the user id and today's date. The response callback parses the
 * JSON, rebuilds the list behind the matching adapter and notifies it; the back controls finish
 * the activity and the history controls open ActivityHistoryIncome.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.AdverShareAdapter;
import com.dorranix.adapter.AdvertResultAdapter;
import com.dorranix.adapter.IncomeItemAdapter;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AdvertResult;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.IncomeTodayItem;
import com.dorranix.widget.ListViewForScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTodayIncome extends Activity implements View.OnClickListener {
	private static final String TAG = "ActivityTodayIncome";
	private TextView tv_showtoday_icon;// 今日收益
	private TextView tv_history_icon;// 历史记录
	private IncomeTodayItem download_icon;// 下载收获
	private IncomeTodayItem share_icon;// 分享收获
	private IncomeTodayItem candteam_icon;// 糖小队收获
	private IncomeTodayItem others_icon;// 其他收获
	private IncomeTodayItem filp_icon;// 翻转星球
	/**
	 * Today's date as yyyy-MM-dd, set once in onCreate.
	 */
	private String date;
	private ScrollView slv_hd;// 下拉列表

	/**
	 * Set by mHandler to the message code it last received (0 to 6), except that
	 * MSG_INCOME_UMBRELLA changes it only while logged in.
	 */
	private int current_show;
	
	/**
	 * Date sent with each income request; onCreate loads it from the "date" intent extra, but
	 * initData, initDataShare and initDataOther each overwrite it with today's date before
	 * building their request.
	 */
	private String advert_date = "";

	/**
	 * Backing list for the download adapter; showInfodownload replaces it with a new list on every
	 * successful response rather than clearing it.
	 */
	ArrayList<AdvertResult> downloadcontents;
	private ListViewForScrollView income_download_list;
	AdverShareAdapter mRsultAdapter;
	private ListViewForScrollView income_share_list;
	AdvertResultAdapter mAdapterShare;
	private ListViewForScrollView income_other_list;
	ArrayList<AdvertResult> sharecontents;
	ArrayList<AdvertResult> othercontents;
	AdvertResultAdapter mAdapterOhter;
	/**
	 * DATE and INCOME rows built by showInfoFlip for mAdapter.
	 */
	ArrayList<HashMap<String, String>> listcontents = new ArrayList<HashMap<String, String>>();
	public static final int DO_LOGIN = 10;

	private LinearLayout llt_privious;
	private ImageView iv_previous;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_today_income);
		// initView must run after setContentView so findViewById can resolve the rows; it also
		// passes mHandler to the rows, which is already built because field initializers run
		// before onCreate.
		initView();
		// Only warns: the screen still loads and later requests are still sent.
		if (!SystemInfo.isNetworkConnected(this)) {
			Toast.makeText(this, "当前网络不可用，请检查网络！", Toast.LENGTH_LONG).show();
		}
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		date = sdf.format(new Date());

		// Null when the starting intent has no "date" extra; in either case it is replaced by
		// today's date before any request is built.
		advert_date = getIntent().getStringExtra("date");
	}

	// 初始化组件

	private void initView() {
		tv_showtoday_icon = (TextView) findViewById(R.id.tv_showtoday_icon);
		int total = 0;

		// Sums the five per-source incomes of the current user; for example download 10, share 5,
		// flip 3, umbrella 0 and other 2 give a total of 20.
		total = SystemSetting.CURRENT_USER.getUserIncomeShare()
				+ SystemSetting.CURRENT_USER.getUserIncomeFlip()
				+ SystemSetting.CURRENT_USER.getUserIncomeUmbrella()
				+ SystemSetting.CURRENT_USER.getUserIncomeOther()
				+ SystemSetting.CURRENT_USER.getUserIncomeDownload();
		// Logged in shows the real total; logged out shows 0, except when the stored user name is
		// the empty string, where the stored total is shown anyway. Each row below repeats this
		// rule for its own income.
		if (SystemSetting.loginStatus) {
			tv_showtoday_icon.setText(total + "");// 总收益
		} else {
			tv_showtoday_icon.setText("0");// 未登陆 收益为 0
			if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
				tv_showtoday_icon.setText(total + "");
			}
		}
		// 历史记录按钮
		tv_history_icon = (TextView) findViewById(R.id.tv_history_icon);
		tv_history_icon.setOnClickListener(this);
		findViewById(R.id.ll_history).setOnClickListener(this);
		llt_privious = (LinearLayout) findViewById(R.id.llt_privious);
		llt_privious.setOnClickListener(this);
		iv_previous = (ImageView) findViewById(R.id.iv_previous);
		iv_previous.setOnClickListener(this);

		// 下拉列表组件
		slv_hd = (ScrollView) findViewById(R.id.slv_hd);
		// Starts the page at its top.
		slv_hd.smoothScrollTo(0, 0);
		/*
		 * 下载收获
		 */
		download_icon = (IncomeTodayItem) findViewById(R.id.download_icon);
		download_icon.setLeftImage(R.drawable.download_today_icon);
		download_icon.setOnClickListener(this);
		download_icon.setLeftText("下载收获");
		if (SystemSetting.loginStatus) {
			download_icon.setRightText("+"
					+ SystemSetting.CURRENT_USER.getUserIncomeDownload());
		} else {
			download_icon.setRightText("+0");// 未登陆 收益为 0
			if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
				download_icon.setRightText("+"
						+ SystemSetting.CURRENT_USER.getUserIncomeDownload());
			}
		}
		// The row gets mHandler and a message code; mHandler maps MSG_INCOME_DONWLOAD to toggling
		// the download list.
		download_icon.setMainHandler(mHandler, MSG_INCOME_DONWLOAD);
		// A zero download income only hides the arrow; the click listener stays attached, so the
		// list can still be expanded.
		if (SystemSetting.CURRENT_USER.getUserIncomeDownload() == 0) {
			download_icon.showRightArrowImage(View.INVISIBLE);
		}
		/*
		 * 分享收获
		 */
		share_icon = (IncomeTodayItem) findViewById(R.id.share_icon);
		share_icon.setLeftImage(R.drawable.share_circle);
		share_icon.setOnClickListener(this);
		share_icon.setLeftText("分享收获");
		if (SystemSetting.loginStatus) {
			share_icon.setRightText("+"
					+ SystemSetting.CURRENT_USER.getUserIncomeShare());// 分享收获
		} else {
			share_icon.setRightText("+0");// 未登陆 收益为 0
			if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
				share_icon.setRightText("+"
						+ SystemSetting.CURRENT_USER.getUserIncomeShare());
			}
		}
		share_icon.setMainHandler(mHandler, MSG_INCOME_SHARE);
		if (SystemSetting.CURRENT_USER.getUserIncomeShare() == 0) {
			share_icon.showRightArrowImage(View.INVISIBLE);
		}
		/*
		 * 糖小队收获
		 */
		candteam_icon = (IncomeTodayItem) findViewById(R.id.candteam_icon);
		candteam_icon.setLeftImage(R.drawable.candyteam_icon);
		// The candy-team row hides its arrow whatever its income and gets no click listener, so
		// mHandler is its only wiring.
		candteam_icon.showRightArrowImage(View.INVISIBLE);
		candteam_icon.setLeftText("糖小队收获");

		if (SystemSetting.loginStatus) {
			candteam_icon.setRightText("+"
					+ SystemSetting.CURRENT_USER.getUserIncomeUmbrella());// 糖小队收获
		} else {
			candteam_icon.setRightText("+0");// 未登陆 收益为 0
			if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
				candteam_icon.setRightText("+"
						+ SystemSetting.CURRENT_USER.getUserIncomeUmbrella());
			}
		}
		// Registered with MSG_INCOME_FLIP, which mHandler maps to setting current_show to 3 and
		// nothing else.
		candteam_icon.setMainHandler(mHandler, MSG_INCOME_FLIP);
		others_icon = (IncomeTodayItem) findViewById(R.id.others_icon);
		others_icon.setLeftImage(R.drawable.others_today_icon);
		others_icon.setOnClickListener(this);

		others_icon.setLeftText("其他收获");
		if (SystemSetting.loginStatus) {
			others_icon.setRightText("+"
					+ SystemSetting.CURRENT_USER.getUserIncomeOther());// 其他收获
		} else {
			others_icon.setRightText("+0");// 未登陆 收益为 0
			if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
				others_icon.setRightText("+"
						+ SystemSetting.CURRENT_USER.getUserIncomeOther());
			}
		}
		others_icon.setMainHandler(mHandler, MSG_INCOME_OTHER);
		if (SystemSetting.CURRENT_USER.getUserIncomeOther() == 0) {
			others_icon.showRightArrowImage(View.INVISIBLE);
		}
		filp_icon = (IncomeTodayItem) findViewById(R.id.filp_icon);
		filp_icon.setLeftImage(R.drawable.slideicon);
		filp_icon.showRightArrowImage(View.INVISIBLE);
		filp_icon.setLeftText("解锁收获");
		if (SystemSetting.loginStatus) {
			filp_icon.setRightText("+"
					+ SystemSetting.CURRENT_USER.getUserIncomeFlip());// 翻转星球
		} else {
			filp_icon.setRightText("+0");// 未登录 收益为 0
			if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
				filp_icon.setRightText("+"
						+ SystemSetting.CURRENT_USER.getUserIncomeFlip());
			}
		}
		// Registered with MSG_INCOME_UMBRELLA, which mHandler honours only while logged in, by
		// setting current_show to 4.
		filp_icon.setMainHandler(mHandler, MSG_INCOME_UMBRELLA);
		if (SystemSetting.CURRENT_USER.getUserIncomeFlip() == 0) {
			filp_icon.showRightArrowImage(View.INVISIBLE);
		}
		/*
		 * 下载列表initial
		 */
		downloadcontents = new ArrayList<AdvertResult>();
		income_download_list = (ListViewForScrollView) findViewById(R.id.income_download_list);// 下拉列表
		// The download list uses AdverShareAdapter, while the share and other lists use
		// AdvertResultAdapter.
		mRsultAdapter = new AdverShareAdapter(this);
		mRsultAdapter.setAdvertReulstArray(downloadcontents);
		income_download_list.setAdapter(mRsultAdapter);
		/*
		 * 分享列表initial
		 */
		sharecontents = new ArrayList<AdvertResult>();
		income_share_list = (ListViewForScrollView) findViewById(R.id.income_share_list);// 下拉列表
		mAdapterShare = new AdvertResultAdapter(this);
		mAdapterShare.setAdvertReulstArray(sharecontents);
		income_share_list.setAdapter(mAdapterShare);
		/*
		 * 其它列表 init
		 */
		income_other_list = (ListViewForScrollView) findViewById(R.id.income_other_list);
		othercontents = new ArrayList<AdvertResult>();
		mAdapterOhter = new AdvertResultAdapter(this);
		mAdapterOhter.setAdvertReulstArray(othercontents);
		income_other_list.setAdapter(mAdapterOhter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_icon:
			// Every expand sends a new request, so reopening a list refreshes it. The list becomes
			// visible right after the request starts, and its rows are replaced when onSuccess
			// delivers the response.
			if (income_download_list.getVisibility() != View.VISIBLE) {
				initData();// 下载收获数据

				// Expanding the download list also hides the candy-team arrow, and collapsing it
				// does not bring the arrow back.
				candteam_icon.showRightArrowImage(View.INVISIBLE);
				income_download_list.setVisibility(View.VISIBLE);
				download_icon
						.settingRightArrowImage(R.drawable.icon_message_up);// 下载收获箭头方向
			} else {
				income_download_list.setVisibility(View.GONE);
				download_icon
						.settingRightArrowImage(R.drawable.icon_message_down);
			}
			break;
		case R.id.share_icon:
			if (income_share_list.getVisibility() != View.VISIBLE) {
				initDataShare();// 分享收获数据
				income_share_list.setVisibility(View.VISIBLE);
				share_icon.settingRightArrowImage(R.drawable.icon_message_up);
			} else {
				income_share_list.setVisibility(View.GONE);
				share_icon.settingRightArrowImage(R.drawable.icon_message_down);
			}
			break;
		case R.id.others_icon:
			if (income_other_list.getVisibility() != View.VISIBLE) {
				initDataOther();// 其他收获数据
				income_other_list.setVisibility(View.VISIBLE);
				others_icon.settingRightArrowImage(R.drawable.icon_message_up);

			} else {
				income_other_list.setVisibility(View.GONE);
				others_icon
						.settingRightArrowImage(R.drawable.icon_message_down);

			}
			break;
		// Both the back layout and its image close this screen.
		case R.id.llt_privious:
		case R.id.iv_previous:
			finish();
			break;
		// The history text and its container both open the history screen.
		case R.id.tv_history_icon:
		case R.id.ll_history:
			Intent intent = new Intent(getApplicationContext(),
					ActivityHistoryIncome.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 下载收获展开 后立刻动作
	 */
	private void initData() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		// Formats today as zero-padded year-month-day, which replaces any date taken from the
		// intent.
		advert_date = sdf.format(new Date());
		AsyncSocketClient asc = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		// params[0] names the endpoint and params[1] carries the body. The body uses single
		// quotes, with t as the request type (3003 for download income) and c holding one object
		// with the user id and date.
		params[1] = "{'t':3003,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'date':'" + advert_date + "'}]}";
		asc.execute(params);
		// onFailure only shows a toast; onSuccess parses the body and passes it to
		// showInfodownload.
		asc.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable error) {
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					Log.d("ActivityTodayIncome", result);
					showInfodownload(new JSONObject(result));
				} catch (JSONException e) {
					// A body that is not valid JSON is logged and ignored, leaving the list as it
					// was.
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 展示服务器返回值 函数
	 * 
	 * @param jsonObj
	 */
	private void showInfodownload(JSONObject jsonObj) {
		try {
			// A non-zero status shows a service-error toast and leaves the list unchanged. A
			// missing status, message or income_list throws JSONException, which the catch below
			// swallows with the same result.
			if (jsonObj.getInt("status") == 0) {
				JSONObject command = jsonObj.getJSONObject("message");
				JSONArray array = command.getJSONArray("income_list");
				downloadcontents = new ArrayList<AdvertResult>();
				AdvertDAO aDAO = new AdvertDAO(this);
				for (int i = 0; i < array.length(); i++) {
					JSONObject income = (JSONObject) array.get(i);
					AdvertResult advert = new AdvertResult();
					// The skip test compares strings, so only an income of exactly "0" is dropped;
					// "0.0" or "00" would still be listed.
					if (income.getString("income").equals("0")) {// 收益为0 不予处理

					} else {
						// Entries whose keyword has no matching advert in the local AdvertDAO
						// store are dropped, so only adverts known on this device are listed.
						Advert ad = aDAO.getAdvertById(income
								.getString("keyword"));
						Log.v("ActivityTodayIncome",
								income.getString("keyword"));
						if (ad != null) {
							Log.v("ActivityTodayIncome", ad.getAdvert_name());
							advert.setAdvert_small_logo(ad.getAdvert_logo());
							// Download rows show no count, only the name, logo and income.
							advert.setAdvert_count("");
							advert.setAdvert_name(ad.getAdvert_name());
							advert.setAdvert_income(income.getString("income"));
							downloadcontents.add(advert);
						}
					}

				}
				// downloadcontents now points to a new list, so it is passed to the adapter again
				// before notifying.
				mRsultAdapter.setAdvertReulstArray(downloadcontents);
				mRsultAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, "服务错误", Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 分享收获 展开立刻动作
	 */
	private void initDataShare() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		advert_date = sdf.format(new Date());
		String[] params = { "comapi", "" };
		// Same request shape as the download request, with type 3005 for share income.
		params[1] = "{'t':3005,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'date':'" + advert_date + "'}]}";
		AsyncSocketClient asc = new AsyncSocketClient();
		asc.execute(params);
		asc.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onFailure(int code, Throwable error) {

				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {

					// Parse failures are printed and leave the share list unchanged.
					showInfoShare(new JSONObject(result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 刷新adapter
	 * 
	 * @param jsonObj
	 */
	private void showInfoShare(JSONObject jsonObj) {
		try {
			// A non-zero status shows a toast and keeps the old rows.
			if (jsonObj.getInt("status") == 0) {
				JSONObject command = jsonObj.getJSONObject("message");
				JSONArray array = command.getJSONArray("income_list");
				sharecontents = new ArrayList<AdvertResult>();
				// Unlike the download path, there is no zero-income filter here, and a new
				// AdvertDAO is created for each entry.
				for (int i = 0; i < array.length(); i++) {
					JSONObject income = (JSONObject) array.get(i);
					AdvertResult advert = new AdvertResult();
					AdvertDAO aDao = new AdvertDAO(getApplicationContext());
					Advert ad = aDao.getAdvertById(income.getString("keyword"));// 本地广告数据库查找
					Log.i(TAG, income.getString("keyword"));
					if (ad != null) {
						Log.v("ad_od", ad.getAdvert_logo());
						advert.setAdvert_small_logo(ad.getAdvert_logo());
						// actcount must be present and numeric; if any entry lacks it, getInt
						// throws, the loop aborts and the adapter keeps its previous list.
						advert.setAdvert_count(income.getInt("actcount") + "");
						advert.setAdvert_name(ad.getAdvert_name());
						advert.setAdvert_income(income.getString("income"));

						sharecontents.add(advert);
					}
				}
				mAdapterShare.setAdvertReulstArray(sharecontents);
				mAdapterShare.notifyDataSetChanged();
			} else {
				Toast.makeText(this, "服务错误", Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 其它 收获 展开立刻动作
	 */
	private void initDataOther() {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		advert_date = sdf.format(new Date());
		String[] params = { "comapi", "" };
		// Type 3009 requests the "other" income entries for today.
		String send = "{'t':3009,'c':[{'userid':'" + SystemSetting.USERID
				+ "','date':'" + advert_date + "'}]}";
		params[1] = send;
		AsyncSocketClient asc = new AsyncSocketClient();
		asc.execute(params);
		asc.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable error) {

				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {

					showInfoOther(new JSONObject(result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 展示服务器返回值 函数
	 * 
	 * @param jsonObj
	 */
	private void showInfoOther(JSONObject jsonObj) {
		try {
			// A non-zero status is ignored here, with no toast, unlike the download and share
			// paths.
			if (jsonObj.getInt("status") == 0) {
				JSONObject command = jsonObj.getJSONObject("message");
				JSONArray array = command.getJSONArray("income_list");
				othercontents = new ArrayList<AdvertResult>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject income = (JSONObject) array.get(i);
					AdvertResult advert = new AdvertResult();
					// As in the download path, only an income string of exactly "0" is skipped.
					if (income.getString("income").equals("0")) {
						// 如果广告为0 不显示该广告
					} else {
						// The keywords exam, rule and inviter get an empty logo and use the
						// keyword itself as the name.
						if (income.getString("keyword").equals("exam")) {
							advert.setAdvert_small_logo("");
							advert.setAdvert_count("");
							advert.setAdvert_name("exam");
							advert.setAdvert_income(income.getString("income"));
							othercontents.add(advert);
						} else if (income.getString("keyword").equals("rule")) {
							advert.setAdvert_small_logo("");
							advert.setAdvert_count("");
							advert.setAdvert_name("rule");
							advert.setAdvert_income(income.getString("income"));
							othercontents.add(advert);

						} else if (income.getString("keyword").equals(
								"inviter")) {
							advert.setAdvert_small_logo("");
							advert.setAdvert_count("");
							advert.setAdvert_name("inviter");
							advert.setAdvert_income(income.getString("income"));
							othercontents.add(advert);

						} else {
							// Any other keyword takes its logo and name from the adlogo and adname
							// fields of the response, with no local lookup and no count set.
							advert.setAdvert_small_logo(income
									.getString("adlogo"));
							advert.setAdvert_name(income.getString("adname"));
							advert.setAdvert_income(income.getString("income"));
							othercontents.add(advert);
						}
					}
				}
				if (othercontents != null && null != mAdapterOhter) {
					mAdapterOhter.setAdvertReulstArray(othercontents);
					mAdapterOhter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 翻转星球 暂时没用
	 */

	@SuppressLint("SimpleDateFormat")
	private void initDataFlip() {

		// Type 3006 asks for flip income with pages 0 and sends no date; the response goes to
		// showInfoFlip.
		String[] params = { "comapi", "" };
		params[1] = "{'t':3006,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'pages':0}]}";
		AsyncSocketClient asc = new AsyncSocketClient();
		asc.execute(params);
		asc.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onFailure(int code, Throwable error) {
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					showInfoFlip(new JSONObject(result));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 展示服务器返回值 函数
	 * 
	 * @param jsonObj
	 */
	private void showInfoFlip(JSONObject jsonObj) {

		try {
			if (jsonObj.getInt("status") == 0) {
				JSONObject message = jsonObj.getJSONObject("message");
				String totalIncome = message.getString("income_sum");
				// income_sum overwrites the flip row's text from CURRENT_USER, whatever the login
				// state.
				filp_icon.setRightText("+" + totalIncome);
				JSONArray array = message.getJSONArray("income_list");

				// Each entry becomes a map with DATE and INCOME keys, and the new list is passed
				// to mAdapter.
				listcontents = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject income = (JSONObject) array.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					String date = income.getString("date");
					map.put("DATE", date);
					map.put("INCOME", income.getString("income") + "");
					listcontents.add(map);
				}
				mAdapter.setList(listcontents);
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, "服务错误", Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	IncomeItemAdapter mAdapter;

	/**
	 * Built at field initialization, so it is bound to the thread that constructs the activity and
	 * exists before initView passes it to the rows. Only the download and share codes change list
	 * visibility; the other codes just record their value in current_show.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("msg", msg.what + "");
			switch (msg.what) {
			case MSG_INCOME_GET:
				current_show = 0;
				break;
			case MSG_INCOME_DONWLOAD:
				current_show = 1;
				// Same toggle as onClick for the download row, but the arrow image is not swapped.
				if (income_download_list.getVisibility() != View.VISIBLE) {
					initData();// 下载收获数据
					income_download_list.setVisibility(View.VISIBLE);
				} else {
					income_download_list.setVisibility(View.GONE);
				}
				break;
			case MSG_INCOME_SHARE:
				current_show = 2;
				// Same toggle as onClick for the share row, again without swapping the arrow
				// image.
				if (income_share_list.getVisibility() != View.VISIBLE) {
					initDataShare();// 分享收获数据
					income_share_list.setVisibility(View.VISIBLE);
					System.out.println("分享");
				} else {
					income_share_list.setVisibility(View.GONE);
				}
				break;
			case MSG_INCOME_FLIP:
				current_show = 3;
				break;
			case MSG_INCOME_UMBRELLA:
				// While logged out this message changes nothing.
				if (SystemSetting.loginStatus)// 登陆后的点击才有效
					current_show = 4;
				break;
			case MSG_INCOME_OTHER:
				current_show = 5;
				break;
			case MSG_INCOME_IMMEDIATELY:
				current_show = 6;
				break;
			}
		}
	};

	/**
	 * Message codes passed to the rows through setMainHandler and matched in mHandler. Each value
	 * is distinct, and current_show takes the same number.
	 */
	public static final int MSG_INCOME_GET = 0;
	public static final int MSG_INCOME_DONWLOAD = 1;
	public static final int MSG_INCOME_SHARE = 2;
	public static final int MSG_INCOME_FLIP = 3;
	public static final int MSG_INCOME_UMBRELLA = 4;
	public static final int MSG_INCOME_OTHER = 5;
	public static final int MSG_INCOME_IMMEDIATELY = 6;

}
