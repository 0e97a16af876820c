/*
 * Gathers a new user's birthday, occupation and interests over two steps that share one screen,
 * switching between two layouts in go2Step according to current_step. The birthday comes from a
 * date dialog and the occupation from three radio buttons. Interests are picked in a grid of maps
 * whose "sel" flags showSelect mirrors into a second grid of the chosen ones. The finish button
 * joins the chosen names and doSave sends everything in one request. Only after the server replies
 * with status 0 are the values written to the global user and the local database and the activity
 * closed with RESULT_OK.
 */
package com.dorranix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.adapter.InterestAdapter;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Opened by ActivityRegister right after registering. Step 1 takes the birthday and the
 * occupation, step 2 the interests; both go to the server with t:2004. RESULT_OK lets
 * ActivityRegister go on; leaving with Back from step 1 skips the details, the account already
 * exists.
 */
public class ActivityRegisterInterest extends Activity implements
		View.OnClickListener {

	TitleBar tbTitle;
	private TextView user_name;
	private TextView user_birth;
	private RadioButton student;
	private RadioButton office_workers;
	private RadioButton other;
	private GridView interestlist;
	private GridView interest_select_list;
	private InterestAdapter interestAdapter;
	private SimpleAdapter selectAdapter;
	/**
	 * One map per INTERESTS entry, with keys "name" and "sel". selectArray holds these same map
	 * objects, so flipping "sel" through either grid changes the one shared entry.
	 */
	private List<Map<String, Object>> interestArray = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> selectArray = new ArrayList<Map<String, Object>>();
	private static final String[] INTERESTS = { "美食", "旅游", "电影", "音乐",
			"游戏", "购物", "运动", "阅读", "摄影", "数码", "动漫", "汽车" };
	/*
	 * 1 生日和职业 2 兴趣
	 */
	private int current_step = 1;
	/**
	 * The empty string means no date has been picked yet; button_next refuses to go on while it is
	 * empty.
	 */
	private String birthday = "";
	// 1 学生 2 上班族 3 其他
	private int occupation = 0;
	/**
	 * Rebuilt from scratch on each finish press, so earlier presses leave nothing behind.
	 */
	private String interest = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_detail);
		initView();
		// Runs after initView because it needs tbTitle; with current_step at 1 it opens on the
		// birthday and occupation page.
		go2Step();
	}

	private void initView() {
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				onBackPressed();
			}

			@Override
			public void onRightButtonClick() {
			}
		});

		user_name = (TextView) findViewById(R.id.user_name);
		// The name shown is the one already on the global current user.
		user_name.setText(SystemSetting.CURRENT_USER.getUserName());
		user_birth = (TextView) findViewById(R.id.user_birth);
		student = (RadioButton) findViewById(R.id.student);
		office_workers = (RadioButton) findViewById(R.id.office_workers);
		other = (RadioButton) findViewById(R.id.other);

		// Every interest starts unselected, in the fixed order of INTERESTS.
		for (String name : INTERESTS) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("sel", false);
			interestArray.add(map);
		}
		interestAdapter = new InterestAdapter(this);
		interestAdapter.setAdvertReulstArray(interestArray);
		interestlist = (GridView) findViewById(R.id.interestlist);
		interestlist.setAdapter(interestAdapter);
		interestlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, Object> map = interestArray.get(position);
				// Flips the tapped entry, then showSelect rebuilds the chosen list and refreshes
				// both grids.
				map.put("sel", !(Boolean) map.get("sel"));
				showSelect();
			}
		});

		selectAdapter = new SimpleAdapter(this, selectArray,
				R.layout.item_interest_select, new String[] { "name" },
				new int[] { R.id.interestname });
		interest_select_list = (GridView) findViewById(R.id.interest_select_list);
		interest_select_list.setAdapter(selectAdapter);
		// 点击已选的兴趣即取消
		interest_select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions in this grid index selectArray, whose maps are the same ones as in
				// interestArray, so clearing "sel" here also unmarks the entry in the full grid.
				selectArray.get(position).put("sel", false);
				showSelect();
			}
		});
	}

	/**
	 * The selected list holds the same maps as the full list, in the full list's order.
	 */
	private void showSelect() {
		// Cleared and refilled in INTERESTS order, not in tap order. For example, tapping 电影 and
		// then 美食 lists 美食 first.
		selectArray.clear();
		for (Map<String, Object> map : interestArray) {
			if ((Boolean) map.get("sel")) {
				selectArray.add(map);
			}
		}
		// Both adapters are notified because a single flag change alters both grids.
		interestAdapter.notifyDataSetChanged();
		selectAdapter.notifyDataSetChanged();
	}

	private void go2Step() {
		if (current_step == 1) {
			tbTitle.showTitleInfo(0, null, "完善资料", 0, null);
			findViewById(R.id.layout_main).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_interest).setVisibility(View.GONE);
		} else {
			// Only step 2 gets a left arrow. Step 1 passes 0, so the title bar has no back button
			// there and only the system Back key leaves.
			tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "选择兴趣",
					0, null);
			tbTitle.setLeftButtonLayout(SystemInfo.dip2px(
					getApplicationContext(), 13), SystemInfo.dip2px(
					getApplicationContext(), 22));
			findViewById(R.id.layout_main).setVisibility(View.GONE);
			findViewById(R.id.layout_interest).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlbirth:
			DatePickerDialog dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// The picker's month is zero-based, hence the +1. Picking 5 January
							// 2000 gives monthOfYear 0 and the text "2000-01-05".
							birthday = String.format(Locale.CHINA,
									"%d-%02d-%02d", year, monthOfYear + 1,
									dayOfMonth);
							user_birth.setText(birthday);
						}
					}, 1995, 0, 1);
			dialog.show();
			break;
		case R.id.button_next:
			// occupation only changes when a button is checked; if none is checked, it keeps 0 or
			// the value from an earlier press.
			if (student.isChecked()) {
				occupation = 1;
			} else if (office_workers.isChecked()) {
				occupation = 2;
			} else if (other.isChecked()) {
				occupation = 3;
			}
			// The birthday is checked before the occupation, so a press with neither filled shows
			// only the birthday toast.
			if (birthday.equals("")) {
				Toast.makeText(this, "请选择您的生日", Toast.LENGTH_SHORT).show();
			} else if (occupation == 0) {
				Toast.makeText(this, "请选择您的职业", Toast.LENGTH_SHORT).show();
			} else {
				current_step = 2;
				go2Step();
			}
			break;
		case R.id.button_finish:
			interest = "";
			// Joins the names with commas and no comma before the first. Selecting 美食 and 电影 gives
			// "美食,电影"; selecting nothing leaves "", which is sent as is.
			for (Map<String, Object> map : selectArray) {
				interest += (interest.equals("") ? "" : ",") + map.get("name");
			}
			doSave();
			break;

		default:
			break;
		}
	}

	/**
	 * t:2004 with only birthday, occupation and interest (names joined by ",") filled; empty
	 * fields stay unchanged on the server.
	 */
	private void doSave() {
		String[] params = { "comapi", "" };
		params[1] = "{'t':2004,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'mobile':'', 'username':'', 'avatar':'',"
				+ "'passwd':'', 'imei':'', 'accountid':'', 'ummobile':'', "
				+ "'thirdkey':'', 'sex':'', 'interest':'" + interest
				+ "', 'occupation':'" + occupation + "', 'birthday':'"
				+ birthday + "'}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONObject json = new JSONObject(response);
					// Status 0 is the only success path. The local user and its stored copy are
					// changed only here, so a failed save leaves them as they were.
					if (json.getInt("status") == 0) {
						SystemSetting.CURRENT_USER.setUserBirth(birthday);
						SystemSetting.CURRENT_USER.setUserOccupation(occupation);
						SystemSetting.CURRENT_USER.setUserInterest(interest);
						UserDAO userDao = new UserDAO(ActivityRegisterInterest.this);
						userDao.saveUser(SystemSetting.CURRENT_USER);
						// RESULT_OK reaches ActivityRegister the same way as a skip from
						// onBackPressed, so the caller goes on in both cases.
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(getApplicationContext(), "保存失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// A reply that does not parse, or has no "status", is only logged; the user
					// sees no toast and stays on the page.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				Toast.makeText(getApplicationContext(), "服务器链接错误",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Back at step 2 returns to step 1. At step 1 the details are skipped.
	 */
	@Override
	public void onBackPressed() {
		if (current_step == 2) {
			current_step = 1;
			go2Step();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
}
