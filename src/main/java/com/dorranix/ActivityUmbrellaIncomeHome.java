/*
 * Shows the user's total income and a dated income list fetched from the server, and reports to
 * the caller whether that total differs from the stored user value. onCreate sets up the title bar
 * and views, then initData sends one asynchronous request. Its success callback passes the parsed
 * JSON to showInfo, which fills the sum text and replaces the list behind the adapter. showInfo
 * may set incomechanged; the left title button and the back key both read it when closing, and
 * return RESULT_OK with an ACTION extra only if it was set.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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

public class ActivityUmbrellaIncomeHome extends Activity implements TitleBar.TitleBarListener {

	private TextView umbrellaView;
	ListView incomeList;
	ArrayList<HashMap<String, String>> contents = new ArrayList<HashMap<String, String>>();
	IncomeItemAdapter mAdapter;
	/**
	 * Set only by showInfo and never cleared, so once the fetched total disagrees with the stored
	 * one, every later close reports the change.
	 */
	boolean incomechanged = false;
	TitleBar tbTitle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_umbrella_home);
		
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "糖小队收获", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13.0f),
				SystemInfo.dip2px(getApplicationContext(), 22f));
		// This listener is the one the title bar calls. Its left button defers to this activity's
		// own onLeftButtonClick.
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

			@Override
			public void onRightButtonClick() {

			}

			@Override
			public void onLeftButtonClick() {

				ActivityUmbrellaIncomeHome.this.onLeftButtonClick();
			}
		});
		// initView must run before initData, because the response handler writes into umbrellaView
		// and mAdapter, which initView creates.
		initView();
		initData();
	}

	private void initView() {
		umbrellaView = (TextView) findViewById(R.id.income_umbrella_sum);
		incomeList = (ListView) findViewById(R.id.income_umbrella_list);
		mAdapter = new IncomeItemAdapter(ActivityUmbrellaIncomeHome.this);
		
		// The adapter starts on the empty contents list, so the list shows no rows until showInfo
		// supplies new data.
		mAdapter.setList(contents);
		incomeList.setAdapter(mAdapter);
	}

	@Override
	public void onRightButtonClick() {
	}

	@Override
	public void onLeftButtonClick() {
		// Without setResult the caller receives the default RESULT_CANCELED, so it only sees
		// ACTION_INCOME_CHANGE when the fetched total differed.
		if (incomechanged) {

			Intent mIntent = new Intent();
			mIntent.putExtra("ACTION", "ACTION_INCOME_CHANGE");
			setResult(RESULT_OK, mIntent);

		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyEnable = false;

		int key = event.getKeyCode();
		switch (key) {
		// Back does the same as onLeftButtonClick and returns true so the key is consumed; every
		// other key goes to the default handling.
		case KeyEvent.KEYCODE_BACK:
			if (incomechanged) {

				Intent mIntent = new Intent();
				mIntent.putExtra("ACTION", "ACTION_INCOME_CHANGE");
				setResult(RESULT_OK, mIntent);
			}
			finish();
			isKeyEnable = true;
			break;
		default:
			isKeyEnable = super.onKeyDown(keyCode, event);
			break;
		}
		return isKeyEnable;
	}

	@SuppressLint("SimpleDateFormat")
	private void initData() {

		AsyncSocketClient client = new AsyncSocketClient();
		String[] addrs = new String[2];
		// The second element is the request body, with the 't' value 3007, the current user id and
		// page 0, built by joining strings in single-quoted JSON style.
		addrs[0] = "comapi";
		addrs[1] = "{'t':3007,'c':[{'userid':'" + SystemSetting.USERID + "','pages':0}]}";

		Log.i("VERSION", addrs[1]);
		client.execute(addrs);

		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					Log.i("VERSION", content);
					JSONObject jsonObj = new JSONObject(content);
					showInfo(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ActivityUmbrellaIncomeHome.this, "服务错误", Toast.LENGTH_LONG).show();

				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {

				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void showInfo(JSONObject jsonObj) {

		try {
			int status = jsonObj.getInt("status");
			if (status == 0) {
				JSONObject income_sum = jsonObj.getJSONObject("message");
				String totalUmbrella = income_sum.getString("income_sum");
				umbrellaView.setText(totalUmbrella);
				// For example, a server total of "120" against a stored 100 sets incomechanged, so
				// leaving reports ACTION_INCOME_CHANGE; equal values leave it false.
				int totalcurrent = Integer.parseInt(totalUmbrella);
				int todayumbrella = SystemSetting.CURRENT_USER.getUserIncomeUmbrella();
				if (totalcurrent != todayumbrella) {
					incomechanged = true;
				}
				JSONArray array = income_sum.getJSONArray("income_list");
				// A fresh list is built and passed to setList because the adapter still holds the
				// previous list object; notifyDataSetChanged then redraws the rows.
				contents = new ArrayList<HashMap<String, String>>();

				for (int i = 0; i < array.length(); i++) {
					JSONObject json = (JSONObject) array.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					String date = json.getString("date");
					map.put("DATE", date);
					map.put("INCOME", json.getString("income") + "");
					contents.add(map);
				}

				mAdapter.setList(contents);	
				mAdapter.notifyDataSetChanged();

			} else {
				// A status other than 0 leaves the sum text and the list as they were and only
				// shows a toast.
				Toast.makeText(this, "服务错误", Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(ActivityUmbrellaIncomeHome.this, "服务错误", Toast.LENGTH_LONG).show();
		}

	}

}
