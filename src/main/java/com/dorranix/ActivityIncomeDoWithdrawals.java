/*
 * Lets the signed-in user bind an Alipay account and then withdraw their whole current income
 * balance. Income is kept in hundredths of a yuan on SystemSetting.CURRENT_USER. Withdrawal is
 * gated in steps: onClick → balance check → showpasswordDialog → confirmation dialog() →
 * doWithdrawalsAlipay. Each step passes data on through fields (currentPassword, the alipayView
 * text) rather than parameters. Both network calls send a JSON-like string through
 * AsyncSocketClient. On a success status they update CURRENT_USER and persist it with UserDAO.
 * SystemSetting.withDrawToken is shared state that outlives this screen.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.ShareDialog;

import org.json.JSONObject;

public class ActivityIncomeDoWithdrawals extends Activity implements
		TitleBar.TitleBarListener, View.OnClickListener {

	TitleBar tbTitle;
	private TextView alipayView;
	private TextView userincomeView;

	private int changetype = 0;

	private int withdrawals_value;
	/**
	 * alipay_name and alipay_id are filled from the bind dialog just before doCheckAlipayValue
	 * reads them; alipay is the combined "id(name)" text shown once the change succeeds.
	 */
	String alipay = "", alipay_name, alipay_id;

	String alipayAccountRegex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$|^[1][345678]\\d{9}+$";
	/**
	 * Allows only Latin letters and CJK ideographs, so digits, spaces and punctuation all fail.
	 */
	String alipayNameRegex = "^[a-zA-Z\u4e00-\u9fa5]+$";

	/**
	 * Carries the typed password from the password dialog into the confirmation dialog's callback.
	 */
	private String currentPassword = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_income_dowithdrawals);
		initView();
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "支付宝提现",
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

	private void initView() {
		alipayView = (TextView) findViewById(R.id.withdrawals_alipay);
		userincomeView = (TextView) findViewById(R.id.withdrawals_userincome);

		// The non-empty form "account(alias)" is the exact text that dialog() later sends as the
		// account id.
		if (SystemSetting.CURRENT_USER.getUserAliPay().equals(""))
			alipayView.setText("请输入支付宝账号");
		else
			alipayView.setText(SystemSetting.CURRENT_USER.getUserAliPay() + "("
					+ SystemSetting.CURRENT_USER.getUserAlias() + ")");

		alipayView.setOnClickListener(this);

		// The balance is stored in hundredths, so a stored 1250 is shown as 12.5元.
		userincomeView.setText(SystemSetting.CURRENT_USER
				.getUserIncomeCurrent() / 100f + "元");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.withdrawals_alipay:
			changeAlipay();
			break;
		case R.id.withdrawals_button_ok:

			// 100 hundredths is 1元: a balance of 100 gets the alert, while 101 goes on to the
			// password step.
			if (SystemSetting.CURRENT_USER.getUserIncomeCurrent() <= 100) {
				showNoTaskDialog();
			} else {
				showpasswordDialog();
			}
			break;
		default:
			break;
		}
	}

	private void showNoTaskDialog() {
		View view = getLayoutInflater().inflate(
				R.layout.custom_widhdraw_alert, null);
		Button btnOk = (Button) view.findViewById(R.id.button_ok);

		final ShareDialog builder = new ShareDialog(this, 0, 0, view,
				R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
			}
		});
	}

	/**
	 * Runs the checks in order and shows an alert only for the first one that fails. Length uses
	 * getLength, so "张三" counts as 4 and passes, "Tom" counts as 3 and fails, and 16 ideographs
	 * count as 32 and fail.
	 */
	private boolean doCheckAlipayValue() {
		boolean checked = false;

		if (!alipay_id.matches(alipayAccountRegex)) {
			showAlert("账号错误", "支付宝账号不合法");
		} else if (!alipay_name.matches(alipayNameRegex)) {
			showAlert("姓名错误", "姓名只能是中文或英文");
		} else if (getLength(alipay_name) < 4) {
			showAlert("姓名错误", "昵称不能少于2个汉字或者4个字母");
		} else if (getLength(alipay_name) > 30) {
			showAlert("姓名错误", "昵称不能大于15个汉字或者30个字母");
		} else {
			checked = true;
		}
		return checked;
	}

	/**
	 * 计算字符串长度，汉字按2计，其他字符按1计
	 */
	private int getLength(String value) {
		int valueLength = 0;
		String chinese = "[\u4e00-\u9fa5]";

		// Works one character at a time, for example "Li雷" gives 1 + 1 + 2 = 4.
		for (int i = 0; i < value.length(); i++) {
			String temp = value.substring(i, i + 1);
			if (temp.matches(chinese)) {
				valueLength += 2;
			} else
				valueLength += 1;

		}
		return valueLength;
	}

	/**
	 * The bind dialog is dismissed only after validation passes and doChange is sent. On invalid
	 * input it stays open, with the alert shown over it.
	 */
	private void changeAlipay() {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.custome_dialog_alipay, null);
		final EditText alipay_nameView = (EditText) layout
				.findViewById(R.id.myinfo_alipay_name);
		final EditText alipay_idView = (EditText) layout
				.findViewById(R.id.myinfo_alipay_id);

		final ShareDialog builder = new ShareDialog(this, 0, 0, layout,
				R.style.dialog);
		builder.show();

		layout.findViewById(R.id.dowithdrawals_button_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alipay_name = alipay_nameView.getText().toString();
						alipay_id = alipay_idView.getText().toString();

						if (doCheckAlipayValue()) {
							alipay = alipay_id + "(" + alipay_name + ")";
							doChange(alipay);
							builder.dismiss();
						}
					}
				});

		layout.findViewById(R.id.dowithdrawals_button_cancel)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});

	}

	/**
	 * Last confirmation before withdrawing; only the positive button goes on to the request.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("单笔提取支付宝将收取1元手续费，是否确认提取?");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();

						// This sends the displayed text, so the account id is in "account(alias)"
						// form and not the bare account.
						doWithdrawalsAlipay(
								alipayView.getText().toString().trim(),
								currentPassword);

					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@SuppressLint("SimpleDateFormat")
	private void doChange(String info) {

		// Every request here uses the same layout: element 0 names the endpoint and element 1
		// carries the body.
		String[] params = { "comapi", "" };

		// Only userid and accountid carry values; the other profile fields are sent as empty
		// strings.
		params[1] = "{'t':2004"
				+ ",'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'mobile':'', 'username':'', " + "'avatar':''"
				+ ",'passwd':'', 'imei':'', 'accountid':'" + info
				+ "', 'ummobile':'', 'thirdkey':'', 'sex':''"
				+ ", 'interest':'', 'occupation':'', 'birthday':''}]}";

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
					JSONObject jsonobj = new JSONObject(result);
					// Status 0 means saved. Only then are the label, CURRENT_USER and the stored
					// user updated, using the name and id read when the dialog was confirmed.
					if (jsonobj.getInt("status") == 0) {

						alipayView.setText(alipay);
						SystemSetting.CURRENT_USER.setUserAliPay(alipay_id);
						SystemSetting.CURRENT_USER.setUserAlias(alipay_name);
						UserDAO userDao = new UserDAO(
								ActivityIncomeDoWithdrawals.this);
						userDao.saveUser(SystemSetting.CURRENT_USER);
						Toast.makeText(ActivityIncomeDoWithdrawals.this,
								"修改成功", Toast.LENGTH_SHORT).show();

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
	 * An empty password, or an account not yet bound, shows a toast and keeps this dialog open.
	 * Otherwise the password is stored and the confirmation dialog opens.
	 */
	private void showpasswordDialog() {

		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.custome_dialog_password, null);
		final EditText passwordText = (EditText) layout
				.findViewById(R.id.dowithdrawals_password);

		((TextView) layout.findViewById(R.id.dialog_title)).setText("安全验证");
		passwordText.setHint("7块糖登录密码");
		final ShareDialog builder = new ShareDialog(this, 0, 0, layout,
				R.style.dialog);
		builder.show();

		layout.findViewById(R.id.dowithdrawals_button_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String password = passwordText.getText().toString();
						if (password.equals(""))
							Toast.makeText(ActivityIncomeDoWithdrawals.this,
									"请输入密码", Toast.LENGTH_SHORT).show();
						else if (SystemSetting.CURRENT_USER.getUserAliPay()
								.equals("")) {
							Toast.makeText(ActivityIncomeDoWithdrawals.this,
									"请进入用户界面绑定支付宝", Toast.LENGTH_SHORT).show();

						} else {
							builder.dismiss();
							currentPassword = password;
							dialog();
						}
					}
				});

		layout.findViewById(R.id.dowithdrawals_button_cancel)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});
	}

	@Override
	public void onLeftButtonClick() {
		finish();
	}

	@Override
	public void onRightButtonClick() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("SimpleDateFormat")
	private void doWithdrawalsAlipay(String alipay, String password) {
		// The password is passed through Decode.md5 and only that result goes into the request.
		String md5pass = Decode.md5(password);

		// reuse a pending token so a retried request is recognised as the same withdrawal
		String token = System.currentTimeMillis() + "";
		if (!SystemSetting.withDrawToken.equals(""))
			token = SystemSetting.withDrawToken;
		// The token is saved before sending and cleared only by a status 0 reply. So a connection
		// failure, an error status or a parse error all leave it in place for the next attempt.
		SystemSetting.withDrawToken = token;

		String[] params = { "comapi", "" };

		// money is the full current balance in hundredths, so there is no partial withdrawal
		// amount.
		params[1] = "{'t':3012"
				+ ",'c':[{'userid':'" + SystemSetting.USERID + "', 'passwd':'"
				+ md5pass + "', 'money':"
				+ SystemSetting.CURRENT_USER.getUserIncomeCurrent()
				+ ", 'accountid':'" + alipay + "'," + "'acctype':0" + ",'token':"
				+ "'" + token + "'" + "}]}";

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
					// On success the token is cleared and the balance moves into the withdrawn
					// total. The result (RESULT_OK with ACTION_INCOME_CHANGE) tells the calling
					// screen that income changed.
					if (obj.getInt("status") == 0) {
						SystemSetting.withDrawToken = "";
						Toast.makeText(
								ActivityIncomeDoWithdrawals.this,
								"收获提取申请已提交成功，请注意查看个人消息",
								Toast.LENGTH_LONG).show();
						// For example, a withdrawn total of 500 and a current balance of 1200
						// become 1700 and 0.
						SystemSetting.CURRENT_USER.setUserIncomeGet(SystemSetting.CURRENT_USER.getUserIncomeGet()+SystemSetting.CURRENT_USER.getUserIncomeCurrent());
						SystemSetting.CURRENT_USER.setUserIncomeCurrent(0);
						UserDAO uDao = new UserDAO(getApplicationContext());
						uDao.saveUser(SystemSetting.CURRENT_USER);
						
						Intent intent = new Intent();
						intent.putExtra("ACTION", "ACTION_INCOME_CHANGE");
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						String errorCode = System.currentTimeMillis() + "";
						// Here "message" is read as a string and shown as-is; the token is kept.
						String error = obj.getString("message");

						showAlert("提现失败",  error);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "提现失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void showAlert(String title, String msg) {
		View view = getLayoutInflater()
				.inflate(R.layout.custom_regiter_alert, null);
		TextView alert_title = (TextView) view.findViewById(R.id.alert_title);
		TextView alert_info = (TextView) view.findViewById(R.id.alert_info);

		alert_title.setText(title);
		alert_info.setText(msg);

		Button btnOk = (Button) view.findViewById(R.id.button_ok);

		// Unlike the other dialogs here, the alert gets a fixed size of 260 by 140 dp, converted
		// to pixels.
		final ShareDialog builder = new ShareDialog(this,
				SystemInfo.dip2px(getApplicationContext(), 260),
				SystemInfo.dip2px(getApplicationContext(), 140), view,
				R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				builder.dismiss();
			}
		});

	}
}
