/*
 * Lists the share income per advert for one day, taken from the date extra. onCreate builds the
 * title from that date, then initView binds an empty list to the adapter, and only after that does
 * initData send a request carrying the user id and the date. The reply handler passes the parsed
 * JSON to showInfo, which needs the adapter to be in place already. showInfo matches each returned
 * keyword against adverts stored locally through AdvertDAO and shows only those it finds.
 * Connection failures, non-JSON replies, a non-zero status and missing fields each end in a toast.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.AdverShareAdapter;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AdvertResult;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityShareDetail extends Activity implements TitleBar.TitleBarListener {

	TitleBar tbTitle;
	ListView incomeList;
	TextView mdateView;
	AdverShareAdapter mAdapter;
	ArrayList<AdvertResult> contents;
	private String advert_date = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_detail);
		// If the extra is missing this is null, and string concatenation then puts the text null
		// into both the title and the request.
		advert_date = getIntent().getStringExtra("date");
		
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null,
				advert_date+"分享收获", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13),
				SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				finish();
			}

			@Override
			public void onRightButtonClick() {
			}
		});
		

		initView();
		initData();

	}

	private void initView() {
		incomeList = (ListView) findViewById(R.id.income_share_list);
		contents = new ArrayList<AdvertResult>();
		
		mAdapter = new AdverShareAdapter(this);		
		mAdapter.setAdvertReulstArray(contents);
		incomeList.setAdapter(mAdapter);
	}

	// 左上角按钮点击事件
	@Override
	public void onLeftButtonClick() {
		finish();
	}

	// 右上角按钮点击事件
	@Override
	public void onRightButtonClick() {
		

	}

	@SuppressLint("SimpleDateFormat")
	private void initData() {

		String[] sd = new String[2];
		// The request carries type 3005 with the current user id and the chosen date, as
		// single-quoted JSON-like text sent under the comapi command.
		String s = "{'t':3005,'c':[{'userid':'" + SystemSetting.USERID + "', 'date':'" + advert_date + "'}]}";
		sd[0] = "comapi";
		sd[1] = s;
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(sd);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable error) {
				Toast.makeText(
						ActivityShareDetail.this.getApplicationContext(),
						"服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					// A reply that is not JSON shows a "服务错误" toast, and the list stays empty.
					showInfo(json);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ActivityShareDetail.this, "服务错误", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void showInfo(JSONObject jsonObj) {
		try {
			int status = jsonObj.getInt("status");
			if (status == 0) {
				JSONObject message = jsonObj.getJSONObject("message");
				JSONArray array = message.getJSONArray("income_list");
				// A fresh list replaces contents, but the adapter keeps the old one until
				// setAdvertReulstArray below, so a JSONException partway through leaves the
				// previous rows on screen.
				contents = new ArrayList<AdvertResult>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject income = (JSONObject) array.get(i);					
					AdvertResult advert = new AdvertResult();
					
					AdvertDAO aDao = new AdvertDAO(getApplicationContext());
					Advert ad = aDao.getAdvertById(income.getString("keyword"));
					Log.v("ad_od",income.getString("keyword"));
					// Entries whose keyword has no local advert are dropped; for example, three
					// entries with one unknown keyword give two rows.
					if(ad != null){
						advert.setAdvert_small_logo("");
						advert.setAdvert_small_logo(ad.getAdvert_logo());
						// actcount is read as an int and shown as text, so 5 becomes "5", while
						// income is kept as the server's string.
						advert.setAdvert_count(new StringBuilder(String.valueOf(income.getInt("actcount"))).toString());
						advert.setAdvert_name(ad.getAdvert_name());
						advert.setAdvert_income(income.getString("income"));
						contents.add(advert);
					}
				}

				mAdapter.setAdvertReulstArray(contents);
				mAdapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, "服务错误", Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(ActivityShareDetail.this, "服务错误", Toast.LENGTH_LONG).show();
		}
	}

}
