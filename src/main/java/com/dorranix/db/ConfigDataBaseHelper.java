/*
 * Opens config.db with one Config table for key and value settings. getHelper returns one shared
 * helper and replaces it only when a different application context is passed.
 */
package com.dorranix.db;

import android.content.Context;

import com.dorranix.pojo.Config;

/**
 * 键值配置
 */
public class ConfigDataBaseHelper extends DataBaseHelper {

	private static ConfigDataBaseHelper instance;

	private ConfigDataBaseHelper(Context context) {
		super(context, "config.db", Config.class);
	}

	/**
	 * 单例，属于当前 Application
	 */
	public static synchronized ConfigDataBaseHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.mContext != appContext) {
			instance = new ConfigDataBaseHelper(appContext);
		}
		return instance;
	}
}
