/*
 * Shows the user's total share income and a list of the days that earned any, fetched with one
 * request when the screen is created. showInfo fills in the total and the list from the reply. It
 * sets incomechanged when the total differs from the income share held for the current user.
 * Leaving through either the title bar's back button or the back key returns RESULT_OK only in
 * that case. Tapping a day opens ActivityShareDetail with that day's date.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityShareHome extends Activity implements TitleBar.TitleBarListener {

	TitleBar tbTitle;
	ListView incomeList;
	IncomeItemAdapter mAdapter;
	ArrayList<HashMap<String, String>> contents = new ArrayList<HashMap<String, String>>();
	private TextView downloadView;
	/**
	 * Set only by showInfo; read on exit to choose between returning RESULT_OK and leaving the
	 * result unset.
	 */
	boolean incomechanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_home);
		
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null,
				"分享收获", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13),
				SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				// Delegates to the activity's own handler, so the title bar's back button follows
				// the same incomechanged rule as the back key.
				ActivityShareHome.this.onLeftButtonClick();
			}

			@Override
			public void onRightButtonClick() {
			}
		});

		initView();
		initData();

	}

	private void initView() {
		downloadView = (TextView) findViewById(R.id.income_share_sum);

		incomeList = (ListView) findViewById(R.id.income_share_list);
		mAdapter = new IncomeItemAdapter(this);
		mAdapter.setList(contents);
		incomeList.setAdapter(mAdapter);

		incomeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cast assumes the adapter returns the maps built in showInfo, whose DATE
				// value is passed on as the date extra.
				Map<String, String> advert = (Map<String, String>) mAdapter
						.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("date", advert.get("DATE").toString());
				intent.setComponent(new ComponentName(
						ActivityShareHome.this, ActivityShareDetail.class));				
				startActivity(intent);
			}
		});
	}

	// 左上角按钮点击事件
	@Override
	public void onLeftButtonClick() {
		
		if (incomechanged)
			setResult(RESULT_OK);
		finish();
	}

	// 右上角按钮点击事件
	@Override
	public void onRightButtonClick() {
		

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {//按下键盘时调用
		int keycode = event.getKeyCode();
		boolean result = false;
		// The back key is consumed here and handled like the title bar's back button; every other
		// key goes to the default handling.
		switch(keycode){
		case KeyEvent.KEYCODE_BACK: //捕捉后退事件
			if (incomechanged)
				setResult(RESULT_OK);
			
			finish();
			result= true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@SuppressLint("SimpleDateFormat")
	private void initData() {

		String[] sd = new String[2];
		// Request type 3004 with the user id and pages set to 0, sent under the comapi command.
		String s = "{'t':3004,'c':[{'userid':'" + SystemSetting.USERID + "', 'pages':0}]}";
		sd[0] = "comapi";
		sd[1] = s;
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(sd);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable error) {
				Toast.makeText(ActivityShareHome.this.getApplicationContext(),
						"服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					showInfo(json);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ActivityShareHome.this, "服务错误", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void showInfo(JSONObject jsonObj) {
		try {
			int status = jsonObj.getInt("status");
			if (status == 0) {
				JSONObject message = jsonObj.getJSONObject("message");
				String totalIncome = message.getString("income_sum");

				downloadView.setText(totalIncome);
				
				 // income_sum has to be a whole-number string. For example, a total of 120 against
				 // a stored share of 100 sets incomechanged, while equal values leave it false.
				 int totalcurrnet = Integer.parseInt(totalIncome);
				 int todayshare = SystemSetting.CURRENT_USER.getUserIncomeShare();
				 if (totalcurrnet != todayshare)
					 incomechanged = true;
				JSONArray array = message.getJSONArray("income_list");
				contents = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject income = (JSONObject) array.get(i);
					// Only days with positive income become rows: an entry with income 0 is
					// skipped, and one with 15 becomes a map with DATE and INCOME keys.
					if (Integer.parseInt(income.getString("income")) > 0) {
						HashMap<String, String> map = new HashMap<String, String>();
						String date = income.getString("date");
						map.put("DATE", date);
						map.put("INCOME", new StringBuilder(String.valueOf(income.getString("income"))).toString());						
						contents.add(map);
					}
				}
				// The new list must be handed to the adapter before notifyDataSetChanged, because
				// contents now refers to a different object than the one the adapter held.
				mAdapter.setList(contents);
				mAdapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, "服务错误", Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(ActivityShareHome.this, "服务错误", Toast.LENGTH_LONG).show();
		}
	}

}
