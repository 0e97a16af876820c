/*
 * Base class for the app's ORMLite database helpers. Each subclass passes a file name and its
 * entity classes. onCreate creates one table per class, and any version change drops them all and
 * creates them again, losing the stored rows. Subclasses compare mContext in their getHelper
 * methods to decide whether to reuse their instance.
 */
package com.dorranix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 一个本地库与它的表：onCreate 建表，升级时重建
 */
public abstract class DataBaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this number makes every subclass database go through onUpgrade, which wipes its
	 * rows.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * 所属的 Application，单例随之更换
	 */
	final Context mContext;
	/**
	 * The entity classes whose tables are created and dropped, in the order given by the subclass.
	 */
	private final Class<?>[] mTables;

	DataBaseHelper(Context context, String dbName, Class<?>... tables) {
		super(context, dbName, null, DB_VERSION);
		mContext = context;
		mTables = tables;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : mTables) {
				// A failure is only logged, so later classes in the list are not created once one
				// fails.
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : mTables) {
				// The true flag tells TableUtils to ignore errors, so a missing table does not
				// stop the drop.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Runs even when the drop threw, so the tables are always recreated.
		onCreate(database, connectionSource);
	}
}
