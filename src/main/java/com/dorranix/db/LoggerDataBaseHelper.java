package com.dorranix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dorranix.pojo.Log;

import java.sql.SQLException;

/**
 * 广告事件日志
 */
public class LoggerDataBaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "logger.db";
	private static final int DB_VERSION = 1;

	private static LoggerDataBaseHelper instance;
	private Context mContext;

	private LoggerDataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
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

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Log.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, Log.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		onCreate(database, connectionSource);
	}
}
