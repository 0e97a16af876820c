/*
 * Lets the signed-in user give away part of their current income balance. The screen shows the
 * balance from SystemSetting.CURRENT_USER, converts a typed whole-number amount to money at 100
 * units per 1, and submits it after a password prompt. The button handler first requires a stored
 * Alipay account. If there is none, an account dialog validates the entry, sends a type 2004
 * update over AsyncSocketClient, saves the user through UserDAO and re-runs the button handler.
 * With an account present, the amount checks lead to showpasswordDialog and then dobenefitIncome.
 * Fields such as donationSugar, alipay_name, alipay_id and current_do carry values between the
 * text watcher, the dialogs and the asynchronous response handlers.
 */
package com.dorranix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.AsyncSocketClient.HttpResponseHandler;
import com.dorranix.layout.TitleBar;
import com.dorranix.layout.TitleBar.TitleBarListener;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.ShareDialog;

import org.json.JSONObject;

/**
 * Acts as the click listener for the submit button and for the password dialog's change-password
 * link; the title bar gets its own anonymous listener in initView.
 */
public class ActivityBenefitIncome extends Activity implements
		TitleBarListener, OnClickListener {
	private Button income_benefit_income;
	TitleBar tbTitle;
	private TextView residual_sugar, donation_money;
	TextView login_change_password, tv_factorage;
	private EditText donation_sugar;
	/**
	 * donation is the last valid typed amount divided by 100, used only for the on-screen
	 * conversion; factrage is set once in initView.
	 */
	private float donation, factrage;
	public static final int MSG_WITHDRAW_INCOME = 6;
	/**
	 * Trimmed text of the amount field, refreshed on every edit; the donation success handler
	 * parses it again to lower the balance, so it reflects what the field held when the request
	 * was sent.
	 */
	private String donationSugar;
	private ShareDialog builder;
	EditText myinfo_logn_pass, alipay_nameView, alipay_idView;
	/**
	 * Password typed in the password dialog, handed to dobenefitIncome which hashes it before
	 * sending.
	 */
	private String currentPassword = "";
	private final static int DO_CHANGE_ALIPAY = 1;
	/**
	 * Selects what doChange builds and whether its success handler copies the Alipay fields; set
	 * to DO_CHANGE_ALIPAY before an account update and to MSG_WITHDRAW_INCOME after a successful
	 * donation.
	 */
	private int current_do;
	private LinearLayout llt_income;
	String alipay_name, alipay_id;
	/**
	 * Positive whole numbers without a leading zero: "25" passes, while "0", "05" and "2.5" fail.
	 */
	private String mRegex="^[1-9]\\d*$";
	/**
	 * Accepts either an email-style address with a domain ending in two or more letters, or an
	 * 11-digit number that starts with 1 followed by a digit from 3 to 8.
	 */
	String alipayAccountRegex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$|^[1][345678]\\d{9}$";
	/**
	 * One or more Latin letters or characters in the U+4E00 to U+9FA5 range; spaces and digits
	 * fail.
	 */
	String alipayNameRegex = "^[a-zA-Z\u4e00-\u9fa5]+$";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_benefit_income);
		// Must follow setContentView, since initView looks up every view in that layout.
		initView();
		initData();
	}

	private void initData() {

	}

	private void initView() {
		income_benefit_income = (Button) this
				.findViewById(R.id.income_benefit_income);
		income_benefit_income.setOnClickListener(this);
		residual_sugar = (TextView) this.findViewById(R.id.residual_sugar);
		residual_sugar.setText(SystemSetting.CURRENT_USER
				.getUserIncomeCurrent() + "");
		donation_sugar = (EditText) this.findViewById(R.id.donation_sugar);
		donation_sugar.setHint("\u6700\u591a "
				+ SystemSetting.CURRENT_USER.getUserIncomeCurrent());
		donation_money = (TextView) this.findViewById(R.id.donation_money);
		// Computed from the balance at screen creation and not read again in this class.
		factrage = SystemSetting.CURRENT_USER.getUserIncomeCurrent() / 100;

		donation_sugar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Runs after every edit, so each keystroke re-validates and redraws the converted
				// amount.
				donationSugar = donation_sugar.getText().toString().trim();
				if (donationSugar.equals("")) {
					Toast.makeText(getApplicationContext(), "输入不能为空", Toast.LENGTH_SHORT)
							.show();
					// Clearing the field resets the displayed money to zero instead of leaving the
					// previous value.
					donation_money
							.setText("= 0 " + "\u5143");
				} else if (!donationSugar.matches(mRegex)) {
					Toast.makeText(getApplicationContext(), "只能输入有效数字", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Compares against the in-memory balance; the conversion below still runs, so
					// the display updates either way.
					if (Integer.parseInt(donationSugar) > SystemSetting.CURRENT_USER
							.getUserIncomeCurrent()) {
						Toast.makeText(getApplicationContext(),
								"您输入的糖块数大于剩余糖块", Toast.LENGTH_SHORT).show();
					}
					// Example: typing "250" gives 250 / 100 = 2.5, shown as "= 2.5" followed by
					// the currency unit.
					donation = Float.parseFloat(donationSugar) / 100;
					System.out.println(donation);
					donation_money
							.setText("= " + donation+" " + "\u5143");
				}
				
			}
		});

		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "7\u5757\u7cd6\u516c\u76ca",
				0, null);
		// Sizes the left arrow button to 13 by 22 dp, converted to pixels for this device.
		tbTitle.setLeftButtonLayout(
				SystemInfo.dip2px(getApplicationContext(), 13),
				SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBarListener() {

			@Override
			public void onRightButtonClick() {

			}

			@Override
			public void onLeftButtonClick() {
				// The left arrow simply closes the screen with no result set.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.income_benefit_income:
			// Without a stored account, the account dialog opens first; after a successful save,
			// doChange calls this handler again so the amount checks run on that second pass.
			if (SystemSetting.CURRENT_USER.getUserAliPay().equals("")) {
				changedAlipay();
			} else {
				if (donation_sugar.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(),
							"请输入糖块数不能为空", Toast.LENGTH_SHORT).show();
				} else if (Integer.parseInt(donation_sugar.getText()
						.toString().trim()) < 1) {
					// Rejects amounts below 1 before asking for the password.
					Toast.makeText(getApplicationContext(), "请输入有效数字的糖块数",
							Toast.LENGTH_SHORT).show();
				} else {
					// The request itself is sent only after the user confirms in the password
					// dialog.
					showpasswordDialog();
				}
			}

			break;
		case R.id.login_change_password:
			// Reached from the change-password link inside the password dialog; passes the user's
			// phone as the "phone" extra.
			Intent intent_phone = new Intent(this, ActivityLoginPhone.class);
			intent_phone.putExtra("phone",SystemSetting.CURRENT_USER.getUserPhone());
			startActivity(intent_phone);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the same password dialog layout as showpasswordDialog, but with its income section
	 * visible, and routes a non-empty trimmed password to checkpassword.
	 */
	private void safetyCertificate() {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.custome_dialog_safety_certificate, null);
		myinfo_logn_pass = (EditText) layout
				.findViewById(R.id.myinfo_logn_pass);
		login_change_password = (TextView) layout
				.findViewById(R.id.login_change_password);
		login_change_password.setOnClickListener(this);
		final ShareDialog builder = new ShareDialog(this, 0, 0, layout,
				R.style.dialog);
		builder.show();
		layout.findViewById(R.id.dowithdrawals_button_ok).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						String pass = myinfo_logn_pass.getText().toString()
								.trim();
						if (pass.equals("")) {
							showAlert("您还没输现在的密码", "请输入密码");
						} else {
							checkpassword(pass);
						}
					}
				});
		layout.findViewById(R.id.dowithdrawals_button_cancel)
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						builder.dismiss();// 关闭弹出的窗体
					}
				});

	}

	private void checkpassword(String checkpassword) {
		// The password is MD5-hashed through Decode before being placed in the type 2007 request
		// with the phone and device id.
		String newpassword = Decode.md5(checkpassword);
		final String[] params = new String[2];
		params[0] = "comapi";
		params[1] = "{'t':2007,'c':[{'mobile':'"
				+ SystemSetting.CURRENT_USER.getUserPhone()
				+ "', 'passwd':'"
				+ newpassword
				+ "', 'devid':'" + SystemSetting.IMID + "'}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Throwable e) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					// Status 0 opens the success screen; 2002 shows a wrong-password alert; other
					// statuses produce no feedback.
					if (jsonObj.getInt("status") == 0) {
						Intent intent = new Intent(
								ActivityBenefitIncome.this,
								ActivityBenefitSuccess.class);
						intent.putExtra("url1", "http://www.candyshare.example/ios_question.html");
						startActivity(intent);
						builder.dismiss();
					} else if (jsonObj.getInt("status") == 2002) {
						showAlert("密码错误", "请重新输入密码");
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	/**
	 * Starts the given activity for a result using returntype as the request code;
	 * onActivityResult then finishes this screen on RESULT_OK.
	 */
	private void StartNewActiviy(Class<?> newclass, int returntype) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(this, newclass));
		startActivityForResult(intent, returntype);
	}

	/**
	 * Shows a one-button dialog with the given title and message; OK only dismisses it.
	 */
	private void showAlert(String title, String msg) {
		View view = getLayoutInflater().inflate(R.layout.custom_regiter_alert,
				null);
		TextView alert_title = (TextView) view.findViewById(R.id.alert_title);
		TextView alert_info = (TextView) view.findViewById(R.id.alert_info);
		alert_title.setText(title);
		alert_info.setText(msg);
		Button btnOk = (Button) view.findViewById(R.id.button_ok);
		final ShareDialog builder = new ShareDialog(this, 0, 0, view,
				R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				builder.dismiss();
			}
		});
	}

	/**
	 * 
	 * @param AliLeyacount
	 *            支付宝帐号
	 * @param password
	 *            密码
	 */
	private void dobenefitIncome(String AliLeyacount, String password) {
		String md5pass = Decode.md5(password);
		// The current time in milliseconds serves as the request token and is also kept in
		// SystemSetting.withDrawToken until a success clears it.
		String token = System.currentTimeMillis() + "";

		Log.v("token---时间", "" + token + "");
		SystemSetting.withDrawToken = token;
		final String[] params = new String[2];
		params[0] = "comapi";
		// money is inserted unquoted as the trimmed field text, so it arrives as a JSON number;
		// 'donate' is fixed at 1.
		params[1] = "{'t':3012,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'passwd':'" + md5pass + "', 'money':"
				+ donation_sugar.getText().toString().trim() + ", 'token':'"
				+ token + "', 'donate':1, 'username':'"
				+ SystemSetting.CURRENT_USER.getUserName() + "', 'userphone':'"
				+ SystemSetting.CURRENT_USER.getUserPhone() + "'}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Throwable e) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					Log.v("result", response);
					JSONObject obj = new JSONObject(response);
					System.out.println("status:" + obj.getInt("status"));
					if (obj.getInt("status") == 0) {
						// The shared token is cleared only on status 0; failures and exceptions
						// leave it set.
						SystemSetting.withDrawToken = "";
						// Resets the persisted "user_income" value in the "qiketangconfig"
						// preferences to 0 and commits it synchronously.
						getApplicationContext()
								.getSharedPreferences("qiketangconfig", MODE_PRIVATE)
								.edit().putInt("user_income", 0).commit();
						Intent acintent = new Intent();
						acintent.putExtra("ACTION", "LOGIN_STATUS_CHANGE");
						// Tells the calling activity, through an "ACTION" extra, that the login
						// status changed.
						setResult(RESULT_OK, acintent);
						finish();
						current_do = MSG_WITHDRAW_INCOME;
						Intent intent1 = new Intent(
								ActivityBenefitIncome.this,
								ActivityBenefitSuccess.class);
						intent1.putExtra("url", "http://www.candyshare.example/ios_question.html");
						startActivity(intent1);
						// The in-memory balance drops by the amount the user typed, while the
						// persisted preference was set to 0 above.
						SystemSetting.CURRENT_USER
								.setUserIncomeCurrent(SystemSetting.CURRENT_USER
										.getUserIncomeCurrent()
										- Integer
												.parseInt(donationSugar));
					} else {
						// Shows the server's "message" text as the failure reason.
						String error = obj.getString("message");
						showAlert("捐献失败", error);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "捐献失败", Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	private void showpasswordDialog() {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.custome_dialog_safety_certificate, null);
		final EditText passwordText = (EditText) layout
				.findViewById(R.id.myinfo_logn_pass);
		tv_factorage = (TextView) layout.findViewById(R.id.tv_factorage);
		login_change_password = (TextView) layout
				.findViewById(R.id.login_change_password);
		login_change_password.setOnClickListener(this);
		((LinearLayout) layout.findViewById(R.id.llt_income)).setVisibility(View.GONE);
		// A local dialog, so only this instance's handlers can dismiss it.
		final ShareDialog builder = new ShareDialog(this, 0, 0, layout,
				R.style.dialog);
		builder.show();
		layout.findViewById(R.id.dowithdrawals_button_ok).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						String password = passwordText.getText().toString();
						if (password.equals("")) {
							Toast.makeText(ActivityBenefitIncome.this, "请输入密码", Toast.LENGTH_SHORT)
									.show();
						} else {
							// The dialog closes before the request is sent, so a failure is
							// reported through a toast or alert rather than in the dialog.
							builder.dismiss();
							currentPassword = password;
							dobenefitIncome(
									SystemSetting.CURRENT_USER.getUserAliPay(),
									currentPassword);
						}
					}
				});
		layout.findViewById(R.id.dowithdrawals_button_cancel)
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						builder.dismiss();// 关闭弹出的窗体
					}
				});

	}

	private void changedAlipay() {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.custome_dialog_alipay_income, null);
		alipay_nameView = (EditText) layout.findViewById(R.id.myinfo_alipay_name);
		alipay_idView = (EditText) layout.findViewById(R.id.myinfo_alipay_id);
		alipay_nameView.setText(SystemSetting.CURRENT_USER.getUserAlias());
		alipay_idView.setText(SystemSetting.CURRENT_USER.getUserAliPay());
		// Stored in the field as well as used here; the OK handler dismisses this instance after a
		// valid save request.
		builder = new ShareDialog(this, 0, 0, layout, R.style.dialog);
		builder.show();
		layout.findViewById(R.id.dowithdrawals_button_ok).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						alipay_name = alipay_nameView.getText().toString();
						alipay_id = alipay_idView.getText().toString();
						// If either field is empty, the click does nothing and the dialog stays
						// open.
						if ((!alipay_name.equals(""))
								&& (!alipay_id.equals(""))) {
							boolean aliStatus = doCheckAlipayValue();
							if (aliStatus) {
								current_do = DO_CHANGE_ALIPAY;
								// The account is sent as id followed by the name in parentheses,
								// while the success handler stores the id and name separately.
								doChange(alipay_id + "(" + alipay_name + ")");
								builder.dismiss();
							}
						}
					}
				});
		layout.findViewById(R.id.dowithdrawals_button_cancel)
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						builder.dismiss();// 关闭弹出的窗体
					}
				});
	}

	private void doChange(String info) {
		String[] params = { "comapi", "" };
		// 更新支付宝帐号
		if (current_do == DO_CHANGE_ALIPAY) {
			// Every profile field except userid and accountid is sent as an empty string.
			params[1] = "{'t':2004,'c':[{'userid':'"
					+ SystemSetting.USERID
					+ "', 'mobile':'', 'username':'', 'avatar':'',"
					+ "'passwd':'', 'imei':'', 'accountid':'"
					+ info
					+ "', 'ummobile':'', 'thirdkey':'', 'sex':'', 'interest':'', 'occupation':'', 'birthday':''}]}";
		}
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Throwable e) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONObject obj = new JSONObject(response);
					if (obj.getInt("status") == 0) {
						if (current_do == DO_CHANGE_ALIPAY) {
							SystemSetting.CURRENT_USER
									.setUserAliPay(alipay_id);
							SystemSetting.CURRENT_USER
									.setUserAlias(alipay_name);
						}
						UserDAO userDao = new UserDAO(ActivityBenefitIncome.this);
						userDao.saveUser(SystemSetting.CURRENT_USER);
						// Re-enters the button handler; with the account now stored, it proceeds
						// to the amount checks and the password dialog.
						onClick(income_benefit_income);
					} else {
						Toast.makeText(getApplicationContext(), "支付宝账号保存失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(getApplicationContext(), "支付宝账号保存失败", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Checks run in order and stop at the first failure, which shows an alert: account format,
	 * then name length from 4 to 30 as counted by getLength, then the character set.
	 */
	private boolean doCheckAlipayValue() {
		boolean status = false;
		alipay_name = alipay_nameView.getText().toString();
		alipay_id = alipay_idView.getText().toString();
		if (!alipay_id.matches(alipayAccountRegex)) {
			showAlert("账号错误", "支付宝账号不合法");
		} else if (getLength(alipay_name) < 4) {
			showAlert("姓名错误", "昵称不能少于2个汉字或者4个字母");
		} else if (getLength(alipay_name) > 30) {
			showAlert("姓名错误", "昵称不能大于15个汉字或者30个字母");
		} else if (!alipay_name.matches(alipayNameRegex)) {
			showAlert("姓名错误", "姓名只能是中文或英文");
		} else {
			status = true;
		}
		return status;
	}

	/**
	 * 获取字节长度
	 * 
	 * @param s
	 */
	private int getLength(String s) {
		// Counts each character in the U+4E00 to U+9FA5 range as 2 and any other character as 1;
		// for example, two such characters plus "ab" gives 2 + 2 + 1 + 1 = 6.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK from a child activity closes this screen; the current_do branch does
		// nothing.
		if (Activity.RESULT_OK == resultCode) {
			System.out.println("55555555555");
			if (current_do == MSG_WITHDRAW_INCOME) {
			}
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
