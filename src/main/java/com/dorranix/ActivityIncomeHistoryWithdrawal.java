/*
 * Fetches the user's income records and shows the withdrawn, pending and donated totals, plus a
 * list of donation rows and paid-out rows. initView starts the request through initDate, then
 * binds the views and the adapter. The asynchronous reply reaches showInfo, which rebuilds the row
 * list and totals and hands them to the adapter. The current balance comes from
 * SystemSetting.CURRENT_USER rather than the reply.
 */
package com.dorranix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.IncomeWithDrawItemAdapter;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityIncomeHistoryWithdrawal extends Activity implements
		TitleBar.TitleBarListener {

	/**
	 * Each row is a map with the keys INCOME, DONATE (the record's typedesc) and TIME. showInfo
	 * replaces the whole list on each reply.
	 */
	ArrayList<HashMap<String, String>> contents = new ArrayList<HashMap<String, String>>();
	IncomeWithDrawItemAdapter mAdapter;
	TitleBar tbTitle;

	private ListView lv_incomeWithdrawl;
	TextView currentView, withdrawlsView, withdrawing,tv_benefit_income;

	private HashMap<String, String> hashMap;
	/**
	 * Holds only the status of the record most recently read in the loop.
	 */
	private String status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_income_history_withdrawal);
		initView();
	}

	private void initView() {
		// The request starts before the views below are looked up, and showInfo writes to those
		// views, so its reply must arrive after initView has finished.
		initDate();
		currentView = (TextView) findViewById(R.id.currentIncome);
		withdrawlsView = (TextView) findViewById(R.id.withdrawlsIncome);
		lv_incomeWithdrawl = (ListView) findViewById(R.id.lv_incomeWithdrawl);
		withdrawing = (TextView) findViewById(R.id.withdrawing);
		tv_benefit_income = (TextView) findViewById(R.id.tv_benefit_income);

		mAdapter = new IncomeWithDrawItemAdapter(this);
		mAdapter.setList(contents);
		lv_incomeWithdrawl.setAdapter(mAdapter);

		// Shown as the raw stored integer, with no unit conversion.
		currentView.setText(SystemSetting.CURRENT_USER
				.getUserIncomeCurrent()
				+ "");

		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "历史提现",
				0, null);
		tbTitle.setLeftButtonLayout(
				SystemInfo.dip2px(getApplicationContext(), 13), SystemInfo
						.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

			@Override
			public void onRightButtonClick() {
			}

			@Override
			public void onLeftButtonClick() {
				finish();
			}
		});
	}

	@Override
	public void onLeftButtonClick() {

	}

	@Override
	public void onRightButtonClick() {

	}

	private void initDate() {
		String[] params = { "comapi", "" };

		// Only page 0 is requested.
		int pages = 0;

		params[1] = "{'t':3015"
				+ ",'c':[{'userid':'" + SystemSetting.USERID + "', 'pages':"
				+ pages + "}]}";

		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable arg0) {
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					showInfo(new JSONObject(result));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "服务错误",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	protected void showInfo(JSONObject jsonObj) {
		try {
			if (jsonObj.getInt("status") == 0) {
				JSONObject message = jsonObj.getJSONObject("message");
				JSONArray array = message.getJSONArray("income_list");

				// The adapter still holds the old list, which is why setList is called again below
				// before the refresh.
				contents = new ArrayList<HashMap<String, String>>();
				
				int drawing=0,drawed=0,benefit=0;

				for (int i = 0; i < array.length(); i++) {
					JSONObject income = (JSONObject) array.get(i);
					status = income.getString("status");
					// optInt yields 0 when "income" is missing or not a number, so such records
					// add nothing to the totals.
					int inc = income.optInt("income");
					String typedesc=income.getString("typedesc");
					// Donation rows are always listed and summed into benefit, whatever their
					// status.
					if(typedesc.equals("donate")){
						HashMap<String, String> map = new HashMap<String, String>();
						String time=income.getString("time");
						map.put("INCOME", inc + "");
						map.put("DONATE", typedesc);
						map.put("TIME", time);
						contents.add(map);
						benefit+=inc;
					}
					// For "pay" records, status "0" adds to the withdrawn total and is listed only
					// when its amount is above 0. Status "1" adds to the pending total only, and
					// status "2" is ignored. For example, pay/0/300, pay/1/200 and donate/50 give
					// totals 300, 200 and 50, with two list rows.
					if (typedesc.equals("pay")) {
						if (status.equals("0")) {
							if(inc > 0){
								HashMap<String, String> map = new HashMap<String, String>();
								String time=income.getString("time");
								map.put("INCOME", inc + "");
								map.put("DONATE", typedesc);
								map.put("TIME", time);
								contents.add(map);
							}
							drawed+=inc;
						} else if (status.equals("1")) {
							drawing+=inc;
						} else if (status.equals("2")) {
							
						}

					} 

				}

			
				withdrawlsView.setText(drawed + "");
				withdrawing.setText(drawing + "");
				tv_benefit_income.setText(benefit + "");
				mAdapter.setList(contents);
				mAdapter.notifyDataSetChanged();

			} else {
				Toast.makeText(this, "服务错误", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "服务错误", Toast.LENGTH_SHORT).show();
		}
	}
}
