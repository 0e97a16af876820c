/*
 * Lists the user's other income for each day together with a total, and opens ActivityOtherDetail
 * for the day that is tapped. initData sends a type 3008 request, and showInfo writes income_sum
 * to the header text and builds one map per day with DATE and INCOME keys. A row click reads DATE
 * back from the tapped row and passes it as the "date" extra, which ActivityOtherDetail uses for
 * its own request.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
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

public class ActivityOtherHome extends Activity implements TitleBar.TitleBarListener {

	TitleBar tbTitle;
	IncomeItemAdapter mAdapter;
	ListView incomeList;
	/**
	 * Each row is a map with DATE and INCOME keys. showInfo replaces this list, so the adapter is
	 * given the new one each time.
	 */
	ArrayList<HashMap<String,String>> contents = new ArrayList<HashMap<String,String>>();
	private TextView otherView; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_home);
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null,
				"其他收获", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),
				13), SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				ActivityOtherHome.this.finish();
			}

			@Override
			public void onRightButtonClick() {
			}
		});
		initView();
		initData();
	}

	private void initView() {
		otherView = (TextView)findViewById(R.id.income_other_sum);
		incomeList = (ListView) findViewById(R.id.income_other_list);
		mAdapter = new IncomeItemAdapter(this);
		mAdapter.setList(contents);
		incomeList.setAdapter(mAdapter);
		incomeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, Object> advert = (Map<String, Object>) mAdapter.getItem(position);
				Intent intent = new Intent();				
				// DATE is the key that showInfo stores, and "date" is the extra name that
				// ActivityOtherDetail reads.
				intent.putExtra("date", advert.get("DATE").toString());
				intent.setComponent(new ComponentName(ActivityOtherHome.this,
						ActivityOtherDetail.class));
				startActivity(intent);
			}
		});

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
		// 请求其他收获列表
		String[] params;
		String send;
		params = new String[2];
		params[0] = "comapi";
		send = "{'t':3008,'c':[{'userid':'"
				+ SystemSetting.USERID + "', 'pages':0}]}";		
		params[1] = send;
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int code, Throwable throwable) {
				Toast.makeText(ActivityOtherHome.this.getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					showInfo(new JSONObject(result));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ActivityOtherHome.this, "服务错误",
							Toast.LENGTH_LONG).show();
				}
			}
		});
	} 
	
	private void showInfo(JSONObject jsonObj)
	{
		try {
			// Unlike ActivityOtherDetail, a non-zero status here shows the service-error toast.
			if (jsonObj.getInt("status") == 0) {
				JSONObject message = jsonObj.getJSONObject("message");
				System.out.println("今日其他----" + message);
				//业绩总和
				String totalIncome= message.getString("income_sum");
				otherView.setText(totalIncome);
				//业绩清单
				JSONArray array = message.getJSONArray("income_list");
				contents = new ArrayList<HashMap<String,String>>();
		          for (int i = 0; i < array.length(); i++) {
					JSONObject income = (JSONObject) array.get(i);
					HashMap<String,String> map = new HashMap<String,String>(); 
					String date = income.getString("date");
					map.put("DATE", date);
					// The income is stored as the server's text with no numeric conversion, for
					// example "12.50" stays "12.50".
					map.put("INCOME", "" + income.getString("income"));
					contents.add(map);
				}
				mAdapter.setList(contents);
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, "服务错误",
						Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "服务错误",
					Toast.LENGTH_LONG).show();
		}
	}

}
