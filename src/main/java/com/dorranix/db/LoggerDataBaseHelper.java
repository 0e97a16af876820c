/*
 * Opens logger.db with a single Log table. getHelper shares one helper per process and replaces it
 * only when it is given a different application context.
 */
package com.dorranix.db;

import android.content.Context;

import com.dorranix.pojo.Log;

/**
 * 广告事件日志
 */
public class LoggerDataBaseHelper extends DataBaseHelper {

	private static LoggerDataBaseHelper instance;

	private LoggerDataBaseHelper(Context context) {
		super(context, "logger.db", Log.class);
	}

	/**
	 * 单例，属于当前 Application
	 */
	public static synchronized LoggerDataBaseHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.mContext != appContext) {
			instance = new LoggerDataBaseHelper(appContext);
		}
		return instance;
	}
}
