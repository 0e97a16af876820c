// Stand-in for the Umeng push SDK's com.umeng.message.PushAgent. No push server: enable() makes
// this install's registration id once (kept in SharedPreferences "umeng_push") and reports it.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {
	private static final String PREFS = "umeng_push";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final SharedPreferences mPrefs;

	private PushAgent(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The agent of this install: all it keeps is in the install's preferences. */
	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	public void onAppStart() {
	}

	public void enable(IUmengRegisterCallback callback) {
		String id = getRegistrationId();
		if (id.equals("")) {
			id = UUID.randomUUID().toString().replace("-", "");
			mPrefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		if (callback != null) {
			callback.onRegistered(id);
		}
	}

	/** "" until enable() has run once on this install. */
	public String getRegistrationId() {
		return mPrefs.getString(KEY_REGISTRATION_ID, "");
	}
}
