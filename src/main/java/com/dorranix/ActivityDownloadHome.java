/*
 * Shows the user's download income summed per day, with the overall total above the list. initData
 * sends the user id with pages 0 to the server; showInfo puts income_sum into the header and
 * builds one map per day with a positive income, keyed DATE and INCOME. Tapping a row opens
 * ActivityDownloadDetail with that row's DATE as the "date" extra, which drives the detail page's
 * title and request.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.IncomeItemAdapter;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.layout.TitleBar.TitleBarListener;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载收获 按日期汇总
 *
 */
public class ActivityDownloadHome extends Activity implements TitleBarListener {

	private static final String TAG = "ActivityDownloadHome";

	// 标题
	TitleBar tbTitle;
	// 列表数据
	IncomeItemAdapter mAdapter;
	// 内容集合数据
	ArrayList<HashMap<String, String>> contents = new ArrayList<HashMap<String, String>>();
	
	// 广告下载收益
	private TextView downloadView;
	//按日期的收益列表
	ListView incomeList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_home);

		// 标题栏
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "下载收获", 0,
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

		downloadView = (TextView)findViewById(R.id.income_download_sum);
		incomeList = (ListView) findViewById(R.id.income_download_list);
		mAdapter = new IncomeItemAdapter(this);
		mAdapter.setList(contents);
		incomeList.setAdapter(mAdapter);
		
		//点击事件
		incomeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The cast relies on the adapter holding the maps built in showInfo; the DATE
				// value becomes the detail page's "date" extra.
				Map<String, String> advert = (Map<String, String>)mAdapter.getItem(position);
				Intent intent = new Intent(); 
				intent.putExtra("date", advert.get("DATE").toString());
				intent.setComponent(new ComponentName(ActivityDownloadHome.this, ActivityDownloadDetail.class));
	  	        startActivity(intent);
			}
		});
		
	}

	/**
	 * onCreate registers an anonymous listener with the title bar rather than this activity.
	 */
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
		String msg = "{'t':3002,'c':[{'userid':'" + SystemSetting.USERID + "','pages':0}]}";
		// params[1] gets a single-quoted JSON-like body with code 3002, the user id spliced in
		// as-is and pages fixed at 0.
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
							Log.i(TAG, content);
							// 显示信息 JSON数据
							JSONObject jsonObj = new JSONObject(content);
							showInfo(jsonObj);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(ActivityDownloadHome.this, "服务错误", Toast.LENGTH_LONG).show();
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
			// Only status 0 updates the page; any other status shows the 服务错误 toast and leaves the
			// total and list as they were.
			if (jsonObj.getInt("status") == 0) { // 数据请求成功
				JSONObject message = jsonObj.getJSONObject("message");
				String totalIncome = message.getString("income_sum");
				// The total is shown exactly as the server sends it, before the list is built, so
				// it updates even if a later row fails to parse.
				downloadView.setText(totalIncome);
				JSONArray array = message.getJSONArray("income_list");
				
				contents = new ArrayList<HashMap<String,String>>();
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject income = (JSONObject) array.get(i);
					// income must be integer text and a row is kept only above zero, so "12" is
					// kept while "0" or "-3" is dropped; text such as "1.5" makes parseInt throw
					// NumberFormatException, which the JSONException handler below does not catch.
					if(Integer.parseInt(income.getString("income")) > 0) {
						HashMap<String, String> map = new HashMap<String, String>();
						String date = income.getString("date");
						map.put("DATE", date);
						map.put("INCOME", income.getString("income"));			
						contents.add(map);
					}
					
				}

				// Passes the new list to the adapter and refreshes the ListView.
				mAdapter.setList(contents);
				mAdapter.notifyDataSetChanged();

			} else { // 其他失败信息
				Toast.makeText(this, "服务错误", Toast.LENGTH_LONG)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(ActivityDownloadHome.this, "服务错误", Toast.LENGTH_LONG).show();
		}
	}

}
