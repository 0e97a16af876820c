/*
 * Opens appopen.db with tables for AppInfo and AppSignup; both are created together by the base
 * class. getHelper keeps a single instance and rebuilds it when the application context differs.
 */
package com.dorranix.db;

import android.content.Context;

import com.dorranix.pojo.AppInfo;
import com.dorranix.pojo.AppSignup;

/**
 * 应用下载与报名记录
 */
public class AppOpenDataBaseHelper extends DataBaseHelper {

	private static AppOpenDataBaseHelper instance;

	private AppOpenDataBaseHelper(Context context) {
		super(context, "appopen.db", AppInfo.class, AppSignup.class);
	}

	/**
	 * 单例，属于当前 Application
	 */
	public static synchronized AppOpenDataBaseHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.mContext != appContext) {
			instance = new AppOpenDataBaseHelper(appContext);
		}
		return instance;
	}
}
