/*
 * Runs a four-step phone registration: step 1 checks the number with the server, step 2 verifies
 * an SMS code through SMSSDK, step 3 optionally takes and checks an inviter's number, and step 4
 * collects nickname, password and sex and sends the register request. current_step is the shared
 * state; every transition changes it by one and then calls go2Step to swap the visible layout.
 * SMSSDK results arrive through eh and are forwarded as messages to handler, where a successful
 * code submission advances the step; runnable drives the resend countdown on the same handler.
 * Server calls go through AsyncSocketClient behind a loading dialog. A successful registration
 * stores the user in SystemSetting and local storage, then opens the main or interest screen or
 * returns a result to the caller.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.Decode;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomeEditer;
import com.dorranix.widget.ShareDialog;

import org.json.JSONObject;

public class ActivityRegister extends Activity implements View.OnClickListener {

	private String mobilePhone = "";
	/*
	 * 用户性别
	 */
	private int Sex = 1;
	/**
	 * telRegex accepts exactly 11 digits: a leading 1, then one of 3, 4, 5, 7 or 8, then nine more
	 * digits. matches() requires the whole string to match, so spaces or a country prefix fail.
	 * passRegex allows only ASCII letters and digits; nameRegex also allows the same CJK range
	 * that getLength counts double.
	 */
	String telRegex = "[1][34578]\\d{9}";
	String passRegex = "^[a-z0-9A-Z]+$";
	String nameRegex = "^[a-z0-9A-Z一-龥]+$";
	/**
	 * Input fields for the phone (step 1), the SMS code (step 2), the password and nickname (step
	 * 4) and the inviter phone (step 3); each value is read only when its step's button is
	 * pressed.
	 */
	CustomeEditer phoneView;
	CustomeEditer regcodeView;
	CustomeEditer passwordView;
	CustomeEditer usernameView;
	CustomeEditer inventPhoneView;
	TitleBar tbTitle;
	/**
	 * Replaced by each showLoading call and dismissed by the network callbacks, so it always
	 * refers to the newest spinner.
	 */
	private ShareDialog loading;
	private TextView getsmsBtn;
	private RadioGroup sexgroup;

	private String password;
	private String username;
	/**
	 * Stays empty when the inviter step is skipped, and is sent as the ummobile field of the
	 * register request.
	 */
	private String iventPhone;
	private String smscode;
	/**
	 * Seconds left before a new code may be requested; runnable counts it down and resets it to 60
	 * when it reaches zero.
	 */
	private int sendmessageSecond = 60;
	private Button okButton;
	/*
	 * 1 填手机号 2 填验证码 3 填邀请人 4 填基本信息
	 */
	private int current_step = 1;
	/**
	 * Kept as a field so onDestroy can unregister the same listener that initView registered.
	 */
	private EventHandler eh;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_register);
		initView();
		current_step = 1;
		// Defaults to -1 when the caller passed no extra, overwriting the field's initial 0. Only
		// the value 0 leads to opening the main screen after login or registration; any other
		// value returns a result to the caller instead.
		logintype = this.getIntent().getIntExtra("logintype", -1);
		
	}

	@Override
	protected void onDestroy() {
		// Unregistering the listener and clearing every queued message and runnable stops SMS
		// results and countdown ticks from reaching the views after the activity is gone.
		SMSSDK.unregisterEventHandler(eh);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void initView() {
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "注册", 0,
				null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),
				15), SystemInfo.dip2px(getApplicationContext(), 25));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				// The left arrow acts only on steps 2 and 4: step 2 asks for confirmation before
				// returning to phone entry, and step 4 returns to the inviter step directly.
				if(current_step == 2){
					showQuestDialog();
				}
				if(current_step == 4){
					current_step = current_step - 1;
					go2Step();
				}
			}

			@Override
			public void onRightButtonClick() {
			}
		});

		phoneView = (CustomeEditer) findViewById(R.id.register_phone);
		regcodeView = (CustomeEditer) findViewById(R.id.register_sms);
		usernameView = (CustomeEditer) findViewById(R.id.register_usernmae);
		passwordView = (CustomeEditer) findViewById(R.id.register_password);
		
		
		getsmsBtn = (TextView) findViewById(R.id.register_button_getsms);
		getsmsBtn.setOnClickListener(this);
		okButton =  (Button) findViewById(R.id.register_ok);
		
		inventPhoneView = (CustomeEditer) findViewById(R.id.register_invitation_phone);
		sexgroup = (RadioGroup) findViewById(R.id.radioGroup);
		// initSDK with the app key and secret runs before registerEventHandler and before any code
		// request.
		SMSSDK.initSDK(this, SystemSetting.SMSAPPKEY,SystemSetting.SMSAPPSECRET);
		eh = new EventHandler() {
			@Override
			public void afterEvent(int event, int result, Object data) {
				// The three afterEvent values are packed into arg1, arg2 and obj so that
				// handleMessage does the view updates on the handler's looper.
				Message msg = new Message();
				msg.arg1 = event;
				msg.arg2 = result;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		};
		// 注册监听器
		SMSSDK.registerEventHandler(eh);

		findViewById(R.id.register_cancel).setOnClickListener(this);
		findViewById(R.id.tologin).setOnClickListener(this);
		findViewById(R.id.register_invent_cancel).setOnClickListener(this);
		findViewById(R.id.viewxieyi).setOnClickListener(this);
		// Sex becomes 1 for the male button and 2 for any other checked id. It starts at 1 and
		// keeps that value until the group reports a change.
		sexgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkID) {
				if (checkID == R.id.radioMale) {
					Sex = 1;
				} else {
					Sex = 2;
				}
			}
		});
	}

	/**
	 * 0 注册后选择兴趣
	 * 1 直接完成注册
	 */

	private int  regtype  = 0;
	private int logintype = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tologin:
			Intent intentLogin = new Intent();
			ComponentName logincom = new ComponentName(ActivityRegister.this,
					ActivityLogin.class);
			intentLogin.setComponent(logincom);
			intentLogin.putExtra("logintype", this.logintype);
			// Request code 10 is also used for the interest screen; onActivityResult ignores the
			// code and acts only on the result.
			this.startActivityForResult(intentLogin, 10);
			break;
		case R.id.register_welcome:
			mobilePhone = phoneView.getText();
			// Step 1: only a number matching telRegex reaches the server check; anything else
			// shows an alert and clears the field.
			if (!TextUtils.isEmpty(mobilePhone)&&(mobilePhone.matches(telRegex))){
				checkRegisterPhone();
			} else {
				showAlert("手机号错误", "您输入的是一个无效的手机号");
				phoneView.setText("");
			}
			break;
		case R.id.register_cancel:
			// Skipping registration sets the ignorelogin flag both in memory and in the
			// qiketangconfig preferences, committed synchronously before the main screen opens.
			SystemSetting.ignorelogin = true;
			SharedPreferences setting = 
					 getApplicationContext().getSharedPreferences("qiketangconfig", MODE_PRIVATE);
			setting.edit().putBoolean("ignorelogin", true).commit();
			Intent intentStart = new Intent();
			ComponentName comp = new ComponentName(ActivityRegister.this,ActivityMainNew.class);
			intentStart.setComponent(comp);
			startActivity(intentStart);
			finish();
			break;
			case R.id.viewxieyi:
				Intent intentXieyi = new Intent();
				ComponentName xieyicom = new ComponentName(ActivityRegister.this,
						ActivityXieyi.class);
				intentXieyi.setComponent(xieyicom);
				intentXieyi.putExtra("logintype", 0);
				startActivity(intentXieyi);
				break;
		case R.id.register_checkSMS:
			doCheckSMS();
			break;
		case R.id.register_button_getsms:
			// Requests a fresh code for the number entered in step 1, starts another countdown
			// tick, and hides the resend button until the countdown ends.
			sendSMSRequest(mobilePhone,0);
			handler.postDelayed(runnable, 1000);
			getsmsBtn.setVisibility(View.GONE);
			break;
		case R.id.register_invent:
			/**
			 * 检查邀请者手机号码
			 */
			iventPhone = inventPhoneView.getText().toString().trim().replace(" ", "");
			if(iventPhone.equals("")||(!iventPhone.matches(telRegex))){
				showAlert("手机号错误", "您输入的是一个无效的手机号");
				inventPhoneView.setText("");
				return;
			}
			// An inviter equal to the user's own number is refused before any request is made.
			if(iventPhone.equals(mobilePhone)){
				showAlert("手机号错误", "您注册的手机号不能和邀请者手机号相同");
				 inventPhoneView.setText("");
			}
			else {
				checkIventPhone();
			}
			break;
		case R.id.register_invent_cancel:
			// Skipping the inviter clears any earlier entry, so the register request sends an
			// empty ummobile.
			iventPhone = "";
			current_step++;
			go2Step();
			break;
		case R.id.register_ok:
			 // regtype 0 leads to the interest screen after a successful registration; regtype 1
			 // (register_finish) ends the flow directly.
			 regtype = 0;
			 if(doCheckRegisterValue()){
					doRegister();
			 }
		    break;
		case R.id.register_finish:
			 regtype = 1;
			 if(doCheckRegisterValue()){
					doRegister();
			 }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK; any other result, including cancel, leaves this screen open.
		// With logintype 0 the main screen starts; otherwise the caller gets RESULT_OK with ACTION
		// set to LOGIN_STATUS_CHANGE. In both cases this activity finishes.
		if(-1 == resultCode){
			if(logintype == 0){
				Intent intent = new Intent();
				ComponentName comp = new ComponentName(ActivityRegister.this,
						ActivityMainNew.class);
				intent.setComponent(comp);
				startActivity(intent);
			} else {
				Intent intent = new Intent(ActivityRegister.this, ActivityRegister.class);
				intent.putExtra("ACTION", "LOGIN_STATUS_CHANGE");
				setResult(RESULT_OK, intent);
			}
		  finish();	
		}
	}
	/**
	 * Checks run in order and stop at the first failure, which shows a single alert: password
	 * length 6 to 16, password characters, nickname weighted length 4 to 30 by getLength, then
	 * nickname characters. Returns true only when all checks pass.
	 */
	private boolean doCheckRegisterValue(){
		boolean valid = false;
	    password = passwordView.getText().toString();
		username = usernameView.getText().toString();
		if (password.length() < 6) {
			showAlert("密码错误", "密码最少6位");
		} else if (password.length() > 16) {
			showAlert("密码错误", "密码最多16位");
		} else if (!password.matches(passRegex)) {
			showAlert("密码错误", "密码中又非法的字符");
		} else if (getLength(username) < 4) {
			showAlert("昵称错误", "昵称不能少于2个汉字或者4个字母");
		} else if (getLength(username) > 30) {
			showAlert("昵称错误", "昵称不能大于15个汉字或者30个字母");
		} else if (!username.matches(nameRegex)) {
			showAlert("昵称错误", "昵称中包含非法的字符");
		}else {
		  valid = true;
	    }
		return  valid;
	}
	
	private int getLength(String s) {
		int valueLength = 0;
		String chinese = "[\u4e00-\u9fa5]";
		// 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
		for (int i = 0; i < s.length(); i++) {
			// 获取一个字符
			String temp = s.substring(i, i + 1);
			// 判断是否为中文字符
			if (temp.matches(chinese)) {
				// 中文字符长度为2
				valueLength += 2;
			} else {
				// 其他字符长度为1
				valueLength += 1;
			}
		}
		return valueLength;
	}

	private void doCheckSMS() {
		smscode = regcodeView.getText().toString();
		// Codes shorter than 4 characters are rejected locally. Longer codes go to SMSSDK with
		// country code 86, and the result arrives later through eh and handler.
		if (!TextUtils.isEmpty(smscode) && smscode.length() >= 4) {
			SMSSDK.submitVerificationCode("86", mobilePhone, smscode);
		} else {
			showAlert("验证码错误", "请输入4位的短信验证码");
			regcodeView.setText("");
		}
	}
	/**
	 * Shows the layout for current_step by toggling visibility. Each branch hides only the layouts
	 * of neighbouring steps, and every caller moves current_step by exactly one. A value outside 1
	 * to 4 changes nothing.
	 */
	private void go2Step(){
		if(current_step == 1){
			tbTitle.showTitleInfo(0, null, "注册", 0, null);
			tbTitle.setVisibility(View.GONE);
			// Stops the countdown: the pending tick sees isrunning false, does nothing, and posts
			// no further tick.
			isrunning = false;
			findViewById(R.id.layout_phone).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_smscode).setVisibility(View.GONE);
		}else if(current_step == 2){
			isrunning = true;
			tbTitle.setVisibility(View.GONE);
			tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "注册", 0,
					null);
			tbTitle.setLeftButtonLayout(15,
					30);
			findViewById(R.id.layout_phone).setVisibility(View.GONE);
	    	findViewById(R.id.layout_smscode).setVisibility(View.VISIBLE);
	    	((TextView)findViewById(R.id.getsms_phone)).setText(mobilePhone);
			// Removing any pending tick first leaves a single countdown chain here; two chains
			// would each decrement sendmessageSecond every second.
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 1000);
		}else if(current_step == 3){
			tbTitle.showTitleInfo(0, null, "注册", 0, null);
			findViewById(R.id.layout_smscode).setVisibility(View.GONE);
			findViewById(R.id.layout_invent).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_baseinfo).setVisibility(View.GONE);
		}else if(current_step == 4){
			tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "注册", 0,
					null);
			tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),
					15), SystemInfo.dip2px(getApplicationContext(), 25));
			findViewById(R.id.layout_invent).setVisibility(View.GONE);
			findViewById(R.id.layout_baseinfo).setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("event", "event=" + event);
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {// 提交验证码成功
					current_step++;
					go2Step();
				}  
				 
			} else {
				((Throwable) data).printStackTrace();
				int resId = cn.smssdk.framework.utils.R.getStringRes(ActivityRegister.this,
						"smssdk_network_error");
				if (resId > 0) {
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						showAlert("验证码错误", "您输入的验证码错误，请重新输入");
					}
					Toast.makeText(ActivityRegister.this, resId, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	boolean isrunning = true;
	/**
	 * Ticks once per second while isrunning is true. Sixty ticks take the display from 59 down to
	 * 0; then the text changes to a resend prompt, the resend button reappears, and the counter
	 * resets to 60 for the next round.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (isrunning) {
				sendmessageSecond--;
				((TextView) (findViewById(R.id.getsms_showtime))).setText(new StringBuilder()
						.append(sendmessageSecond).append(" 秒后可重新发送")
						.toString());
				if (sendmessageSecond > 0) {
					getsmsBtn.setVisibility(View.GONE);
					handler.postDelayed(this, 1000);
				} else {
					((TextView) (findViewById(R.id.getsms_showtime))).setText("没收到？");
					getsmsBtn.setVisibility(View.VISIBLE);
					sendmessageSecond = 60;
				}
			}
		}
	};

	/**
	 * type is not used; every code is requested for country code 86.
	 */
	public void sendSMSRequest(String tel ,int type) {
		SMSSDK.getVerificationCode("86",tel);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on key down. Step 2 asks for confirmation, step 4 returns to step 3,
		// and any other step closes the activity. Key up and all other keys get the default
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if(current_step == 2||current_step ==4){
				if(current_step == 2){
					showQuestDialog();
				}
				if(current_step == 4){
					current_step = current_step - 1;
					go2Step();
				}
				return true;
			}else{
				this.finish();
				return true;
			}
	
		}
		return super.dispatchKeyEvent(event);
	}

	private void doRegister() {
		AsyncSocketClient client = new AsyncSocketClient();
		// Only the MD5 hash of the password is sent. The body is a single-quoted JSON-like string
		// of type 2014 carrying the phone, password hash, nickname, device id, inviter phone and
		// sex.
		String newpassword = Decode.md5(password);
		showLoading();
		String[] params = { "comapi", "" };
		params[1] = "{'t':2014,'c':[{'mobile':'" + mobilePhone
				+ "', 'passwd':'" + newpassword + "', 'username':'"
				+ username + "', 'devid':'"+SystemSetting.IMID
				+ "','ummobile':'" + iventPhone + "', 'sex':" + Sex
				+ ",'type':0" + "}]}";
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Throwable error) {
						Toast.makeText(getApplicationContext(), "服务器链接错误",
								Toast.LENGTH_SHORT).show();
						loading.dismiss();
					}

					@Override
					public void onSuccess(int statusCode, final String result) {
						try {
							loading.dismiss();
							JSONObject json = new JSONObject(result);
							int status = json.getInt("status");
							// Status 0 means success, and message holds the new user id. Any other
							// status shows message as the error text. A parse failure anywhere
							// shows a generic failure toast.
							if (status == 0) {// 注册成功
								String userId = json.getString("message");
								Toast.makeText(getApplicationContext(), 
										"注册成功", Toast.LENGTH_SHORT).show();
								// 保存用户的信息
								SystemSetting.CURRENT_USER.setUserId(userId);
								SystemSetting.CURRENT_USER
										.setUserPhone(mobilePhone);
								SystemSetting.CURRENT_USER
										.setUserUmmobile(iventPhone);
								SystemSetting.CURRENT_USER.setUserSex(Sex);
								SystemSetting.CURRENT_USER.setUserAliPay("");
								SystemSetting.CURRENT_USER
										.setUserName(username);
								SystemSetting.CURRENT_USER.setUserStep(0);
								SystemSetting.CURRENT_USER.setUserDoExam(false);
								SystemSetting.CURRENT_USER
										.setUserIntroduce(false);
								SystemSetting.loginStatus = true;
								SystemSetting.USERID = SystemSetting.CURRENT_USER
										.getUserId();
								UserDAO userDao = new UserDAO(
										ActivityRegister.this);
								userDao.saveUser(SystemSetting.CURRENT_USER);
								ConfigDAO config = new ConfigDAO(
										ActivityRegister.this);
								config.saveValue("loginstatus", "true");
								config.saveValue("user_id", SystemSetting.USERID);
								Intent intent = new Intent(
										"ACTION_UPDATE_INFO");
								intent.putExtra("userid",
										SystemSetting.USERID);
								sendBroadcast(intent);
								SystemSetting.haschanged = true;
								// regtype 1 mirrors onActivityResult: logintype 0 opens the main
								// screen, and any other value returns LOGIN_STATUS_CHANGE to the
								// caller. regtype 0 opens the interest screen for request code 10;
								// its RESULT_OK later finishes this activity through
								// onActivityResult.
								if(regtype == 1){
									if(logintype == 0){
										Intent intentStart = new Intent();
										ComponentName comp = new ComponentName(ActivityRegister.this,ActivityMainNew.class);
										intentStart.setComponent(comp);
										startActivity(intentStart);
										finish();
									}
									else {
										setResult(RESULT_OK, new Intent().putExtra("ACTION", "LOGIN_STATUS_CHANGE"));
										finish();
									}
								} else {
									Intent intentStart = new Intent();
									ComponentName comp = new ComponentName(ActivityRegister.this,
											ActivityRegisterInterest.class);
									intentStart.setComponent(comp);
									intentStart.putExtra("logintype", logintype);
									startActivityForResult(intentStart, 10);
								}
							} else {
								String Error = json.getString("message");
								Toast.makeText(getApplicationContext(), Error,
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "注册失败",
									Toast.LENGTH_SHORT).show();
						}
					}

				});
	}

	/**
	 * Looks up the inviter with the same type 2001 query as checkRegisterPhone. Status 0 with a
	 * non-empty message.user.level moves on to step 4. Status 2001 means the number is
	 * unregistered. Other statuses or a malformed reply show a server error.
	 */
	private void checkIventPhone() {
		this.showLoading();
		String[] params = { "comapi", "" };
		params[1] = "{'t':2001,'c':[{'userkey':'" + iventPhone + "'}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Throwable error) {
						loading.dismiss();
						showAlert("服务器错误", "服务器连接超时或无应答");
					}

					@Override
					public void onSuccess(int statusCode, final String result) {
						try {
							loading.dismiss();
							JSONObject json = new JSONObject(result);
							int status = json.getInt("status");
							if (status == 0) {
								JSONObject msgJson = json
										.getJSONObject("message");
								JSONObject userJson = msgJson
										.getJSONObject("user");
								String level = userJson.getString("level");
								if (!level.equals("")) {
									current_step++;
									go2Step();
								} else {
									showAlert("邀请人错误", "该邀请人尚未加入糖果学院");
								}
							} else if (status == 2001) {
								showAlert("手机号错误", "该邀请人手机号尚未注册");
								inventPhoneView.setText("");
							} else {
								showAlert("服务器错误", "服务器数据出错");
								inventPhoneView.setText("");

							}
						} catch (Exception e) {
							e.printStackTrace();
							showAlert("服务器错误", "服务器数据出错");
						}
					}

				});
	}

	/**
	 * Sends a type 2001 query for the entered phone. Status 0 means the number is already
	 * registered, so a dialog offers the login screen with the number prefilled. Status 2001 means
	 * the number is free: the step advances to 2 and the first SMS code is requested.
	 */
	private void checkRegisterPhone() {
		this.showLoading();
		String[] params = { "comapi", "" };
		params[1] = "{'t':2001,'c':[{'userkey':'" + mobilePhone + "'}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Throwable error) {
						loading.dismiss();
						showAlert("服务器错误", "服务器连接超时或无应答");
					}

					@Override
					public void onSuccess(int statusCode, final String result) {
						try {
							loading.dismiss();
							JSONObject json = new JSONObject(result);
							// 状态0表示该手机号已经注册
							int status = json.getInt("status");
							if (status == 0) {
								go2Login("手机号码已注册", "你输入的手机号码已经注册，请登录");
							} else if (status == 2001) {
								// 手机号尚未注册，进入验证码步骤
								current_step++;
								go2Step();
								sendSMSRequest(mobilePhone, 0);
							} else {
								showAlert("服务器错误", "服务器数据出错");
								phoneView.setText("");
							}
						} catch (Exception e) {
							e.printStackTrace();
							showAlert("服务器错误", "服务器数据出错");
						}
					}
				});
	}

	/**
	 * Shows a one-button dialog only while the activity is not finishing, because network
	 * callbacks can arrive after finish; the button only dismisses it.
	 */
	private void showAlert(String title, String msg) {
		final View view = getLayoutInflater().inflate(
				R.layout.custom_regiter_alert, null);
		TextView alert_title = (TextView) (view
				.findViewById(R.id.alert_title));
		TextView alert_info = (TextView) (view.findViewById(R.id.alert_info));
		alert_title.setText(title);
		alert_info.setText(msg);
		final Button btnOk = (Button) view.findViewById(R.id.button_ok);

		final ShareDialog builder = new ShareDialog(
				ActivityRegister.this, SystemInfo.dip2px(this,260),
				SystemInfo.dip2px(this,140), view, R.style.dialog);
		if(!this.isFinishing()){
			 builder.show();	
			 btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});
		}
	
	}

	/**
	 * Same dialog as showAlert, but its button also opens login for request code 10, passing
	 * logintype and the phone number entered here.
	 */
	private void go2Login(String title, String msg) {
		final View view = getLayoutInflater().inflate(
				R.layout.custom_regiter_alert, null);
		TextView alert_title = (TextView) view
				.findViewById(R.id.alert_title);
		TextView alert_info = (TextView) view
				.findViewById(R.id.alert_info);
		alert_title.setText(title);
		alert_info.setText(msg);
		final Button btnOk = (Button) view
				.findViewById(R.id.button_ok);

		final ShareDialog builder = new ShareDialog(
				ActivityRegister.this, SystemInfo.dip2px(
						getApplicationContext(), 260), SystemInfo.dip2px(
						getApplicationContext(), 140), view,
				R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
						 Intent intentLogin = new Intent();
							ComponentName logincom = new ComponentName(ActivityRegister.this,
									ActivityLogin.class);
							intentLogin.setComponent(logincom);
							intentLogin.putExtra("logintype", logintype);
							intentLogin.putExtra("phone",mobilePhone);
						    startActivityForResult(intentLogin, 10);
					}
		});
	}
	
	/**
	 * Confirming moves current_step back by one (from 2 to 1), which hides the code layout and
	 * stops the countdown; cancelling only closes the dialog.
	 */
	private void showQuestDialog(){
		final View view = getLayoutInflater().inflate(R.layout.custom_dialog_quest, null);
		TextView tipInfo = (TextView) view
				.findViewById(R.id.quest_tipInfo);
		tipInfo.setText("短信验证码可能略有延迟，确定返回并重新开始吗？");
		final Button btnOk = (Button) view.findViewById(R.id.quest_button_ok);
		final Button btnCancel = (Button) view.findViewById(R.id.quest_button_cancel);
		final ShareDialog builder = new ShareDialog(
				ActivityRegister.this, SystemInfo.dip2px(
						getApplicationContext(), 260), SystemInfo.dip2px(
						getApplicationContext(), 140), view,
				R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
						current_step = current_step - 1;
						go2Step();
					}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
	      });
	}
	/**
	 * Tells the user that the inviter's partner slots are full. One button skips the inviter step
	 * with an empty inviter; the other clears the field so another number can be entered.
	 */
	private void showInventDialog(){
		final View view = getLayoutInflater().inflate(R.layout.custom_dialog_yes_no, null);
		TextView titleInfo = (TextView) view
				.findViewById(R.id.quest_title);
		TextView tipInfo = (TextView) view
				.findViewById(R.id.quest_tipInfo);
		titleInfo.setText("邀请人伙伴已满");
		tipInfo.setText("晚了一步，你的邀请人伙伴已满");
		final Button btnOk = (Button) view
				.findViewById(R.id.quest_button_ok);
		btnOk.setText("略过此步");
		final Button btnCancel = (Button) view.findViewById(R.id.quest_button_cancel);
		btnCancel.setText("重新填写");
		final ShareDialog builder = new ShareDialog(
				ActivityRegister.this, SystemInfo.dip2px(
						getApplicationContext(), 260), SystemInfo.dip2px(
						getApplicationContext(), 140), view,
				R.style.dialog);
		if(!this.isFinishing()){
			builder.show();
			btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							builder.dismiss();
							iventPhone = "";
							current_step ++;
							go2Step();
						}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
					inventPhoneView.setText("");
				}
			});
		}

	}
	
	/**
	 * Each call creates a new 240 by 240 spinner dialog and stores it in loading for the network
	 * callbacks to dismiss.
	 */
	private void showLoading(){
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.loading, null);
		loading = new ShareDialog(ActivityRegister.this, 240, 240, layout,
				R.style.loading);
		loading.show();
	}
}
