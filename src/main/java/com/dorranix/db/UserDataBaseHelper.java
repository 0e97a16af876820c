/*
 * Opens user.db with tables for UserInfo and UserToast, created together. getHelper keeps one
 * instance and builds a new one when the application context it receives differs.
 */
package com.dorranix.db;

import android.content.Context;

import com.dorranix.pojo.UserInfo;
import com.dorranix.pojo.UserToast;

/**
 * 用户信息与任务
 */
public class UserDataBaseHelper extends DataBaseHelper {

	private static UserDataBaseHelper instance;

	private UserDataBaseHelper(Context context) {
		super(context, "user.db", UserInfo.class, UserToast.class);
	}

	/**
	 * 单例，属于当前 Application
	 */
	public static synchronized UserDataBaseHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.mContext != appContext) {
			instance = new UserDataBaseHelper(appContext);
		}
		return instance;
	}
}
