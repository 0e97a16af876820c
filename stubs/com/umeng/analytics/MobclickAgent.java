// Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent (usage statistics and
// online parameters). Nothing is counted or sent; an online parameter KEY is what the host sets
// as the system property "umeng.online.KEY" (the Umeng console's part), "" when unset.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void updateOnlineConfig(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		return System.getProperty("umeng.online." + key, "");
	}
}
