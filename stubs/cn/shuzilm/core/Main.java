// Stand-in for the shuzilm device-fingerprint SDK's cn.shuzilm.core.Main. Nothing is reported
// anywhere: it keeps what it is given.
package cn.shuzilm.core;

import android.content.Context;

import java.util.HashMap;

public class Main {
	private static final HashMap<String, String> sData = new HashMap<String, String>();
	private static Context sContext;
	private static String sChannel;
	private static String sMessage;

	public static synchronized void go(Context context, String channel, String message) {
		sContext = context;
		sChannel = channel;
		sMessage = message;
	}

	public static synchronized void setData(String key, String value) {
		sData.put(key, value);
	}
}
