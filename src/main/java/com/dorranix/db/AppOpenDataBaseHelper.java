package com.dorranix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dorranix.pojo.AppInfo;
import com.dorranix.pojo.AppSignup;

import java.sql.SQLException;

/**
 * 应用下载与报名记录
 */
public class AppOpenDataBaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "appopen.db";
	private static final int DB_VERSION = 1;

	private static AppOpenDataBaseHelper instance;
	private Context mContext;

	private AppOpenDataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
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

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, AppInfo.class);
			TableUtils.createTable(connectionSource, AppSignup.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, AppInfo.class, true);
			TableUtils.dropTable(connectionSource, AppSignup.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		onCreate(database, connectionSource);
	}
}
