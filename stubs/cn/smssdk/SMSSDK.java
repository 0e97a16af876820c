// Stand-in for the Mob SMS verification SDK's cn.smssdk.SMSSDK. No SMS is sent: a requested code
// is "delivered" on this machine, as a log line (tag "SMSSDK") and through lastCode(phone), and
// only that phone's last code verifies. Events reach every registered handler on the caller's
// thread (the app's handlers post them on to their own Handler).
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SMSSDK {
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

	private static final List<EventHandler> sHandlers = new ArrayList<EventHandler>();
	private static final HashMap<String, String> sLastCodes = new HashMap<String, String>();
	private static final SecureRandom sRandom = new SecureRandom();

	/** Nothing to set up: codes are made and checked here. */
	public static void initSDK(Context context, String appKey, String appSecret) {
	}

	public static synchronized void registerEventHandler(EventHandler handler) {
		sHandlers.add(handler);
	}

	public static synchronized void unregisterEventHandler(EventHandler handler) {
		sHandlers.remove(handler);
	}

	public static synchronized void unregisterAllEventHandler() {
		sHandlers.clear();
	}

	/** Makes a new 4-digit code for phone; it replaces the phone's earlier one. */
	public static void getVerificationCode(String country, String phone) {
		String code = String.format(Locale.US, "%04d", sRandom.nextInt(10000));
		synchronized (SMSSDK.class) {
			sLastCodes.put(phone, code);
		}
		Log.i("SMSSDK", "+" + country + " " + phone + " 验证码: " + code);
		afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, phone);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		String lastCode = lastCode(phone);
		if (lastCode != null && lastCode.equals(code)) {
			afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, phone);
		} else {
			afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
					new Throwable("verification code does not match the last one sent to " + phone));
		}
	}

	/** The last code sent to phone (what its owner reads in the SMS), or null if none was. */
	public static synchronized String lastCode(String phone) {
		return sLastCodes.get(phone);
	}

	private static void afterEvent(int event, int result, Object data) {
		List<EventHandler> handlers;
		synchronized (SMSSDK.class) {
			handlers = new ArrayList<EventHandler>(sHandlers);
		}
		for (EventHandler handler : handlers) {
			handler.afterEvent(event, result, data);
		}
	}
}
