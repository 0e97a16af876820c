/*
 * Opens advert.db with one table for Advert, through a single helper per process. getHelper builds
 * a new helper when none exists or when it is given a different application context.
 */
package com.dorranix.db;

import android.content.Context;

import com.dorranix.pojo.Advert;

/**
 * 广告库
 */
public class AdvertDataBaseHelper extends DataBaseHelper {

	private static AdvertDataBaseHelper instance;

	private AdvertDataBaseHelper(Context context) {
		super(context, "advert.db", Advert.class);
	}

	/**
	 * 单例，属于当前 Application
	 */
	public static synchronized AdvertDataBaseHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.mContext != appContext) {
			instance = new AdvertDataBaseHelper(appContext);
		}
		return instance;
	}
}
