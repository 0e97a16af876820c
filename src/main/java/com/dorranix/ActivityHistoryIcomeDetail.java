/*
 * Shows one day's income breakdown: onCreate reads the date and per-category income totals from
 * the launching Intent, and initView fills five IncomeTodayItem rows and binds three expandable
 * lists to adapters over empty ArrayLists. Tapping the download, share or other row, or a matching
 * message reaching mHandler, toggles that row's list; opening it first calls an initData*Detail
 * method that sends a request with a type code, SystemSetting.USERID and the date through
 * AsyncSocketClient. The response callback hands the parsed JSON to a showInfo* method, which
 * builds a fresh list, gives it to that section's adapter and calls notifyDataSetChanged. The
 * lists, adapters and rows are fields shared by initView, the click and message paths and the
 * parse methods.
 */
package com.dorranix;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.AdverShareAdapter;
import com.dorranix.adapter.AdvertResultAdapter;
import com.dorranix.adapter.IncomeItemAdapter;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.AdvertResult;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.IncomeTodayItem;
import com.dorranix.widget.ListViewForScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own rows, so onClick dispatches on the clicked view's id.
 */
public class ActivityHistoryIcomeDetail extends Activity implements View.OnClickListener{
	private static final String TAG = "ActivityHistoryIcomeDetail";
	/**
	 * These are the what codes given to IncomeTodayItem.setMainHandler and switched on in
	 * mHandler; only the download and share codes change list visibility there.
	 */
	public static final int MSG_INCOME_GET = 0;//返回收获
	public static final int MSG_INCOME_DONWLOAD = 1;//下载收获
	public static final int MSG_INCOME_SHARE = 2;//分享收获
	public static final int MSG_INCOME_FLIP = 3;//解锁甜小队收获
	public static final int MSG_INCOME_UMBRELLA = 4;
	public static final int MSG_INCOME_OTHER = 5;
	public static final int MSG_INCOME_IMMEDIATELY = 6;
	public static final int DO_LOGIN = 10;
	/**
	 * Set by mHandler to the what code of the last message it handled, except that
	 * MSG_INCOME_UMBRELLA is recorded only while logged in.
	 */
	private int current_show;//记录当前显示几个页面
	private String incomeString;
	/**
	 * Filled from the "time" extra in onCreate and read again at the start of each initData*Detail
	 * call; it is also the title bar text.
	 */
	private String advert_date = "";
	private TextView downloadView;
	private TextView otherView;
	private String advert_income;
	private ListViewForScrollView income_download_list;
	private IncomeTodayItem download_icon;
	private IncomeTodayItem share_icon;
	private IncomeTodayItem candteam_icon;
	IncomeItemAdapter mAdapter;
	private IncomeTodayItem filp_icon;
	private IncomeTodayItem others_icon;
	private ListViewForScrollView income_share_list;
	AdvertResultAdapter mAdapterShare;
	AdvertResultAdapter mAdapterOhter;
	AdverShareAdapter mRsultAdapter;
	/**
	 * Each of these is replaced by a new list on every successful parse, so a reference taken
	 * earlier keeps the old contents.
	 */
	ArrayList<AdvertResult>sharecontents;
	ArrayList<AdvertResult>downloadcontents;
	ArrayList<AdvertResult>othercontents;
	private String other_income;
	ArrayList<HashMap<String, String>>listcontents = new ArrayList<HashMap<String,String>>();
	HashMap<String, String>result = new HashMap<String, String>();
	private ListViewForScrollView income_other_list;
	TitleBar tbTitle;
	private String downloadIncome;
	private String shareIncome;
	private String flipIncome;
	private String umbrellaIncome;
	private ScrollView slv_hd;
	int screenWidth;
	boolean incomechanged = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historyicome_detail);
		if (!SystemInfo.isNetworkConnected(ActivityHistoryIcomeDetail.this)) {
			Toast.makeText(ActivityHistoryIcomeDetail.this,"当前网络不可用，请检查网络！",  Toast.LENGTH_LONG).show();
		}
		// Any of these extras may be null; a null income is shown as "+0" and, for the expandable
		// rows, with the arrow hidden.
		advert_date = getIntent().getStringExtra("time");
		other_income = getIntent().getStringExtra("otherIncome");
		shareIncome = getIntent().getStringExtra("shareIncome");
		downloadIncome = getIntent().getStringExtra("downloadIncome");
		flipIncome = getIntent().getStringExtra("flipIncome");
		umbrellaIncome = getIntent().getStringExtra("umbrellaIncome");
		// initView must run after the extras are read, since it uses them to fill the row texts.
		initView();
	}
	private void initView() {
		slv_hd = (ScrollView) findViewById(R.id.slv_hd);
		// Starts the outer scroll view at the top, above the rows and the lists nested in it.
		slv_hd.smoothScrollTo(0, 0);
		downloadcontents = new ArrayList<AdvertResult>();
		income_download_list = (ListViewForScrollView) findViewById(R.id.income_download_list);
		mRsultAdapter = new AdverShareAdapter(this);
		// The adapter starts on an empty list; showInfodownloadDetail later swaps in the parsed
		// one.
		mRsultAdapter.setAdvertReulstArray(downloadcontents);
		income_download_list.setAdapter(mRsultAdapter);
		sharecontents = new ArrayList<AdvertResult>();
		income_share_list = (ListViewForScrollView) findViewById(R.id.income_share_list);
		mAdapterShare = new AdvertResultAdapter(this); 
		mAdapterShare.setAdvertReulstArray(sharecontents);
		income_share_list.setAdapter(mAdapterShare);
		income_other_list = (ListViewForScrollView) findViewById(R.id.income_other_list);
		othercontents = new ArrayList<AdvertResult>();
		mAdapterOhter= new AdvertResultAdapter(this); 
		mAdapterOhter.setAdvertReulstArray(othercontents);
		income_other_list.setAdapter(mAdapterOhter);
		download_icon = (IncomeTodayItem) findViewById(R.id.download_icon);
		download_icon.setLeftImage(R.drawable.download_today_icon);
		download_icon.setOnClickListener(this);
		download_icon.setLeftText("下载收获");
		// Three outcomes: logged in shows the download income; not logged in with an empty user
		// name shows it the same way; not logged in with a non-empty name keeps "+0", hides the
		// arrow and leaves the list gone.
		if (SystemSetting.loginStatus) {
			if (downloadIncome==null) {
				download_icon.setRightText("+"+0);
				download_icon.showRightArrowImage(View.INVISIBLE);
			}else{
				download_icon.setRightText("+"+downloadIncome);
				download_icon.showRightArrowImage(View.VISIBLE);
			}
		}else {
			//不显示图片，且不能点击
			download_icon.setRightText("+"+0);
			download_icon.showRightArrowImage(View.INVISIBLE);
			if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
				//显示图片，且可以点击
				if (downloadIncome==null) {
					download_icon.setRightText("+"+0);
					download_icon.showRightArrowImage(View.INVISIBLE);
				}else{
					download_icon.setRightText("+"+downloadIncome);
					download_icon.showRightArrowImage(View.VISIBLE);
				}
			}
			// Collapses the list whenever not logged in, even in the empty-name case that shows
			// the income.
			income_download_list.setVisibility(View.GONE);
		}
		// Clicks on this row reach onClick, and it is also told to report MSG_INCOME_DONWLOAD to
		// mHandler.
		download_icon.setMainHandler(mHandler, MSG_INCOME_DONWLOAD);
		share_icon = (IncomeTodayItem) findViewById(R.id.share_icon);
		share_icon.setLeftImage(R.drawable.share_circle);
		share_icon.setOnClickListener(this);
		share_icon.setLeftText("分享收获");
		if (SystemSetting.loginStatus) {
			if (shareIncome==null) {
				share_icon.setRightText("+"+0);
				share_icon.showRightArrowImage(View.INVISIBLE);
			}else{
				share_icon.setRightText("+"+shareIncome);
				share_icon.showRightArrowImage(View.VISIBLE);
			}
			
		}else {
			//不显示图片，且不能点击
			share_icon.setRightText("+"+0);
			share_icon.showRightArrowImage(View.INVISIBLE);
			if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
				//显示图片，且可以点击
				if (shareIncome==null) {
					share_icon.setRightText("+"+0);
					share_icon.showRightArrowImage(View.INVISIBLE);
				}else{
					share_icon.setRightText("+"+shareIncome);
					share_icon.showRightArrowImage(View.VISIBLE);
				}
			}
			income_share_list.setVisibility(View.GONE);
		}
		// This row gets no click listener and its arrow is hidden, so it only displays
		// umbrellaIncome.
		candteam_icon = (IncomeTodayItem) findViewById(R.id.candteam_icon);
		candteam_icon.setLeftImage(R.drawable.candyteam_icon);
		candteam_icon.showRightArrowImage(View.INVISIBLE);
		candteam_icon.setLeftText("糖小队收获");
		if (SystemSetting.loginStatus) {
			if (umbrellaIncome==null) {
				candteam_icon.setRightText("+"+0);
			} else {
				candteam_icon.setRightText("+"+umbrellaIncome);
			}
			
		} else {
			//不显示图片，且不能点击
			candteam_icon.setRightText("+"+0);
			if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
				//显示图片，且可以点击
				if (umbrellaIncome==null) {
					candteam_icon.setRightText("+"+0);
				}else{
					candteam_icon.setRightText("+"+umbrellaIncome);
				}
			}
		}
		// This row reports MSG_INCOME_FLIP, which mHandler only records in current_show.
		candteam_icon.setMainHandler(mHandler, MSG_INCOME_FLIP);
		others_icon = (IncomeTodayItem) findViewById(R.id.others_icon);
		others_icon.setLeftImage(R.drawable.others_today_icon);
		others_icon.setOnClickListener(this);
		others_icon.setLeftText("其他收获");
		if (SystemSetting.loginStatus) {
			if (other_income==null) {
				others_icon.setRightText("+"+0);
				others_icon.showRightArrowImage(View.INVISIBLE);
			} else {
				others_icon.setRightText("+"+other_income);
				others_icon.showRightArrowImage(View.VISIBLE);
			}
			
		}else{
			//不显示图片，且不能点击
			others_icon.setRightText("+"+0);
			others_icon.showRightArrowImage(View.INVISIBLE);
			if (SystemSetting.CURRENT_USER.getUserName().equals("")){
				//显示图片，且可以点击
				if (other_income==null) {
					others_icon.setRightText("+"+0);
					others_icon.showRightArrowImage(View.INVISIBLE);
				}else {
					others_icon.setRightText("+"+other_income);
					others_icon.showRightArrowImage(View.VISIBLE);
				}
			}	
			income_other_list.setVisibility(View.GONE);
		}
		others_icon.setMainHandler(mHandler, MSG_INCOME_OTHER);		
		// Displays flipIncome and has no click listener or list of its own.
		filp_icon = (IncomeTodayItem) findViewById(R.id.filp_icon);
		filp_icon.setLeftImage(R.drawable.slideicon);
		filp_icon.showRightArrowImage(View.INVISIBLE);
		filp_icon.setLeftText("解锁收获");
		if (SystemSetting.loginStatus) {
			if (flipIncome==null) {
				filp_icon.setRightText("+"+0);
			} else {
				filp_icon.setRightText("+"+flipIncome);
			}
			
		} else {
			//不显示图片，且不能点击
			filp_icon.setRightText("+"+0);
			if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
				//显示图片，且可以点击
				if (flipIncome==null) {
					filp_icon.setRightText("+"+0);
				}else {
					filp_icon.setRightText("+"+flipIncome);
				}
			}
		}
		// This row reports MSG_INCOME_UMBRELLA, which mHandler records only while logged in.
		filp_icon.setMainHandler(mHandler, MSG_INCOME_UMBRELLA);
		if(SystemSetting.CURRENT_USER.getUserIncomeFlip() == 0){
			filp_icon.showRightArrowImage(View.INVISIBLE);
		}
		
		tbTitle = (TitleBar)findViewById(R.id.tbMyTitle);		
		// The title text is the date string taken from the Intent.
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, advert_date, 0, null);
		// Sizes the left arrow button at 13 by 22 dp, converted to pixels for the current screen
		// density.
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),13), SystemInfo.dip2px(getApplicationContext(),22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				finish();
			}
			
			@Override
			public void onRightButtonClick() {
			}
		});
		new DisplayMetrics();
		screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_icon:
			// Opening fetches fresh data and shows the list at once, so it briefly shows the
			// previous contents until the response reaches the adapter; closing sends no request.
			if (income_download_list.getVisibility() != View.VISIBLE) {//当前是关闭的
				initDataDownloadDetail();
				// Opening the download list also hides the arrow on the team row.
				candteam_icon.showRightArrowImage(View.INVISIBLE);
				income_download_list.setVisibility(View.VISIBLE);
				download_icon.settingRightArrowImage(R.drawable.icon_message_up);
			}else{
				income_download_list.setVisibility(View.GONE);
				download_icon.settingRightArrowImage(R.drawable.icon_message_down);
			}
			break;
		case R.id.share_icon:
			if (income_share_list.getVisibility() != View.VISIBLE) {//当前是关闭的
				initDataShareDetail();
				income_share_list.setVisibility(View.VISIBLE);
				share_icon.settingRightArrowImage(R.drawable.icon_message_up);
			}else{
				income_share_list.setVisibility(View.GONE);
				share_icon.settingRightArrowImage(R.drawable.icon_message_down);
			}
			break;
		case R.id.others_icon:
			if (income_other_list.getVisibility() != View.VISIBLE) {//当前是关闭的
				initDataOtherDetail();
				income_other_list.setVisibility(View.VISIBLE);
				others_icon.settingRightArrowImage(R.drawable.icon_message_up);
			}else{
				income_other_list.setVisibility(View.GONE);
				others_icon.settingRightArrowImage(R.drawable.icon_message_down);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Receives the codes that the rows pass to setMainHandler; it records the code in current_show
	 * and toggles the download or share list the same way onClick does, but without swapping the
	 * arrow image.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Log.d("msg", msg.what+"");
			switch (msg.what) {
			case MSG_INCOME_GET:
				current_show = MSG_INCOME_GET;
				break;
			case MSG_INCOME_DONWLOAD://下载
				current_show = MSG_INCOME_DONWLOAD;
				// Same open-then-fetch and close toggle as onClick, so each open sends a new
				// request.
				if (income_download_list.getVisibility() != View.VISIBLE) {//当前是关闭的
					initDataDownloadDetail();
					income_download_list.setVisibility(View.VISIBLE);
				} else {
					income_download_list.setVisibility(View.GONE);
				}
				break;
			case MSG_INCOME_FLIP:
				current_show = MSG_INCOME_FLIP;
				break;
			case MSG_INCOME_SHARE://分享
				current_show = MSG_INCOME_SHARE;
				if (income_share_list.getVisibility() != View.VISIBLE) {//当前是关闭的
					initDataShareDetail();
					income_share_list.setVisibility(View.VISIBLE);
				} else {
					income_share_list.setVisibility(View.GONE);
				}
				break;
			case MSG_INCOME_UMBRELLA:
				if (SystemSetting.loginStatus) {
					current_show = MSG_INCOME_UMBRELLA;
				}
				break;
			case MSG_INCOME_OTHER:
				current_show = MSG_INCOME_OTHER;
				break;
			case MSG_INCOME_IMMEDIATELY:
				current_show = MSG_INCOME_IMMEDIATELY;
				break;
				}
			}
	};
	/**
	 * Sends request type 3003 for the download income items of the day; the answer goes to
	 * showInfodownloadDetail.
	 */
	private void initDataDownloadDetail() {
		// Re-reads the date from the Intent so the request always uses the launch value.
		advert_date = getIntent().getStringExtra("time");
		AsyncSocketClient client = new AsyncSocketClient();
		// The first element is "comapi" and the second is the request body filled in below.
		String []params = {"comapi",""};
		// The body is built by string concatenation with single quotes, e.g. USERID 42 and date
		// "D" give {'t':3003,'c':[{'userid':'42', 'date':'D'}]}; a null date is written as
		// 'date':'null'.
		String send = "{\'t\':3003,"+
		"\'c\':[{\'userid\':\'"+ SystemSetting.USERID + "\', "+
		"\'date\':\'"+ advert_date +"\'}]"+
		"}";
		params[1] = send;
		client.execute(params);
		// A malformed response body is caught here and only logged, so the list keeps its previous
		// contents.
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					Log.d(TAG, content);
					JSONObject jsonObj = new JSONObject(content);
					showInfodownloadDetail(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int errorCode, Throwable error) {
				// Uses the application context so the toast does not depend on this activity's
				// window.
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});
	}
	private void showInfodownloadDetail(JSONObject jsonObj) {
		try {
			// A missing status key throws JSONException, caught below, and nothing on screen
			// changes.
			int status = jsonObj.getInt("status");
			if (status == 0) {
				JSONObject jsonObject = jsonObj.getJSONObject("message");
				JSONArray array =(JSONArray) jsonObject.getJSONArray("income_list");
				// Builds a new list rather than clearing the old one, and passes it to the adapter
				// below.
				downloadcontents = new ArrayList<AdvertResult>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					AdvertResult avertreult = new AdvertResult();
					// Drops entries whose income string is exactly "0"; "0.00" is kept. A missing
					// income, adlogo or adname key throws and abandons the whole list.
					if(!obj.getString("income").equals("0")){
						avertreult.setAdvert_small_logo(obj.getString("adlogo"));
						avertreult.setAdvert_name(obj.getString("adname"));
						avertreult.setAdvert_income(obj.getString("income"));
						downloadcontents.add(avertreult);
					}
				}
				// The adapter must get the new list before notifyDataSetChanged, since the field
				// now points to a different object than the one it held.
				mRsultAdapter.setAdvertReulstArray(downloadcontents);
				mRsultAdapter.notifyDataSetChanged();
			} else {
				// Any non-zero status shows a generic service error and leaves the list unchanged.
				Toast.makeText(this, "服务错误", Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends request type 3005 for the share income items of the day; the answer goes to
	 * showInfoShare.
	 */
	private void initDataShareDetail() {
		advert_date = getIntent().getStringExtra("time");
		String []params = {"comapi",""};
		// Same body layout as the download request, differing only in the type code.
		String send = "{\'t\':3005,"+
		"\'c\':[{\'userid\':\'"+ SystemSetting.USERID + "\', "+
		"\'date\':\'"+advert_date+"\'}]"+
		"}";
		params[1] = send;
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject jsonObj = new JSONObject(content);
					showInfoShare(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int errorCode, Throwable error) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});
	}
	private void showInfoShare(JSONObject jsonObj) {
		try {
			int status = jsonObj.getInt("status");
			if (status == 0) {
				JSONObject jsonObject = jsonObj.getJSONObject("message");
				JSONArray array =(JSONArray) jsonObject.getJSONArray("income_list");
				sharecontents = new ArrayList<AdvertResult>();
				// Unlike the download and other parsers, zero-income entries are kept here.
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					AdvertResult avertreult = new AdvertResult();
					avertreult.setAdvert_small_logo(obj.getString("adlogo"));
					avertreult.setAdvert_name(obj.getString("adname"));
					avertreult.setAdvert_income(obj.getString("income"));
					sharecontents.add(avertreult);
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
	 * Sends request type 3009 for the remaining income items of the day; the answer goes to
	 * showInfoOther.
	 */
	private void initDataOtherDetail() {
		advert_date = getIntent().getStringExtra("time");
		String []params = {"comapi",""};
		String send = "{\'t\':3009,"+
		"\'c\':[{\'userid\':\'"+ SystemSetting.USERID + "\',"+
		"\'date\':\'"+advert_date+"\'}]"+
		"}";
		params[1] = send;
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject jsonObj = new JSONObject(content);
					showInfoOther(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int errorCode, Throwable error) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});
	}
	private void showInfoOther(JSONObject jsonObj) {
		try {
			int status = jsonObj.getInt("status");
			// Unlike the other two parsers, a non-zero status here shows no toast and leaves the
			// list as it was.
			if (status == 0) {
				JSONObject jsonObject = jsonObj.getJSONObject("message");
				JSONArray array =(JSONArray) jsonObject.getJSONArray("income_list");
				othercontents = new ArrayList<AdvertResult>();
				for (int i = 0; i < array.length(); i++) {	
					JSONObject obj = (JSONObject) array.get(i);
					AdvertResult avertreult = new AdvertResult();
					// Entries whose income is exactly "0" are skipped; every kept entry must have
					// a keyword key, or the JSONException abandons the whole list before the
					// adapter is updated.
					if (!obj.getString("income").equals("0")) {
						// The keywords exam, rule and inviter become rows named by the keyword
						// itself with empty logo and count, so these entries need no adlogo or
						// adname.
						if (obj.getString("keyword").equals("exam")) {
							avertreult.setAdvert_small_logo("");
							avertreult.setAdvert_count("");
							avertreult.setAdvert_name("exam");
							avertreult.setAdvert_income(obj.getString("income"));
							othercontents.add(avertreult);
						}else if (obj.getString("keyword").equals("rule")) {
							avertreult.setAdvert_small_logo("");
							avertreult.setAdvert_count("");
							avertreult.setAdvert_name("rule");
							avertreult.setAdvert_income(obj.getString("income"));
							othercontents.add(avertreult);
						}else if (obj.getString("keyword").equals("inviter")) {
							avertreult.setAdvert_small_logo("");
							avertreult.setAdvert_count("");
							avertreult.setAdvert_name("inviter");
							avertreult.setAdvert_income(obj.getString("income"));
							othercontents.add(avertreult);
						}else{
							avertreult.setAdvert_small_logo(obj.getString("adlogo"));
							avertreult.setAdvert_name(obj.getString("adname"));
							avertreult.setAdvert_income(obj.getString("income"));
							othercontents.add(avertreult);
						}
					} 
				}
				// Hands the rebuilt list to the adapter and refreshes the view.
				if (othercontents!=null && mAdapterOhter!=null ) {
					mAdapterOhter.setAdvertReulstArray(othercontents);
					mAdapterOhter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
