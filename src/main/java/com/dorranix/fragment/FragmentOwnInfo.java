/*
 * Shows the user's profile and candy-income summary on one tab, and sends taps on its rows and
 * title bar to other screens. onStart stamps today's date and calls initView. initView binds the
 * views and fills them from SystemSetting.CURRENT_USER, or with zeros when logged out, then sends
 * server requests through AsyncSocketClient: type 3015 for pending withdrawals and, when online,
 * type 3001 for the income summary. Their callbacks parse the JSON, update CURRENT_USER and the
 * views, and save the user through UserDAO. The avatar comes from a local cache file or is
 * downloaded by ImageAsyncTask, then a blurred copy is drawn behind a text view. Screens opened
 * for a result come back through onActivityResult, which reads current_show, set before each
 * launch, to pick what to refresh.
 */
package com.dorranix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.ActivityAbout;
import com.dorranix.ActivityFeedback;
import com.dorranix.ActivityHistoryIncome;
import com.dorranix.ActivityIncomeWithdrawal;
import com.dorranix.ActivityMainNew;
import com.dorranix.ActivityMessageHome;
import com.dorranix.ActivityProblem;
import com.dorranix.ActivityRegister;
import com.dorranix.ActivitySettingHome;
import com.dorranix.ActivityTodayIncome;
import com.dorranix.R;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.FastBlur;
import com.dorranix.widget.IncomeItem;
import com.dorranix.widget.ShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOwnInfo extends Fragment implements View.OnClickListener {

	private TextView my_username, my_cancash, today_income, total_income;
	private TextView proptlycash, my_level;
	/**
	 * Codes for mHandler's switch. initView gives IncomeItem rows only the PROBLEM, FEEDBACK and
	 * ABOUT codes. MESSAGE and INFO are handled in the switch but no shown row sends them.
	 */
	public static final int MSG_INCOME_MESSAGE = 1;
	public static final int MSG_INCOME_FEEDBACK = 2;
	public static final int MSG_INCOME_ABOUT = 3;
	public static final int DO_LOGIN = 10;
	public static final int MSG_INCOME_INFO = 4;
	public static final int MSG_INCOME_LOGIN = 5;
	public static final int MSG_WITHDRAW_INCOME = 6;
	public static final int MSG_INCOME_PROBLEM = 7;

	public static final int MSG_INCOME_IMME = 0;
	public static final int MSG_BENEFIT_SUCCESS = 7;

	private IncomeItem messageItem, feedbackItem, aboutItem, updateItem;
	private Context mContext;
	private String currentIncome;
	/**
	 * Remembers which child screen was opened last. onActivityResult acts only on 4 (settings or
	 * message home) and 6 (withdrawal). Launches that don't set it leave the earlier value in
	 * place.
	 */
	private int current_show;
	int screenWidth;
	private View view;
	private LinearLayout llt_harvest_today, llt_harvest_history,
			llt_withdarw_income;
	private RelativeLayout rlt_head;
	/**
	 * Today's date as yyyy-MM-dd, refreshed each onStart and passed as the "data" extra when the
	 * today-income screen opens.
	 */
	private String date;
	private TextView withdrawing_income;
	private String status;
	private ImageView iv_login, iv_head;
	PopupWindow popupWindow;
	Bitmap bitMap;
	private ImageView image;
	private TextView text;
	Bitmap photo;
	/**
	 * Full avatar address, built as the image base plus the user's logo. getImage and
	 * ImageAsyncTask both read this field, so it must be set before either runs.
	 */
	private String iv_url;

	TitleBar tbTitle;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * handleMessage runs there and may touch views when that thread is the main one.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("msg", String.valueOf(msg.what));

			switch (msg.what) {

			case MSG_INCOME_MESSAGE:
				// The message screen needs a logged-in user. Otherwise a short toast asks the user
				// to log in first.
				if (SystemSetting.loginStatus) {
					current_show = 1;
					StartNewActiviy(ActivityMessageHome.class, 12);
				} else {
					Toast.makeText(mContext, "请先登录", Toast.LENGTH_SHORT).show();
				}

				break;

			case MSG_INCOME_FEEDBACK:
				Intent intentfeed = new Intent();
				intentfeed.setComponent(new ComponentName(mContext,
						ActivityFeedback.class));
				FragmentOwnInfo.this.startActivity(intentfeed);
				break;

			case MSG_INCOME_ABOUT:
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mContext,
						ActivityAbout.class));
				FragmentOwnInfo.this.startActivity(intent);

				break;

			case MSG_INCOME_INFO:

				if (SystemSetting.loginStatus) {
					// Opens the same screen as MSG_INCOME_MESSAGE, but sets current_show to 4, so
					// the view is rebuilt when that screen returns RESULT_OK.
					current_show = 4;
					StartNewActiviy(ActivityMessageHome.class, 12);
				} else {
					Toast.makeText(mContext, "请先登录", Toast.LENGTH_SHORT).show();
				}

				break;
			case MSG_INCOME_PROBLEM:
				// The help page opens with a plain startActivity, so no result comes back and
				// current_show 7 is never read.
				current_show = 7;
				Intent i = new Intent();
				i.setComponent(new ComponentName(mContext,
						ActivityProblem.class));
				i.putExtra("url", "http://www.sweets.example/android_question.html");
				FragmentOwnInfo.this.startActivity(i);
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated root is kept because initView runs later, from onStart, and finds every
		// child through it. initView does nothing while this is null.
		view = inflater.inflate(R.layout.activity_home_my, container, false);

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A fixed locale keeps the date text the same whatever the device language is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		date = sdf.format(new Date());

		// Runs on every onStart, so each return to this fragment binds the views again and sends
		// the network requests again.
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Falls back to the application context when setContext was never called. This only
		// happens after the first onStart, whose initView already used mContext.
		if (mContext == null)
			mContext = SystemSetting.mAppContext;

	}

	/**
	 * Must be called before the first onStart, because initView uses mContext for dp conversion
	 * and for the screen width.
	 */
	public void setContext(Context ctx) {
		this.mContext = ctx;
	}

	private void initView() {

		if (view != null) {
			my_username = (TextView) view.findViewById(R.id.my_username);
			iv_login = (ImageView) view.findViewById(R.id.iv_login);
			my_cancash = (TextView) view.findViewById(R.id.my_cancash);
			today_income = (TextView) view.findViewById(R.id.today_income);
			total_income = (TextView) view.findViewById(R.id.total_income);
			iv_head = (ImageView) view.findViewById(R.id.iv_head);
			rlt_head = (RelativeLayout) view.findViewById(R.id.rlt_head);
			image = (ImageView) view.findViewById(R.id.picture);
			text = (TextView) view.findViewById(R.id.text);
			my_level = (TextView) view.findViewById(R.id.my_level);
			llt_harvest_today = (LinearLayout) view
					.findViewById(R.id.llt_harvest_today);
			llt_harvest_today.setOnClickListener(this);
			llt_harvest_history = (LinearLayout) view
					.findViewById(R.id.llt_harvest_history);
			llt_harvest_history.setOnClickListener(this);

			llt_withdarw_income = (LinearLayout) view
					.findViewById(R.id.llt_withdarw_income);
			withdrawing_income = (TextView) view
					.findViewById(R.id.withdrawing_income);

			// Sent before the login branch, but the answer arrives later. The check further down
			// reads whatever withdrawing_income held from an earlier run, and showInfoWithdraw
			// shows or hides the row itself from the amount it receives.
			this.withDrawIncome();

			tbTitle = (TitleBar) view.findViewById(R.id.tbMyTitle);
			tbTitle.showTitleInfo(R.drawable.bg_button_message_top, null,
					"7块糖", R.drawable.bg_button_setting, null);

			messageItem = (IncomeItem) view.findViewById(R.id.my_problem);
			messageItem.setLeftImage(R.drawable.my_questionsicon);
			messageItem.setLeftText("常见问题");
			messageItem.setRightText("");
			messageItem.setMainHandler(mHandler, MSG_INCOME_PROBLEM);

			feedbackItem = (IncomeItem) view.findViewById(R.id.my_feedback);
			feedbackItem.setLeftImage(R.drawable.my_opinionicon);
			feedbackItem.setLeftText("意见反馈");
			feedbackItem.setRightText("");
			feedbackItem.setMainHandler(mHandler, MSG_INCOME_FEEDBACK);

			aboutItem = (IncomeItem) view.findViewById(R.id.my_about);
			aboutItem.setLeftImage(R.drawable.my_aboutus);
			aboutItem.setLeftText("关于我们");
			aboutItem.setRightText("");
			aboutItem.setMainHandler(mHandler, MSG_INCOME_ABOUT);

			proptlycash = (TextView) view.findViewById(R.id.proptlycash);
			proptlycash.setOnClickListener(this);
			// Sizes the left title button to 24 by 22 dp, converted to pixels for this display.
			tbTitle.setLeftButtonLayout(SystemInfo.dip2px(mContext, 24),
					SystemInfo.dip2px(mContext, 22));

			tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

				@Override
				public void onRightButtonClick() {

					// Settings need a login. Otherwise the yes/no dialog offers to open the login
					// screen.
					if (!SystemSetting.loginStatus) {
						showAlert("温馨提示", "您还没有登录哦");
					} else {
						current_show = 4;
						StartNewActiviy(ActivitySettingHome.class, 21);
					}

				}

				@Override
				public void onLeftButtonClick() {
					// The message home opens without a login check and leaves current_show as it
					// was. When it returns, the refresh depends on the earlier value.
					StartNewActiviy(ActivityMessageHome.class, 20);
				}
			});

			// Shows the unread badge from the shared flag that initMsgReadData keeps up to date.
			tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
			
			DisplayMetrics dm = new DisplayMetrics();
			screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;  
			

			// In the logged-out state every figure is zero, the withdrawal row is hidden and the
			// default avatar and background are shown. Tapping the name or the login icon leads to
			// onClick.
			if (!SystemSetting.loginStatus) {
				my_username.setText("请登录");
				my_username.setOnClickListener(this);
				iv_login.setVisibility(View.VISIBLE);
				iv_login.setOnClickListener(this);
				my_level.setVisibility(View.GONE);
				my_cancash.setText("0");
				today_income.setText("0块糖");
				total_income.setText("0块糖");
				withdrawing_income.setText("0");
				llt_withdarw_income.setVisibility(View.INVISIBLE);
				iv_head.setImageResource((R.drawable.user_logo_default));
				image.setImageResource(R.drawable.indexbg);
			} else {

				// In the logged-in state the views are filled from the cached user first, so
				// figures appear before the 3001 answer arrives. Today's figure combines the five
				// per-source today values that showInfo last stored.
				UserInfo income = SystemSetting.CURRENT_USER;
				iv_login.setVisibility(View.GONE);
				my_username.setVisibility(View.VISIBLE);
				my_username.setText("" + SystemSetting.CURRENT_USER.getUserName());
				my_cancash.setText("" + income.getUserIncomeCurrent());
				today_income.setText(income.getUserIncomeShare()
						+ income.getUserIncomeFlip()
						+ income.getUserIncomeUmbrella()
						+ income.getUserIncomeOther()
						+ income.getUserIncomeDownload() + "块糖");
				total_income.setText(income.getUserIncomeTotal() + "块糖");
				my_level.setVisibility(View.VISIBLE);

				// Maps level letters E through A to named ranks. Any other non-empty letter leaves
				// whatever text my_level already had, and an empty level shows "no level".
				if (SystemSetting.CURRENT_USER.getUserUlevel().length() != 0) {
					if (SystemSetting.CURRENT_USER.getUserUlevel().equals("E")) {
						my_level.setText("级别：小奶糖");
					} else if (SystemSetting.CURRENT_USER.getUserUlevel()
							.equals("D")) {
						my_level.setText("级别：棒棒糖");
					} else if (SystemSetting.CURRENT_USER.getUserUlevel()
							.equals("C")) {
						my_level.setText("级别：巧克力糖");
					} else if (SystemSetting.CURRENT_USER.getUserUlevel()
							.equals("B")) {
						my_level.setText("级别：糖葫芦");
					} else if (SystemSetting.CURRENT_USER.getUserUlevel()
							.equals("A")) {
						my_level.setText("级别：糖老大");
					}
				} else {
					my_level.setText("级别：暂无级别");
				}

				// The avatar is fetched only when the user has a non-empty logo. Otherwise both
				// image views keep their current bitmaps.
				if (SystemSetting.CURRENT_USER.getUserLogo() != null
						&& !SystemSetting.CURRENT_USER.getUserLogo().equals("")) {
					iv_url = SystemSetting.SERVICE_ALIYUN_IMAGE_URL
							+ SystemSetting.CURRENT_USER.getUserLogo();
					getImage();
				}

				if (!withdrawing_income.getText().toString().trim().equals("0")) {

					llt_withdarw_income.setVisibility(View.VISIBLE);
				}
			}

			// Without a network the cached figures stay on screen and no 3001 request is sent.
			if (SystemInfo.isNetworkConnected(mContext)) {
				this.getIncomServer();
			}

		}
	}

	/**
	 * Sends request type 3001 with the user id and today's date. On success the answer goes to
	 * showInfo, and then the cached income is marked unchanged and the fetch time is stored in
	 * epoch milliseconds. The callback's JSONException catch only logs, so unparsable content
	 * leaves the views as they were. On failure a toast reports a server connection error.
	 */
	public void getIncomServer() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = new String[2];
		params[0] = "comapi";
		params[1] = "";
		params[1] = "{'t':3001,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'date':'" + df.format(new Date()) + "'}]}";
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject jsonObj = new JSONObject(content);
					showInfo(jsonObj);
					SystemSetting.haschanged = false;
					SystemSetting.lastgetInfoTime = System.currentTimeMillis();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				Toast.makeText(mContext, "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void getImage() {
		// The cache name is the last path segment plus ".qkt". For example, an address ending
		// "/u/abc.jpg" maps to BaseLocalPath + "/image/abc.jpg.qkt".
		String localfileName = iv_url
				.substring(iv_url.lastIndexOf("/") + 1);
		String localpath = SystemSetting.BaseLocalPath + "/image/"
				+ localfileName + ".qkt";
		File file = new File(localpath);
		// 判断文件是否存在
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(localpath) : null;
		// A missing file or one BitmapFactory can't decode gives null, and both cases fall through
		// to a fresh download.
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
			iv_head.setImageBitmap(bitmap);
			applyBlur();
		} else {

			ImageAsyncTask imgTask = new ImageAsyncTask();
			imgTask.execute();
		}

	}

	/**
	 * Acts only when status is 0 and a current user exists. It copies each totalincome field into
	 * CURRENT_USER, with an empty string counted as 0. Integer.parseInt throws
	 * NumberFormatException on other non-numeric text, and the JSONException catch here does not
	 * take it.
	 */
	private void showInfo(JSONObject jsonObj) {
		UserInfo uIncome;
		try {

			if (jsonObj.getInt("status") == 0) {
				if (SystemSetting.CURRENT_USER != null) {

					uIncome = SystemSetting.CURRENT_USER;

					JSONObject message; // 返回消息

					message = jsonObj.getJSONObject("message");

					// Kept in a field so the can-cash view below shows the same string that was
					// parsed.
					currentIncome = message.getJSONObject("totalincome")
							.getString("current_income");

					if (currentIncome.equals("") || currentIncome == null) {
						currentIncome = "0";
					}
					uIncome.setUserIncomeCurrent(Integer
							.parseInt(currentIncome));

					String allIncome = message.getJSONObject("totalincome")
							.getString("all_income");

					if (allIncome.equals("") || allIncome == null) {
						allIncome = "0";
					}
					uIncome.setUserIncomeTotal(Integer.parseInt(allIncome));

					String withdraw_income = message
							.getJSONObject("totalincome").getString(
									"withdraw_income");

					if (withdraw_income.equals("") || withdraw_income == null) {
						withdraw_income = "0";
					}

					uIncome.setUserIncomeGet(Integer.parseInt(withdraw_income));

					String download_income = message
							.getJSONObject("totalincome").getString(
									"download_income");

					if (download_income.equals("") || download_income == null) {
						download_income = "0";
					}

					uIncome.setUserIncomeDownloadTotal(Integer
							.parseInt(download_income));

					String flip_income = message.getJSONObject("totalincome")
							.getString("flip_income");
					if (flip_income.equals("") || flip_income == null) {
						flip_income = "0";
					}

					uIncome.setUserIncomeFlipTotal(Integer.parseInt(flip_income));

					String ohter_income = message.getJSONObject("totalincome")
							.getString("ohter_income");

					if (ohter_income.equals("") || ohter_income == null) {
						ohter_income = "0";
					}

					uIncome.setUserIncomeOtherTotal(Integer
							.parseInt(ohter_income));

					String share_income = message.getJSONObject("totalincome")
							.getString("share_income");

					if (share_income.equals("") || share_income == null) {
						share_income = "0";
					}

					uIncome.setUserIncomeShareTotal(Integer
							.parseInt(share_income));
					String umbrella_income = message.getJSONObject("totalincome")
							.getString("umbrella_income");
					if (umbrella_income.equals("")) {
						umbrella_income = "0";
					}
					uIncome.setUserIncomeUmbrellaTotal(Integer.parseInt(umbrella_income));

					// When logged in, the can-cash view shows the server's current_income string.
					if (SystemSetting.loginStatus) {
						if (currentIncome != null && my_cancash != null) {

							my_cancash.setText("" + currentIncome);
						} else if (my_cancash != null) {
							my_cancash.setText("0");
						} else {
							my_cancash.setText("0");
							if (SystemSetting.CURRENT_USER.getUserName().equals("")) {
								my_cancash.setText("" + currentIncome);
							}
						}
					}

					// When logged out, the total shows "0" unless the cached user name is empty.
					// In that case the server total is shown after all.
					if (SystemSetting.loginStatus) {
						total_income.setText(uIncome.getUserIncomeTotal()
								+ "块糖");
					} else {
						total_income.setText("0");
						if (SystemSetting.CURRENT_USER.getUserName()
								.equals("")) {
							total_income.setText(uIncome.getUserIncomeTotal()
									+ "块糖");
						}

					}

					// The today block stores the flip, other, share, install and umbrella values
					// on the user and shows their sum. For example "2", "", "5", "1", "0" give
					// 2+0+5+1+0 = 8, shown as "8糖块".
					JSONObject todayincome = message
							.getJSONObject("todayincome"); // 当天收入数据

					if (todayincome.equals("") || todayincome == null) {
						if (SystemSetting.loginStatus) {
							today_income.setText("0糖块");
						} else {
							today_income.setText("0");
							if (SystemSetting.CURRENT_USER.getUserName()
									.equals("")) {
								today_income.setText("0糖块");
							}

						}

					} else {
						String filpIncome_today = todayincome.getString("flip"); // 翻牌
						if (filpIncome_today.equals("")) {
							filpIncome_today = "0";
						}
						uIncome.setUserIncomeFlip(Integer
								.parseInt(filpIncome_today));

						String ohter_income_today = todayincome
								.getString("other");
						if (ohter_income_today.equals("")) {
							ohter_income_today = "0";
						}
						uIncome.setUserIncomeOther(Integer
								.parseInt(ohter_income_today));

						String share_income_today = todayincome
								.getString("share");
						if (share_income_today.equals("")) {
							share_income_today = "0";
						}
						uIncome.setUserIncomeShare(Integer
								.parseInt(share_income_today));

						String download_income_today = todayincome
								.getString("install");
						if (download_income_today.equals("")) {
							download_income_today = "0";
						}
						uIncome.setUserIncomeDownload(Integer
								.parseInt(download_income_today));

						String umbrella_income_today = todayincome
								.getString("umbrella");
						if (umbrella_income_today.equals("")) {
							umbrella_income_today = "0";
						}
						uIncome.setUserIncomeUmbrella(Integer
								.parseInt(umbrella_income_today));

						int i = (Integer.parseInt(filpIncome_today) + Integer
								.parseInt(ohter_income_today)
								+ Integer.parseInt(share_income_today) + Integer
									.parseInt(download_income_today) + Integer.parseInt(umbrella_income_today));
						if (SystemSetting.loginStatus) {
							today_income.setText(i + "糖块");
						} else {
							today_income.setText("0");
							if (SystemSetting.CURRENT_USER.getUserName()
									.equals("")) {
								today_income.setText(i + "糖块");
							}

						}
					}

					// Writes the updated CURRENT_USER through UserDAO, so the figures parsed above
					// are kept beyond this screen.
					UserDAO user = new UserDAO(mContext);
					user.saveUserIncome(SystemSetting.CURRENT_USER);

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the three income views from CURRENT_USER alone, with no request, and zeros them when
	 * logged out.
	 */
	private void getIncomClient() {

		if (SystemSetting.loginStatus) {
			UserInfo income = SystemSetting.CURRENT_USER;

			my_cancash.setText("" + income.getUserIncomeCurrent());
			today_income.setText(income.getUserIncomeShare()
					+ income.getUserIncomeFlip() + income.getUserIncomeUmbrella() + income.getUserIncomeOther()
					+ income.getUserIncomeDownload() + "块糖");
			total_income.setText(income.getUserIncomeTotal() + "块糖");
		} else {
			if (!SystemSetting.loginStatus) {

				my_cancash.setText("0");
				today_income.setText("0块糖");
				total_income.setText("0块糖");
			}
		}
	}

	/**
	 * Always starts the screen with request code 1. onActivityResult tells results apart by
	 * current_show and the ACTION extra, not by request code.
	 */
	private void StartNewActiviy(Class<?> newclass, int returntype) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(mContext, newclass));
		FragmentOwnInfo.this.startActivityForResult(intent, 1);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {

		// The name and the login icon both open the register screen in login mode (logintype 1)
		// and set current_show to 5.
		case R.id.my_username:
		case R.id.iv_login:
			current_show = 5;
			intent.setComponent(new ComponentName(mContext,
					ActivityRegister.class));
			intent.putExtra("logintype", 1);
			startActivityForResult(intent, 1);
			break;
		case R.id.proptlycash:
		case R.id.iv_next:
			// current_show becomes 6 even when logged out, but the withdrawal screen opens only
			// for a logged-in user.
			current_show = 6;
			if (SystemSetting.loginStatus) {

				StartNewActiviy(ActivityIncomeWithdrawal.class, 1);

			}

			break;
		case R.id.llt_harvest_today:
			// Today's income opens with a plain startActivity, so no result returns and nothing is
			// refreshed afterward.
			Intent intent1 = new Intent(mContext,
					ActivityTodayIncome.class);
			intent1.putExtra("data", date);
			startActivity(intent1);
			break;
		case R.id.llt_harvest_history:
			StartNewActiviy(ActivityHistoryIncome.class, 1);
			break;

		default:
			break;
		}

	}

	/**
	 * Writes the bitmap as PNG. The quality value 100 has no effect on PNG, which is lossless.
	 */
	public void saveMyBitmap(String filename, Bitmap mBitmap)
			throws IOException {
		File f = new File(filename);
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


		// A fragment that has no context yet ignores results, because every refresh below needs
		// mContext.
		if (mContext == null) {
			Log.v("PlaceholderFragment onActivityResult", "Not Attached");
			return;
		}

		// Only RESULT_OK results are handled. The ACTION extra and current_show each decide a
		// refresh on their own, so one result can call initView more than once.
		if (Activity.RESULT_OK == resultCode) {
			String action = data.getStringExtra("ACTION");
			if (action != null) {
				// After a login change, unread messages are queried again. The header background
				// is cleared when the user has a logo and reset to the default image when not, and
				// then the views are rebuilt.
				if (action.equals("LOGIN_STATUS_CHANGE")) {
					initMsgReadData();
					if (!SystemSetting.CURRENT_USER.getUserLogo().equals("")) {

						rlt_head.setBackgroundResource(0);
					} else {
						rlt_head.setBackgroundResource(R.drawable.indexbg);
					}
					initView();
				}

				if (action.equals("ACTION_ADVERT_DETAIL")
						|| "ACTION_INCOME_CHANGE".equals(action)) {
					initView();
				}

			}

			// Both branches call initView. Only the logged-out branch restores the default header
			// background afterward.
			if (current_show == 4) {
				if (SystemSetting.loginStatus == false) {
					initView();
					rlt_head.setBackgroundResource(R.drawable.indexbg);
				} else {
					initView();
				}
			}

			// Back from withdrawal: shows the cached can-cash amount at once, asks for the
			// withdrawal list again, and rebuilds the views.
			if (current_show == 6) {

				my_cancash.setText(""
						+ SystemSetting.CURRENT_USER.getUserIncomeCurrent());
				this.withDrawIncome();
				initView();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Waits for the next pre-draw so the image view holds its new bitmap at its laid-out size. The
	 * listener removes itself, so the blur runs once per call, and it returns true so the frame
	 * still draws.
	 */
	private void applyBlur() {
		image.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						image.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						image.buildDrawingCache();

						Bitmap bmp = image.getDrawingCache();
						blur(bmp, text);
						return true;
					}
				});
	}

	private void blur(Bitmap bkg, View view) {
		// With a scale factor of 1 the overlay matches the target view's size. Radius 20 is passed
		// on to FastBlur.
		float scaleFactor = 1;
		float radius = 20;

		// An unmeasured target, of width or height 0, is skipped and keeps its old background.
		if (view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {

			Bitmap overlay = Bitmap.createBitmap(
					(int) (view.getMeasuredWidth() / scaleFactor),
					(int) (view.getMeasuredHeight() / scaleFactor),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(overlay);
			// Shifting by the target's left and top puts the part of the background that lies
			// behind it at the overlay's origin. For example, a 1080x200 text view at top 300
			// copies rows 300 to 499.
			canvas.translate(-view.getLeft() / scaleFactor, -view.getTop()
					/ scaleFactor);
			canvas.scale(1 / scaleFactor, 1 / scaleFactor);
			Paint paint = new Paint();

			paint.setFlags(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(bkg, 0, 0, paint);

			overlay = FastBlur.doBlur(overlay, (int) radius, true);
			view.setBackgroundDrawable(new BitmapDrawable(getResources(),
					overlay));

		}

	}

	/**
	 * mContext must be an ActivityMainNew, because the dialog layout is inflated with that
	 * activity's inflater. The dialog is 260 by 140 dp.
	 */
	private void showAlert(String title, String msg) {

		View view = ((ActivityMainNew) mContext).getLayoutInflater().inflate(
				R.layout.custom_dialog_yes_no, null);

		TextView alert_title = (TextView) view.findViewById(R.id.quest_title);
		TextView alert_info = (TextView) view.findViewById(R.id.quest_tipInfo);

		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnNo = (Button) view.findViewById(R.id.quest_button_cancel);
		Button btnOk = (Button) view.findViewById(R.id.quest_button_ok);
		btnOk.setText("请登录");
		final ShareDialog builder = new ShareDialog(mContext,
				SystemInfo.dip2px(mContext, 260),
				SystemInfo.dip2px(mContext, 140), view, R.style.dialog);

		builder.show();
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		// The confirm button opens the register screen in login mode, marks current_show 5 and
		// closes the dialog.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				current_show = 5;
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mContext,
						ActivityRegister.class));
				intent.putExtra("logintype", 1);
				FragmentOwnInfo.this.startActivityForResult(intent, 1);
				builder.dismiss();
			}
		});

	}

	/**
	 * Sends request type 3015 for the first page (pages 0) of this user's income records, and the
	 * answer goes to showInfoWithdraw. A failure shows the same connection toast as
	 * getIncomServer.
	 */
	private void withDrawIncome() {

		String[] params = new String[2];
		params[0] = "comapi";
		params[1] = "";
		params[1] = "{'t':3015,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'pages':0}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);

		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject jsonObj = new JSONObject(content);

					showInfoWithdraw(jsonObj);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				Toast.makeText(mContext, "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Adds up the "income" of each entry whose typedesc is "pay" and whose status is "1". For
	 * example, (pay,1,30), (pay,2,50), (pay,1,20) and (other,1,10) give 50. optInt counts a
	 * missing income as 0, and the status field keeps the last entry's status.
	 */
	protected void showInfoWithdraw(JSONObject jsonObj) {
		try {
			if (jsonObj.getInt("status") == 0) {
				JSONObject message = jsonObj.getJSONObject("message");
				JSONArray array = message.getJSONArray("income_list");
				{
					int drawing = 0;

					for (int i = 0; i < array.length(); i++) {
						JSONObject income = (JSONObject) array.get(i);
						status = income.getString("status");
						int inc = income.optInt("income");
						if (income.getString("typedesc").equals("pay")) {

							if (!(status.equals("0"))) {

								if (status.equals("1")) {
									drawing += inc;

								} else if ((status.equals("2"))) {

								}
							}

						}

					}

					// Written once after the loop, so an empty income_list shows 0 and hides the
					// row.
					withdrawing_income.setText(drawing + "");

					if (drawing > 0) {
						llt_withdarw_income.setVisibility(View.VISIBLE);

					} else {
						llt_withdarw_income.setVisibility(View.GONE);
					}

				}

			} else {
				// A non-zero status shows a service-error toast and leaves the row as it was.
				Toast.makeText(mContext, "服务错误", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends request type 2010 for this user's messages with status 0. Any entries turn the unread
	 * badge and the shared flag on, and an empty list turns them off. Failures and parse errors
	 * change nothing.
	 */
	private void initMsgReadData() {
		String[] params = new String[2];
		params[0] = "comapi";
		params[1] = "";
		params[1] = "{'t':2010,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'status':0}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Throwable error) {

			}

			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					JSONObject obj = new JSONObject(content);
					if (obj.getInt("status") == 0) {
						JSONArray messagearray = obj.getJSONObject("message")
								.getJSONArray("usermessage");
						if (messagearray.length() > 0) {
							SystemSetting.hasNewMessage = true;
							tbTitle.setUnreadMsg(true);
						} else {
							SystemSetting.hasNewMessage = false;
							tbTitle.setUnreadMsg(false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Downloads the avatar at iv_url into the cache path getImage checks and returns that path, or
	 * null when the request or the copy fails. iv_url is read when the task runs, not when it is
	 * created.
	 */
	private class ImageAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String localfileName = iv_url
					.substring(iv_url.lastIndexOf("/") + 1);
			if (localfileName != null) {
				try {
					String urlPath = iv_url;
					URL url = new URL(urlPath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Only the connect step is limited, to 6000 ms. A response other than 200 is
					// thrown and then caught below, so the task returns null.
					conn.setConnectTimeout(6000);
					if (conn.getResponseCode() == 200) {
						InputStream inSream = conn.getInputStream();
						try {
							readAsFile(
									inSream,
									new File((SystemSetting.BaseLocalPath
											+ "/image/" + localfileName + ".qkt")));
						} finally {
							conn.disconnect();
						}
						return (SystemSetting.BaseLocalPath + "/image/"
								+ localfileName + ".qkt");
					}
					throw new RuntimeException("请求url失败" + url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		private void readAsFile(InputStream inSream, File file)
				throws Exception {
			// A copy that fails is deleted, so no partial file is taken for a cached image.
			try {
				FileOutputStream outStream = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[1024];
					int len = -1;
					while ((len = inSream.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
				} finally {
					outStream.close();
				}
			} catch (Exception e) {
				file.delete();
				throw e;
			} finally {
				inSream.close();
			}

		}

		/**
		 * Runs on the main thread. The file is decoded again, and the bitmap goes to both image
		 * views before the blur is applied. A file that fails to decode sets null, which clears
		 * both views.
		 */
		protected void onPostExecute(String result) {
			if (result != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(result);
				image.setImageBitmap(bitmap);
				iv_head.setImageBitmap(bitmap);
				applyBlur();
			}

		}
	}

}
