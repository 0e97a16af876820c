/*
 * Shows the current user's total income and a dated list of income entries. initData sends request
 * type 3006 for SystemSetting.USERID and hands the parsed reply to showInfo. showInfo sets the
 * total and replaces the list given to IncomeItemAdapter. Connection and parse errors show a
 * toast.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.IncomeItemAdapter;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFlipHome extends Activity implements TitleBar.TitleBarListener {

	private TextView flipView; 
	ListView incomeList;
	IncomeItemAdapter mAdapter;	
	TitleBar tbTitle;	
	/**
	 * Starts empty and is handed to the adapter in initView, so the list shows no rows until data
	 * arrives.
	 */
	ArrayList<HashMap<String, String>> contents = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_flip_home);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "解锁收获", 0,null);
		tbTitle.setLeftButtonLayout(
				SystemInfo.dip2px(getApplicationContext(), 13),
				SystemInfo.dip2px(getApplicationContext(), 22));
		// The back button is wired to this anonymous listener; the activity's own TitleBarListener
		// methods below are not registered with tbTitle here.
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

			@Override
			public void onRightButtonClick() {

			}

			@Override
			public void onLeftButtonClick() {
				finish();
			}

		});

		initView();
		initData();
	}

	private void initView() {
		flipView = (TextView) findViewById(R.id.income_flip_sum);
		incomeList = (ListView) findViewById(R.id.income_flip_list);	
		mAdapter = new IncomeItemAdapter(this);
		mAdapter.setList(contents);
		incomeList.setAdapter(mAdapter);
	}
	
	@Override
	public void onLeftButtonClick() {
		finish();
	}

	@Override
	public void onRightButtonClick() {

	}

	// 提取收获详情
	@SuppressLint("SimpleDateFormat")
	private void initData() {
		AsyncSocketClient client = new AsyncSocketClient();
 		String[] params = { "comapi", "" };
 		params[1] = "{'t':3006,'c':[{'userid':'" + SystemSetting.USERID
 			+ "', 'pages':0}]}";
 		client.execute(params);
 		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
 
 			@Override
 			public void onSuccess(int code, String str) {
 				try {
 					JSONObject jsonObj = new JSONObject(str);
 					// A reply that is not valid JSON shows the "服务错误" toast and never reaches
 					// showInfo.
 					showInfo(jsonObj);
 				} catch (JSONException e) {
 					e.printStackTrace();
 					Toast.makeText(ActivityFlipHome.this, "服务错误", Toast.LENGTH_LONG).show();
 				}
 			}
 
 			@Override
 			public void onFailure(int statusCode, Throwable error) {
 				Toast.makeText(getApplicationContext(), "服务器链接错误",
 						Toast.LENGTH_SHORT).show();
 			}
 		});
 
 	}
 
 	private void showInfo(JSONObject jsonObj) {
 		try {
 			// A non-zero status shows a toast and keeps the previous list. A JSON error shows the
 			// same "服务错误" toast and also leaves the list unchanged.
 			if (jsonObj.getInt("status") == 0) {
 				JSONObject message = jsonObj.getJSONObject("message");
 				// The total is shown as sent, before the list is parsed, so it stays set even if a
 				// later entry fails to parse.
 				String totalIncome = message.getString("income_sum");
 				flipView.setText(totalIncome);
				JSONArray array = message.getJSONArray("income_list");
				// A new list replaces contents rather than clearing the old one, so it is passed
				// to the adapter again below before the refresh.
				contents = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject income = (JSONObject) array.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					String date = income.getString("date");
					map.put("DATE", date);
					// Each row map holds the date under DATE and the income under INCOME.
					map.put("INCOME", "" + income.getString("income"));
					contents.add(map);
				}
				mAdapter.setList(contents);
				mAdapter.notifyDataSetChanged();
 			} else {
 				Toast.makeText(this, "服务错误", Toast.LENGTH_LONG).show();
 			}
 		} catch (JSONException e) {
 			e.printStackTrace();
 			Toast.makeText(ActivityFlipHome.this, "服务错误", Toast.LENGTH_LONG).show();
 		}
 	}
}
