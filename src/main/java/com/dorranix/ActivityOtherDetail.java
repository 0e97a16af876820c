/*
 * Shows the non-zero income entries for a single day; the day comes from the "date" extra that
 * ActivityOtherHome passes in. onCreate sets the title, initView attaches an empty list to the
 * adapter, and initData sends a type 3009 request for that user and date. showInfo turns the
 * response's income_list into AdvertResult rows and hands the new list to the adapter.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.AdvertResultAdapter;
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

public class ActivityOtherDetail extends Activity implements TitleBar.TitleBarListener {

	TitleBar tbTitle;
	ListView incomeList;
	TextView mdateView;
	AdvertResultAdapter mAdapter;
	ArrayList<AdvertResult> contents;
	/**
	 * The date string from the intent is used both in the title and in the request. If the extra
	 * is absent, getStringExtra returns null and the concatenated title begins with "null".
	 */
	private String advert_date = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_detail);
		//获取上一个页面传来的信息
		advert_date = getIntent().getStringExtra("date");		
		
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null,
				advert_date + "其他收获", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),
				13), SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				ActivityOtherDetail.this.finish();
			}

			@Override
			public void onRightButtonClick() {
			}
		});
		initView();
		initData();
	}

	private void initView() {
		incomeList = (ListView) findViewById(R.id.income_other_list);
		// The list starts empty, so nothing is shown until showInfo replaces it with the server's
		// data.
		contents = new ArrayList<AdvertResult>();
		mAdapter = new AdvertResultAdapter(this);
		mAdapter.setAdvertReulstArray(contents);
		incomeList.setAdapter(mAdapter);
		if (SystemSetting.loginStatus) {
		}	
	}

	@Override
	public void onLeftButtonClick() {
		this.finish();
	}

	@Override
	public void onRightButtonClick() {
	}
	
	@SuppressLint("SimpleDateFormat")
	private void initData(){
		// 请求当日其他收获明细
		String[] params;
		String send;
		params = new String[2];
		params[0] = "comapi";
		send = "{'t':3009,'c':[{'userid':'"
				+ SystemSetting.USERID + "','date':'" + advert_date + "'}]}";
		params[1] = send;
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable throwable) {
				Toast.makeText(ActivityOtherDetail.this.getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					showInfo(new JSONObject(result));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ActivityOtherDetail.this, "服务错误", Toast.LENGTH_LONG).show();
				}
			}
		});
	} 
	
	private void showInfo(JSONObject jsonObj)
	{
		try {
			// Any status other than 0 leaves the list as it was and shows no message.
			if (jsonObj.getInt("status") == 0) {
				JSONObject message = jsonObj.getJSONObject("message");
				//广告收入信息
				JSONArray array = message.getJSONArray("income_list");
				// A fresh list is built and swapped in, so rows from an earlier response are not
				// kept.
				contents = new ArrayList<AdvertResult>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					AdvertResult advert = new AdvertResult();
					// This is a text comparison, so only the exact string "0" is skipped; "0.00"
					// would still produce a row.
					if(!obj.getString("income").equals("0"))
					{
					// exam, rule and inviter are built-in keywords; each is shown with no logo and
					// with the keyword itself as the name.
					if(obj.getString("keyword").equals("exam"))
					{
						advert.setAdvert_small_logo("");
						advert.setAdvert_count("");
						advert.setAdvert_name("exam");
						advert.setAdvert_income(obj.getString("income"));
						contents.add(advert);
					}
					else if(obj.getString("keyword").equals("rule"))
					{
						advert.setAdvert_small_logo("");
						advert.setAdvert_count("");
						advert.setAdvert_name("rule");
						advert.setAdvert_income(obj.getString("income"));
						contents.add(advert);
					}
				    else if(obj.getString("keyword").equals("inviter"))
				    {
				    advert.setAdvert_small_logo("");
					advert.setAdvert_count("");
					advert.setAdvert_name("inviter");
					advert.setAdvert_income(obj.getString("income"));
					contents.add(advert);
				    }
				    else
				    {
					// Any other keyword is treated as an advert id and looked up in the local
					// store; if no advert matches, the entry is dropped.
					AdvertDAO aDao = new AdvertDAO(getApplicationContext());
					Advert ad = aDao.getAdvertById(obj.getString("keyword"));
					if (null != ad) {
						
						advert.setAdvert_small_logo(ad.getAdvert_logo());
					    advert.setAdvert_count("");
						advert.setAdvert_name(ad.getAdvert_name());
						advert.setAdvert_income(obj.getString("income"));
						contents.add(advert);
					}
				   }
				 }
				}
				// The adapter has to be handed the new list because contents now refers to a
				// different list from the one given in initView.
				if (null != contents && null != mAdapter) {
					mAdapter.setAdvertReulstArray(contents);
					mAdapter.notifyDataSetChanged();					
				}

			}
	    }catch (JSONException e) {
		e.printStackTrace();
		Toast.makeText(ActivityOtherDetail.this, "服务错误", Toast.LENGTH_LONG).show();
	  }

	}

}
