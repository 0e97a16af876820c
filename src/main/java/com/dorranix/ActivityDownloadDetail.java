/*
 * Lists the income earned on one day from individual adverts, for the date passed in the "date"
 * extra. onCreate puts that date in the title, initView attaches an adapter holding an empty list,
 * and initData sends the user id and date to the server. The reply goes to showInfo, which keeps
 * rows with a non-zero income whose advert exists in the local database and hands the new list to
 * the adapter.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.AdvertResultAdapter;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.layout.TitleBar.TitleBarListener;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AdvertResult;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 某一天的下载收获明细
 *
 */
public class ActivityDownloadDetail extends Activity implements TitleBarListener {

	private static final String TAG = "ActivityDownloadDetail";

	// 标题
	TitleBar tbTitle;
	// 列表数据
	AdvertResultAdapter mAdapter;
	// 内容集合数据
	ArrayList<AdvertResult> contents;
	
	TextView mdateView;
	//当天的广告列表
	ListView incomeList;
	
	private String advert_date = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_detail);
		
		Intent intent = getIntent();
		// The date is set by ActivityDownloadHome's item click; it is shown in the title and sent
		// unchanged in the request.
		advert_date = intent.getStringExtra("date");
		
		// 标题栏
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, advert_date+"下载收获", 0,
				null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(
				getApplicationContext(), 13),
				SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBarListener() {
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

	/**
	 * 初始化界面
	 */
	private void initView() {

		incomeList = (ListView) findViewById(R.id.income_download_list);
		// The adapter starts with an empty list so the ListView has data to show before the reply
		// arrives.
		contents = new ArrayList<AdvertResult>();

		mAdapter = new AdvertResultAdapter(this);
		mAdapter.setAdvertReulstArray(contents);
		incomeList.setAdapter(mAdapter);
	}

	@Override
	public void onLeftButtonClick() {
		this.finish();
	}

	@Override
	public void onRightButtonClick() {

	}

	/**
	 * 初始化数据
	 */
	@SuppressLint("SimpleDateFormat")
	private void initData() {
		AsyncSocketClient asyncClient = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		// 拼装数据
		String msg = "{'t':3003,'c':[{'userid':'" + SystemSetting.USERID + "', 'date':'"+advert_date+"'}]}";
		// params[0] stays "comapi" and params[1] gets a single-quoted JSON-like body with code
		// 3003 and the user id and date spliced in as-is.
		params[1] = msg;

		asyncClient.execute(params);
		asyncClient
				.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Throwable error) {
						Toast.makeText(getApplicationContext(), "服务器链接错误",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						// A reply that is not a JSON object throws JSONException here and shows
						// the 服务错误 toast.
						try {
							Log.d(TAG, content);
							// 显示信息 JSON数据
							JSONObject jsonObj = new JSONObject(content);
							showInfo(jsonObj);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "服务错误",
									Toast.LENGTH_LONG).show();
						}
					}
				});

	}

	/**
	 * 加载list数据 - json格式
	 * 
	 * @param jsonObj
	 *            返回的结果
	 */
	private void showInfo(JSONObject jsonObj) {

		try {
			// Only status 0 fills the list; any other status, or a missing status, message or
			// income_list key, shows the 服务错误 toast and the adapter keeps its current rows.
			if (jsonObj.getInt("status") == 0) { // 数据请求成功
				JSONObject message = jsonObj.getJSONObject("message");
				JSONArray array = message.getJSONArray("income_list");
				
				// Replaces contents with a new list; the adapter keeps showing the old one until
				// setAdvertReulstArray below.
				contents = new ArrayList<AdvertResult>();
				AdvertDAO aDAO = new AdvertDAO(this);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					AdvertResult advert = new AdvertResult();
					// The income text is compared exactly: "0" is skipped, but "0.00" or "00"
					// passes through.
					if(!obj.getString("income").equals("0")) {
						// Looks up the advert by the row's keyword; a row whose advert is not
						// found is dropped, so three income rows with one unknown keyword give two
						// list items.
						Advert ad = aDAO.getAdvertById(obj.getString("keyword"));
						Log.v(TAG,obj.getString("keyword"));
						if(ad!=null){
							Log.v(TAG,ad.getAdvert_name());
							System.out.println("广告单价："+ad.getAdvert_income());
							System.out.println("下载单价："+ad.getAdvert_download_income());
							advert.setAdvert_small_logo(ad.getAdvert_logo());
							// Count is blank and income comes from the server row, while name and
							// logo come from the local advert.
							advert.setAdvert_count("");
							advert.setAdvert_name(ad.getAdvert_name());
							advert.setAdvert_income(obj.getString("income"));
							contents.add(advert);
						}
					}
				}

				// Hands the new list to the adapter and notifies it so the ListView redraws.
				mAdapter.setAdvertReulstArray(contents);
				mAdapter.notifyDataSetChanged();

			} else { // 其他失败信息
				Toast.makeText(this, "服务错误", Toast.LENGTH_LONG)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "服务错误", Toast.LENGTH_LONG)
					.show();
		}
	}

}
