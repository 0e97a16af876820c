package com.dorranix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dorranix.pojo.Advert;

import java.sql.SQLException;

/**
 * 广告库
 */
public class AdvertDataBaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "advert.db";
	private static final int DB_VERSION = 1;

	private static AdvertDataBaseHelper instance;
	private Context mContext;

	private AdvertDataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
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

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Advert.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, Advert.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		onCreate(database, connectionSource);
	}
}
