/*
 * Shows the user's current income, the withdrawal fee and the bound payment account, and lets the
 * user edit that account and withdraw the whole balance. State lives in the shared
 * SystemSetting.CURRENT_USER object and in current_do, which decides what the main income_alipay
 * button does. initView fills the labels and calls returnWithdraw, which sets current_do directly
 * or through an async history query handled by showInfo. A withdrawal goes through
 * showpasswordDialog, checkpassword and then doWithdrawalsAlipay. Binding an account goes through
 * changedAlipay or changedAlipay_x and then doChange, which calls returnWithdraw again on success.
 */
package com.dorranix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.ShareDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityIncomeWithdrawal extends Activity implements
		OnClickListener {
	TextView userAliPay;
	TextView userAlias;
	private Button income_alipay; // 收益提现
	private ImageView iv_withdraw;
	TextView tv_historyWithdrawal;
	private ImageView iv_withdrawalNext;
	private RelativeLayout rlt_withdrawalNext;
	String alipay_name;
	String alipay_id;
	TextView currentView;
	TextView login_change_password;
	TextView myinfo_logn_pass;
	/**
	 * Accepts either an email-like address or an 11-digit number starting with 1 followed by a
	 * digit from 3 to 8; the two forms are joined by the top-level "|".
	 */
	String alipayAccountRegex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$|^[1][345678]\\d{9}$"; // 支付宝账号验证
	String alipayNameRegex = "^([a-zA-Z ]+|[\u4e00-\u9fa5]+)$"; // 支付宝名字校验
	private EditText alipay_idView;
	private EditText alipay_nameView;
	private ShareDialog builder;
	/**
	 * Drives the income_alipay button in onClick and the branch taken in onActivityResult. It
	 * starts at 0, which matches no constant, so that button does nothing until returnWithdraw or
	 * showInfo assigns a state.
	 */
	private int current_do;
	/**
	 * These constants are all values of current_do. MSG_WITHDRAW_INCOME and MSG_BENEFIT are also
	 * what onActivityResult tests after a child screen returns.
	 */
	private static final int DO_CHANGE_ALIPAY = 1;// 编辑支付宝
	private static final int INSUFFICIENT_FUNDS = 2;// 余额不足
	private static final int BOUND_TO_AY = 3;// 已绑定添加
	private static final int NO_BOUND_TO_AY = 4;// 未绑定添加
	private static final int WITHDRAWING = 5;// 正在提现
	public static final int MSG_WITHDRAW_INCOME = 6;// 提现
	public static final int MSG_BENEFIT = 7;// 公益
	private LinearLayout llt_income;
	TextView tv_factorage;
	String status;
	/**
	 * Current income divided by 100, so a stored 50000 shows as 500.0; used for the displayed
	 * balance and the fee.
	 */
	private float factrage;
	View rl_success;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_income_withdraw);
		initView();
	}

	TitleBar tbTitle;

	private void initView() {
		currentView = (TextView) findViewById(R.id.currentIncome);
		userAliPay = (TextView) findViewById(R.id.userAliPay);
		userAlias = (TextView) findViewById(R.id.userAlias);
		tv_historyWithdrawal = (TextView) findViewById(R.id.tv_historyWithdrawal);
		tv_historyWithdrawal.setOnClickListener(this);
		tv_factorage = (TextView) findViewById(R.id.tv_factorage);
		iv_withdrawalNext = (ImageView) findViewById(R.id.iv_withdrawalNext);
		iv_withdrawalNext.setOnClickListener(this);
		rlt_withdrawalNext = (RelativeLayout) findViewById(R.id.rlt_withdrawalNext);
		rlt_withdrawalNext.setOnClickListener(this);
		iv_withdraw = (ImageView) findViewById(R.id.iv_withdraw);
		iv_withdraw.setOnClickListener(this);
		income_alipay = (Button) findViewById(R.id.income_alipay);
		income_alipay.setOnClickListener(this);
		// getUserIncomeCurrent is in hundredths; returnWithdraw applies its 1-unit minimum to the
		// raw value (< 100), not to this quotient.
		factrage = SystemSetting.CURRENT_USER.getUserIncomeCurrent() / 100F;
		rl_success = findViewById(R.id.rl_success);
		// Flat fee of 1 below 200, otherwise 0.5% of the balance; for example 500.0 gives 500.0 *
		// 0.005 = 2.5, printed through string concatenation of the double.
		if (factrage < 200) {
			tv_factorage.setText("1");
		} else {
			tv_factorage.setText(factrage * 0.005 + "");
		}
		currentView.setText(factrage + "元 ");
		// An empty stored value is shown as the "not bound" label instead of a blank.
		if (SystemSetting.CURRENT_USER.getUserAliPay().equals(""))
			userAliPay.setText("未绑定");
		else
			userAliPay.setText(SystemSetting.CURRENT_USER.getUserAliPay());
		if (SystemSetting.CURRENT_USER.getUserAlias().equals(""))
			userAlias.setText("未绑定");
		else
			userAlias.setText(SystemSetting.CURRENT_USER.getUserAlias());

		// -- 初始化按钮布局 --
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "提现", 0,
				null);
		tbTitle.setLeftButtonLayout(
				SystemInfo.dip2px(getApplicationContext(), (float) 13),
				SystemInfo.dip2px(getApplicationContext(), (float) 22));
		// Going back only reports ACTION_INCOME_CHANGE to the caller when doWithdrawalsAlipay
		// succeeded earlier; otherwise the activity finishes without setting a result.
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			public void onLeftButtonClick() {
				// --已经改变了收益
				if (income_changed) {
					Intent intent = new Intent();
					intent.putExtra("ACTION", "ACTION_INCOME_CHANGE");
					setResult(RESULT_OK, intent);
				}
				ActivityIncomeWithdrawal.this.finish();
			}

			public void onRightButtonClick() {

			}

		});
		findViewById(R.id.notarize).setOnClickListener(this);
		// Must run after income_alipay is found, because returnWithdraw may set that button's
		// text.
		returnWithdraw();
	}

	
	@Override
	public void onClick(View v) {
		// Shared by the iv_withdraw and income_alipay branches; the other branches build their own
		// intents.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tv_historyWithdrawal:
			// DO_CHANGE_ALIPAY here only tells StartNewActiviy to use a plain startActivity;
			// current_do is not changed.
			StartNewActiviy(ActivityIncomeHistoryWithdrawal.class,
					DO_CHANGE_ALIPAY);
			break;
		case R.id.rlt_withdrawalNext:
		case R.id.iv_withdrawalNext:
			current_do = DO_CHANGE_ALIPAY;
			changedAlipay_x();
			break;
		case R.id.iv_withdraw:
			// Set before starting the child screen so onActivityResult knows to close this screen
			// on RESULT_OK, or to recheck the withdrawal state on any other result.
			current_do = MSG_WITHDRAW_INCOME;
			intent.setComponent(new ComponentName(ActivityIncomeWithdrawal.this,
					ActivityPublicBenefit.class));
			intent.putExtra("url", "http://www.sample-app.example/ios_question.html");
			startActivityForResult(intent, 10);
			break;
		case R.id.income_alipay:
			// Ignores presses while the last withdrawal is still pending, as flagged by showInfo.
			// The DO_CHANGE_ALIPAY and MSG_WITHDRAW_INCOME states also fall through the checks
			// below and do nothing.
			if (current_do == WITHDRAWING) {
				return;
			}
			if (current_do == INSUFFICIENT_FUNDS) { // 余额不足点赚钱
				intent.putExtra("ACTION", "ACTION_GOME_HOME");
				setResult(RESULT_OK, intent);
				finish();
			} else if (current_do == BOUND_TO_AY) { // 已经绑定支付宝走发送提现
				showpasswordDialog();
			} else if (current_do == NO_BOUND_TO_AY) { // 未绑定支付宝走绑定支付宝
				// Binding first leads on to the password dialog, because changedAlipay opens
				// showpasswordDialog after a valid save.
				current_do = DO_CHANGE_ALIPAY;
				changedAlipay();
			}
			break;
		case R.id.notarize:
			// Always reports an income change, whether or not a withdrawal actually happened.
			Intent resurnint=new Intent();
			resurnint.putExtra("ACTION", "ACTION_INCOME_CHANGE");
			setResult(RESULT_OK, resurnint);
			finish();
			break;
		// This view is inside the password dialog; showpasswordDialog registers this activity as
		// its listener, so the click arrives here.
		case R.id.login_change_password:
			Intent intent_phone = new Intent(this,ActivityLoginPhone.class);
			intent_phone.putExtra("phone", SystemSetting.CURRENT_USER.getUserPhone());
			startActivity(intent_phone);
			break;
		default:
			break;
		}
	}

	/**
	 * returntype doubles as the request code; DO_CHANGE_ALIPAY starts the activity without
	 * expecting a result.
	 */
	private void StartNewActiviy(Class<?> newclass, int returntype) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(ActivityIncomeWithdrawal.this,
				newclass));
		if (returntype == DO_CHANGE_ALIPAY) {
			startActivity(intent);
		} else {
			startActivityForResult(intent, returntype);
		}
	}

	private String currentPassword="";
	/**
	 * Builds a fresh dialog on each call, so several can be open at once if it is reached twice.
	 */
	private void showpasswordDialog() {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.custome_dialog_safety_certificate, null);
		EditText passwordText = (EditText) layout
				.findViewById(R.id.myinfo_logn_pass);
		llt_income = (LinearLayout) layout.findViewById(R.id.llt_income);
		// Reassigns the field to the dialog's own fee view, so later writes to tv_factorage go to
		// the dialog and no longer to the screen.
		tv_factorage = (TextView) layout.findViewById(R.id.tv_factorage);
		login_change_password = (TextView) layout
				.findViewById(R.id.login_change_password);
		login_change_password.setOnClickListener(this);
		if (factrage < 200) {
			tv_factorage.setText("1");
		} else {
			tv_factorage.setText(factrage * 0.005 + "");
		}
		final ShareDialog builder = new ShareDialog(
				ActivityIncomeWithdrawal.this, 0, 0, layout, R.style.dialog);
		builder.show();
		layout.findViewById(R.id.dowithdrawals_button_ok).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String password = passwordText.getText().toString();
						// Empty input stops here and leaves the dialog open; any other text is
						// verified by the server in checkpassword, which dismisses the dialog only
						// on success.
						if (password.equals("")) {
							Toast.makeText(getApplicationContext(),
									"不能输入为空", Toast.LENGTH_SHORT).show();
						} else {
							checkpassword(password, builder);
						}
					}
				});
		layout.findViewById(R.id.dowithdrawals_button_cancel)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});
	}

	/**
	 * Bind-then-withdraw path used from NO_BOUND_TO_AY: a valid save closes this dialog and opens
	 * the password dialog straight away.
	 */
	private void changedAlipay() {

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.custome_dialog_alipay_income, null);
		alipay_nameView = (EditText) layout
				.findViewById(R.id.myinfo_alipay_name);
		alipay_idView = (EditText) layout.findViewById(R.id.myinfo_alipay_id);
		alipay_nameView.setText(SystemSetting.CURRENT_USER.getUserAlias());
		alipay_idView.setText(SystemSetting.CURRENT_USER.getUserAliPay());
		// Stored in the field, unlike the local dialogs in showpasswordDialog and showAlert.
		builder = new ShareDialog(ActivityIncomeWithdrawal.this, 0, 0, layout,
				R.style.dialog);
		builder.show();
		// The counter counts touch events, not taps. A tap sends at least a down and an up event,
		// so the prefilled text is cleared as the first tap ends, and only once, since the counter
		// keeps rising.
		alipay_nameView.setOnTouchListener(new OnTouchListener() {
			int touch_flag = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touch_flag++;
				if (touch_flag == 2) {
					alipay_nameView.setText("");
				}
				// Returning false lets the EditText still handle the event, so focus and the
				// cursor work as usual.
				return false;
			}
		});
		alipay_idView.setOnTouchListener(new OnTouchListener() {
			int touch_flag = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touch_flag++;
				if (touch_flag == 2) {
					alipay_idView.setText("");
				}
				return false;
			}
		});
		layout.findViewById(R.id.dowithdrawals_button_ok).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						alipay_name = alipay_nameView.getText().toString();
						alipay_id = alipay_idView.getText().toString();
						// If either field is empty, nothing happens and the dialog stays open with
						// no message.
						if ((!alipay_name.equals(""))
								&& (!alipay_id.equals(""))) {

							if (doCheckAlipayValue()) {
								// The account is sent as "id(name)", for example
								// "13800000000(Li)". The local user and labels are only updated
								// later, in doChange's success callback.
								doChange(alipay_id + "(" + alipay_name + ")");
								builder.dismiss();
								// Opens before doChange's reply arrives, so the password step may
								// start while the save is still in flight.
								showpasswordDialog();
							} else {
								builder.dismiss();
								returnWithdraw();
							}
						}
					}
				});
		layout.findViewById(R.id.dowithdrawals_button_cancel)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
						returnWithdraw();
					}
				});
	}

	/**
	 * Edit-only path used from the arrow controls: the same dialog as changedAlipay, but a valid
	 * save just closes it without going on to withdrawal.
	 */
	private void changedAlipay_x() {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.custome_dialog_alipay_income, null);
		alipay_nameView = (EditText) layout
				.findViewById(R.id.myinfo_alipay_name);
		alipay_idView = (EditText) layout.findViewById(R.id.myinfo_alipay_id);
		alipay_nameView.setText(SystemSetting.CURRENT_USER.getUserAlias());
		alipay_idView.setText(SystemSetting.CURRENT_USER.getUserAliPay());
		builder = new ShareDialog(ActivityIncomeWithdrawal.this, 0, 0, layout,
				R.style.dialog);
		builder.show();
		alipay_nameView.setOnTouchListener(new OnTouchListener() {
			int touch_flag = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touch_flag++;
				if (touch_flag == 2) {
					alipay_nameView.setText("");
				}
				return false;
			}
		});
		alipay_idView.setOnTouchListener(new OnTouchListener() {
			int touch_flag = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touch_flag++;
				if (touch_flag == 2) {
					alipay_idView.setText("");
				}
				return false;
			}
		});
		layout.findViewById(R.id.dowithdrawals_button_ok).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						alipay_name = alipay_nameView.getText().toString();
						alipay_id = alipay_idView.getText().toString();
						if ((!alipay_name.equals(""))
								&& (!alipay_id.equals(""))) {
							if (doCheckAlipayValue()) {
								doChange(alipay_id + "(" + alipay_name + ")");
							} else {
								returnWithdraw();
							}
							// Shared by both outcomes; invalid input also closes the dialog after
							// doCheckAlipayValue has shown its alert.
							builder.dismiss();
						}
					}
				});
		layout.findViewById(R.id.dowithdrawals_button_cancel)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
						returnWithdraw();
					}
				});
	}

	private void doChange(String info) {
		// The first element names the endpoint and the second carries the request body; every
		// profile field except userid and accountid is sent empty.
		String[] params = { "comapi", "" };
		params[1] = "{'t':2004,'c':[{'userid':'"
					+ SystemSetting.USERID
					+ "', 'mobile':'', 'username':'"
					+ "', 'avatar':'"
					+ "','passwd':'" + "', 'imei':'" + "', 'accountid':'"
					+ info + "', 'ummobile':'" + "', 'thirdkey':'"
					+ "', 'sex':'" + "', 'interest':'" + "', 'occupation':'"
					+ "', 'birthday':'" + "'}]}";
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
					JSONObject jsonObj = new JSONObject(result);
					int status = jsonObj.getInt("status");
					// Only status 0 commits the new alipay_id and alipay_name to CURRENT_USER, the
					// labels and local storage. They are the field values read at OK time, so a
					// later dialog could change them before this reply arrives.
					if (status == 0) {
						SystemSetting.CURRENT_USER
								.setUserAliPay(alipay_id);
						SystemSetting.CURRENT_USER.setUserAlias(alipay_name);
						userAliPay.setText(SystemSetting.CURRENT_USER
								.getUserAliPay());
						userAlias.setText(SystemSetting.CURRENT_USER
								.getUserAlias());
						UserDAO userDao = new UserDAO(
								ActivityIncomeWithdrawal.this);
						userDao.saveUser(SystemSetting.CURRENT_USER);
						// Rechecked because the account is now bound, which can move current_do
						// from NO_BOUND_TO_AY to a state read from the server.
						returnWithdraw();
					} else {
						Toast.makeText(getApplicationContext(), "支付宝账号保存失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "支付宝账号保存失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The password is verified on its own before the withdrawal request is sent, and the dialog is
	 * closed only when that check succeeds.
	 */
	private void checkpassword(final String checkpassword,
			final ShareDialog showbuilder) {
		// The server compares an MD5 digest of the password, not the plain text.
		String newpassword = Decode.md5(checkpassword);
		String[] params = { "comapi", "" };
		params[1] = "{'t':2007,'c':[{'mobile':'"
				+ SystemSetting.CURRENT_USER.getUserPhone() + "', 'passwd':'"
				+ newpassword + "', 'devid':'" + SystemSetting.IMID
				+ "'}]}";
		final ShareDialog sbuilder = showbuilder;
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
					System.out.println(result);
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.getInt("status") == 0) {
						// Passes the raw password, since doWithdrawalsAlipay hashes it again
						// itself. The account is taken from the on-screen label, not from
						// CURRENT_USER.
						doWithdrawalsAlipay(
								userAliPay.getText().toString().trim(),
								checkpassword);
						sbuilder.dismiss();
					} else if (jsonObj.getInt("status") == 2002) {
						showAlert("密码错误", "请重新输入密码");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Also copies both fields into alipay_name and alipay_id. Only the first failed rule gets an
	 * alert, and the result is true only when every check passes.
	 */
	private boolean doCheckAlipayValue() {
		boolean mark = false;
		this.alipay_name = alipay_nameView.getText().toString();
		this.alipay_id = alipay_idView.getText().toString();
		if (!alipay_id.matches(alipayAccountRegex)
				&& !alipay_name.matches(alipayNameRegex)) {
			showAlert("输入错误", "支付宝账号和用户名不合法");
		} else if (!alipay_id.matches(alipayAccountRegex)) {
			showAlert("账户错误", "支付宝账号只能是手机号或邮箱");
		} else if (!alipay_name.matches(alipayNameRegex)) {
			showAlert("姓名错误", "用户名只能是中文或英文");
		} else if (getLength(alipay_name) < 4) {
			showAlert("姓名错误", "昵称不能少于2个汉字或者4个字母");
		} else if (getLength(alipay_name) > 30) {
			showAlert("姓名错误", "昵称不能大于15个汉字或者30个字母");
		} else {
			mark = true;
		}
		return mark;
	}

	private int getLength(String s) {
		int valueLength = 0;
		String chinese = "[\u4e00-\u9fa5]";
		for (int i = 0; i < s.length(); i++) {
			String temp = s.substring(i, i + 1);
			if (temp.matches(chinese)) {
				valueLength += 2;
			} else {
				valueLength += 1;
			}
		}
		return valueLength;
	}

	/**
	 * Each call inflates a new layout and opens a new dialog that only closes itself; it does not
	 * change current_do.
	 */
	private void showAlert(String title, String msg) {
		View view = getLayoutInflater().inflate(R.layout.custom_regiter_alert,
				null);
		TextView alert_title = (TextView) view.findViewById(R.id.alert_title);
		TextView alert_info = (TextView) view.findViewById(R.id.alert_info);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnOk = (Button) view.findViewById(R.id.button_ok);
		final ShareDialog builder = new ShareDialog(
				ActivityIncomeWithdrawal.this, 0, 0, view, R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
			}
		});
	}

	// 是否已经提现/是否可以提现
	private void returnWithdraw() {
		// Below 100 in stored units (under 1 in displayed units), the button switches to its
		// earn-money role, and onClick then returns ACTION_GOME_HOME.
		if (SystemSetting.CURRENT_USER.getUserIncomeCurrent() < 100) {// 钱不到1元
			income_alipay.setText("余额不足,点击赚钱");
			current_do = INSUFFICIENT_FUNDS;
		} else if (SystemSetting.CURRENT_USER.getUserAlias().equals("")) {
			current_do = NO_BOUND_TO_AY;
		} else {
			String[] params = { "comapi", "" };
			// Asks for page 0 of the user's withdrawal history; showInfo decides from it whether a
			// withdrawal is still pending.
			params[1] = "{'t':3015,'c':[{'userid':'" + SystemSetting.USERID
					+ "', 'pages':0}]}";
			AsyncSocketClient client = new AsyncSocketClient();
			client.execute(params);
			client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
						@Override
						public void onFailure(int code, Throwable arg0) {
							Toast.makeText(ActivityIncomeWithdrawal.this,
									"连接服务器错误", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(int code, String result) {
							try {
								// A reply that does not parse as JSON is only logged, so
								// current_do keeps its previous value.
								showInfo(new JSONObject(result));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * Only the first history entry is examined, because the loop stops at i < 1.
	 */
	protected void showInfo(JSONObject jsonObj) {
		try {
			if (jsonObj.getInt("status") == 0) {
				JSONObject jsonObject = jsonObj.getJSONObject("message");
				JSONArray array = jsonObject.getJSONArray("income_list");
				if (array.length() == 0) {// 还没有提现
					current_do = BOUND_TO_AY;
				} else {
					// Assumes the user may withdraw unless the first entry is a pending payout.
					// For example, typedesc "pay" with status "1" gives WITHDRAWING, and any other
					// pair stays BOUND_TO_AY.
					current_do = BOUND_TO_AY;
					for (int i = 0; i < 1; i++) {
						JSONObject income = (JSONObject) array.get(i);
						// Kept in the status field, not a local.
						status = income.getString("status");
						if (income.getString("typedesc").equals("pay")
								&& status.equals("1")) {// 上一次提现还是处于未提现成功
							current_do = WITHDRAWING;
							income_alipay.setText("上笔提现未完成前无法提现");
							income_alipay
									.setBackgroundResource(R.drawable.cancel_button);
							break;
						}
					}
				}
			} else {
				Toast.makeText(this, "服务错误", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private void doWithdrawalsAlipay(String alipay, String password) {
		String md5pass = Decode.md5(password);
		// A token left over from a withdrawal that did not succeed is sent again; a new time-based
		// token is made only when none is stored.
		String token = System.currentTimeMillis() + "";
		if (!SystemSetting.withDrawToken.equals(""))
			token = SystemSetting.withDrawToken;
		SystemSetting.withDrawToken = token;
		String[] params = { "comapi", "" };
		// Always requests the full current balance, in the stored hundredths, not the displayed
		// value.
		params[1] = "{'t':3012,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'passwd':'" + md5pass + "', 'money':"
				+ SystemSetting.CURRENT_USER.getUserIncomeCurrent()
				+ ", 'accountid':'" + alipay
				+ "','acctype':0,'token':'" + token + "'}]}";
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
					Log.v("result", result);
					JSONObject obj = new JSONObject(result);
					int status = obj.getInt("status");
					if (status == 0) {// 提现成功
						// Cleared only on success, so the next withdrawal gets a new token.
						SystemSetting.withDrawToken = "";
						// Moves the whole balance into the withdrawn total and zeroes it, both in
						// memory and in the preferences file, so the caller sees the change
						// through income_changed.
						SystemSetting.CURRENT_USER
								.setUserIncomeGet(SystemSetting.CURRENT_USER
										.getUserIncomeGet()
										+ SystemSetting.CURRENT_USER
												.getUserIncomeCurrent());
						SystemSetting.CURRENT_USER.setUserIncomeCurrent(0);
						getApplicationContext()
								.getSharedPreferences("qiketangconfig",
										Context.MODE_PRIVATE).edit()
								.putInt("user_income", 0).commit();// 保存目前收益
						income_changed = true;
						rl_success.setVisibility(View.VISIBLE);
					}else{
						// A failed withdrawal shows the server's message text, and the token stays
						// in place for a retry.
						String error=obj.getString("message");
						showAlert("提现失败", error);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "提现失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Set only by a successful withdrawal and read by the title bar's back button.
	 */
	private boolean income_changed = false;// 收益是否改变

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The branch follows current_do, not requestCode, so the reason is whatever state was
		// stored when the child screen was started.
		if (RESULT_OK == resultCode) {
			if (current_do == MSG_WITHDRAW_INCOME) {// 提现流程的弹窗界面，需要关闭
				finish();
			}
			if (current_do == MSG_BENEFIT) { // 从公益回来
				Intent intent = new Intent();
				intent.putExtra("ACTION", "ACTION_INCOME_CHANGE");
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (current_do == MSG_WITHDRAW_INCOME) {
			returnWithdraw();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
