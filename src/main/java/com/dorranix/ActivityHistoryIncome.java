/*
 * Shows a signed-in user's history of income and opens a detail screen for the day that is tapped.
 * onCreate first builds the list, adapter and title bar, then starts six asynchronous requests to
 * the "comapi" endpoint. Each request differs only in its 't' code and has its own handler. One
 * response fills the list rows through showInfo. The other five each replace one per-category map
 * keyed by date string (download, other, share, flip, umbrella). Responses may arrive in any
 * order, and the tap handler reads the list row and all five maps.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorranix.adapter.IncomeHistoryItemAdapter;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistoryIncome extends Activity implements TitleBar.TitleBarListener{
	TitleBar tbTitle;
	private ListView lv_historyIcome;
	/**
	 * Rows backing the adapter; each row is a map with "INCOME" and "TIME" keys, replaced
	 * wholesale by showInfo.
	 */
	ArrayList<HashMap<String, String>>  contents = new ArrayList<HashMap<String,String>>();
	ArrayList<HashMap<String, String>>  listcontents = new ArrayList<HashMap<String,String>>();
	/**
	 * The five category maps stay null until their own response succeeds with status 0, and each
	 * maps a date string to that category's income string.
	 */
	private HashMap<String, String> downloadMap;
	private HashMap<String, String> otherMap;
	private HashMap<String, String> shareMap;
	private HashMap<String, String> flipMap;
	private HashMap<String, String> umbrellaMap;
	int screenWidth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_icon);
		// initView must run before the requests start, because showInfo calls mAdapter.setList and
		// would fail if mAdapter were still null.
		initView();
		initDate();
		initDataDownload();
		initDataOtherHome();
		initDataSharHome();
		initDataFilp();
		initDataUmbrella();
	}
	IncomeHistoryItemAdapter mAdapter ;
	private void initView() {
		lv_historyIcome  = (ListView) findViewById(R.id.lv_historyIcome);
		mAdapter = new IncomeHistoryItemAdapter(this);
		mAdapter.setList(contents);
		lv_historyIcome.setAdapter(mAdapter);
		lv_historyIcome.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The row's "TIME" value is sent to the detail screen as "time" and is also the
				// key used in each category map.
				Intent i = new Intent(ActivityHistoryIncome.this,ActivityHistoryIcomeDetail.class);
				@SuppressWarnings("unchecked")
				String str =  ((HashMap<String, String>) mAdapter.getItem(position)).get("TIME");
				i.putExtra("time", str);
				
				// Details are only opened once every income category has loaded
				if(otherMap!=null&&shareMap!=null&&downloadMap!=null&&flipMap!=null&&umbrellaMap!=null){
					// A map lookup yields null when that category had no entry for this time, for
					// example when the download entry was filtered out for a zero income, so the
					// extra is put as null.
					String otherIncome = otherMap.get(str);
					 i.putExtra("otherIncome", otherIncome);
					String shareIncome = shareMap.get(str);
					 i.putExtra("shareIncome", shareIncome);
					 String downloadIncome = downloadMap.get(str);
					 i.putExtra("downloadIncome", downloadIncome);
					 String flipIncome = flipMap.get(str);
					 i.putExtra("flipIncome", flipIncome);
					 String umbrellaIncome = umbrellaMap.get(str);
					 i.putExtra("umbrellaIncome", umbrellaIncome);
					 
					startActivity(i);
				}
			}
		});
		tbTitle =(TitleBar) findViewById(R.id.tbMyTitle);
		// Title bar with a left arrow and no right button; its left button closes this screen.
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "历史收获", 0, null);
		// The left button size is given in dip (13 by 22) and converted to pixels for the current
		// screen density.
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13), SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			
			@Override
			public void onRightButtonClick() {
				
			}
			
			@Override
			public void onLeftButtonClick() {
				ActivityHistoryIncome.this.finish();
			}
		});
		DisplayMetrics dm = new DisplayMetrics(); 
		// The display metrics come from the application resources, so the width stored is the
		// device's pixel width.
		dm = this.getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
	}

	@Override
	public void onLeftButtonClick() {
		finish();
	}

	@Override
	public void onRightButtonClick() {
		
	}
	
	/**
	 * Requests the main income list with code 3014 for SystemSetting.USERID and page 0; the JSON
	 * uses single quotes and is built by string concatenation.
	 */
	private void initDate(){
		
		String url = "comapi";
		String params = " ";
		String jsways = "{'t':3014,'c':[{'userid':'"+SystemSetting.USERID+"', 'pages':0}]}";
		params = jsways;
		AsyncSocketClient task2 = new AsyncSocketClient();

		String[] taskParams = new String[] { url, params };
		// The response handler is attached after execute, and onSuccess hands the parsed body to
		// showInfo.
		task2.execute(taskParams);
		task2.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Throwable arg1) {
				// A connection failure only shows a toast, so the list stays as it was.
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int arg0, String content) {
				try {
					JSONObject jsonobject = new JSONObject(content);
					showInfo(jsonobject);
				} catch (JSONException e) {
					// A body that is not valid JSON is only logged, with no toast.
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Expects {"status":0,"message":{"income_list":[{"income":"..","time":".."}]}}; any other
	 * status, or a missing key, shows a service-error toast.
	 */
	protected void showInfo(JSONObject jsonObj) {
		try {
			if (jsonObj.getInt("status") == 0) {
				JSONObject messageObjs = jsonObj
						.getJSONObject("message");
				JSONArray currentRankLists = messageObjs.getJSONArray("income_list");
				
				// A fresh list is built on each call, so a repeated response replaces the rows
				// rather than appending to them.
				contents = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < currentRankLists.length(); i++) {
					JSONObject channelObj = (JSONObject) currentRankLists .get(i);
					// "income" must be an integer string, and rows whose value is zero or negative
					// are left out, so an entry with income "0" never appears as a row.
					int downloadcount = Integer.parseInt(channelObj.getString("income"));
					if(downloadcount >0){
						HashMap<String, String> item = new HashMap<String, String>();
						String time = channelObj.getString("time");
						// The income is stored as the original string, not the parsed int, so its
						// text format is kept for display.
						item.put("INCOME", channelObj.getString("income")+"");
						
						
						item.put("TIME", time);
						
						contents.add(item);
					}
					
				}
				// The new list has to be handed back to the adapter because contents now points to
				// a different object than the one set in initView.
				mAdapter.setList(contents);
				mAdapter.notifyDataSetChanged();
			}else{
				Toast.makeText(this, "服务错误",Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "服务错误",Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Same request pattern as initDate, but with code 3002, and its result goes to
	 * showInfoDownload.
	 */
	private void initDataDownload() {
		AsyncSocketClient task2 = new AsyncSocketClient();
		String url = "comapi";
		String params = " ";
		String jsways = "{'t':3002,'c':[{'userid':'"+SystemSetting.USERID+"','pages':0}]}";
		
		params = jsways;
		String[] taskParams = new String[] { url, params };
		task2.execute(taskParams);
		task2.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Throwable arg1) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int arg0, String content) {
				try {
					JSONObject jsonobject = new JSONObject(content);
					showInfoDownload(jsonobject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	private void showInfoDownload(JSONObject jsonObj) {
		try {
			if (jsonObj.getInt("status") == 0) {
				JSONObject msg = jsonObj.getJSONObject("message");
				String income_sum = msg.getString("income_sum");
				JSONArray temp = msg.getJSONArray("income_list");
				// The map is created only once the status is 0, so a failed or errored response
				// leaves downloadMap null and item taps stay inactive.
				downloadMap = new HashMap<String, String>();
				for (int index = 0; index < temp.length(); index++) {
					JSONObject channelObj = (JSONObject) temp.get(index);
					// As with the main list, only dates whose income parses to a value above zero
					// are kept, and each one is keyed by the entry's "date" field.
					int downloadcount = Integer.parseInt(channelObj.getString("income"));
					if(downloadcount>0){
						// A repeated date overwrites the earlier value, so the last entry in the
						// list wins.
						downloadMap.put(channelObj.getString("date"), channelObj.getString("income"));
					}
				}
			}else{
				Toast.makeText(this, "服务错误",Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			// A JSON error here is logged without a toast, unlike in showInfo.
			e.printStackTrace();
		}
	}
	/**
	 * Requests code 3008; the result goes to showInfoOtherHome.
	 */
	private void initDataOtherHome(){
		String url = "comapi";
		String params = " ";
		String jsways = "{'t':3008,'c':[{'userid':'"+SystemSetting.USERID+"', 'pages':0}]}";
		params = jsways;
		AsyncSocketClient task2 = new AsyncSocketClient();

		String[] taskParams = new String[] { url, params };
		task2.execute(taskParams);
		task2.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Throwable arg1) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int arg0, String content) {
				try {
					JSONObject jsonobject = new JSONObject(content);
					showInfoOtherHome(jsonobject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void showInfoOtherHome(JSONObject jsonObj) {
		try {
			if (jsonObj.getInt("status") == 0) {
				JSONObject msg = jsonObj.getJSONObject("message");
				String income_sum = msg.getString("income_sum");
				JSONArray temp = msg.getJSONArray("income_list");
				otherMap = new HashMap<String, String>();
				
				for (int index = 0; index < temp.length(); index++) {
					JSONObject channelObj = (JSONObject) temp.get(index);
					// Unlike the download and share maps, every entry is kept, including zero
					// incomes, and no integer parse is done.
					otherMap.put(channelObj.getString("date"), channelObj.getString("income"));
				}
			}else{
				Toast.makeText(this, "服务错误",Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Requests code 3004; the result goes to showInfoShareHome.
	 */
	private void initDataSharHome() {
		String url = "comapi";
		String params = " ";
		String jsways = "{'t':3004,'c':[{'userid':'"+SystemSetting.USERID+"', 'pages':0}]}";
		params = jsways;
		AsyncSocketClient task2 = new AsyncSocketClient();

		String[] taskParams = new String[] { url, params };
		task2.execute(taskParams);
		task2.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Throwable arg1) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int arg0, String content) {
				try {
					JSONObject jsonobject = new JSONObject(content);
					showInfoShareHome(jsonobject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	private void showInfoShareHome(JSONObject jsonObj) {
		try {
			if (jsonObj.getInt("status") == 0) {
				JSONObject msg = jsonObj.getJSONObject("message");
				String income_sum = msg.getString("income_sum");
				// income_sum must parse as an integer here, and the parsed value is discarded.
				Integer.parseInt(income_sum);
					SystemSetting.CURRENT_USER.getUserIncomeShare();
				JSONArray temp = msg.getJSONArray("income_list");
				shareMap = new HashMap<String, String>();
				for (int index = 0; index < temp.length(); index++) {
					JSONObject channelObj = (JSONObject) temp.get(index);
					// Entries whose income is zero or less are skipped, the same filter used for
					// the download map.
					int downloadcount = Integer.parseInt(channelObj.getString("income"));
					if(downloadcount>0){
						shareMap.put(channelObj.getString("date"), channelObj.getString("income"));
					}
				}
			}else{
				Toast.makeText(this, "服务错误",Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Requests code 3006; the result goes to showInfoFlip.
	 */
	private void initDataFilp() {
		AsyncSocketClient task2 = new AsyncSocketClient();
		String url = "comapi";
		String params = " ";
		String jsways = "{'t':3006,'c':[{'userid':'"+SystemSetting.USERID+"', 'pages':0}]}";
		params = jsways;
		String[] taskParams = new String[] { url, params };
		task2.execute(taskParams);
		task2.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Throwable arg1) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int arg0, String content) {
				try {
					JSONObject jsonobject = new JSONObject(content);
					showInfoFlip(jsonobject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	private void showInfoFlip(JSONObject jsonObj) {
		try {
			if (jsonObj.getInt("status") == 0) {
				JSONObject msg = jsonObj.getJSONObject("message");
				String income_sum = msg.getString("income_sum");
				JSONArray temp = msg.getJSONArray("income_list");
				flipMap = new HashMap<String, String>();
				for (int index = 0; index < temp.length(); index++) {
					JSONObject channelObj = (JSONObject) temp.get(index);
					// Every date is stored without a filter on its value.
					flipMap.put(channelObj.getString("date"), channelObj.getString("income"));
				}
			}else{
				Toast.makeText(this, "服务错误",Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@SuppressLint("SimpleDateFormat")
	private void initDataUmbrella() {
		AsyncSocketClient task2 = new AsyncSocketClient();
		String url = "comapi";
		String params = " ";
		String jsways = "{'t':3007,'c':[{'userid':'"+SystemSetting.USERID+"','pages':0}]}";
		params = jsways;
		String[] taskParams = new String[] { url, params };
		Log.i("VERSION",params );
		task2.execute(taskParams);
		task2.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Throwable arg1) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int arg0, String content) {
				try {
					Log.i("VERSION",content );
					
					JSONObject jsonobject = new JSONObject(content);
					showInfoUmbrella(jsonobject);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Fills umbrellaMap from every income_list entry without filtering, the last of the five maps
	 * the tap handler checks before opening details.
	 */
	private void showInfoUmbrella(JSONObject jsonObj) {
		try {
			if (jsonObj.getInt("status") == 0) {
				JSONObject msg = jsonObj.getJSONObject("message");
				String income_sum = msg.getString("income_sum");
				JSONArray temp = msg.getJSONArray("income_list");
				umbrellaMap = new HashMap<String, String>();
				for (int index = 0; index < temp.length(); index++) {
					JSONObject channelObj = (JSONObject) temp.get(index);
					umbrellaMap.put(channelObj.getString("date"), channelObj.getString("income"));
				}
			}else{
				Toast.makeText(this, "服务错误",Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
