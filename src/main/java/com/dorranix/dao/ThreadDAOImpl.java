/*
 * Stores per-thread download progress in the SQLite table thread_info, where each row is
 * identified by the pair of url and thread_id. Every instance shares one static helper that is
 * tied to the application context. Reads go through the private query method, which turns cursor
 * rows into ThreadInfo objects. Writes call the writable database directly. insertThread adds a
 * new row, updateThread changes only the finished column, and deleteThread removes a row.
 */
package com.dorranix.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorranix.pojo.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载线程断点信息，存于 download.db 的 thread_info 表
 */
public class ThreadDAOImpl implements ThreadDAO {

	/**
	 * Shared by all instances so that every DAO works on the same open database.
	 */
	private static DBHelper sHelper;

	public ThreadDAOImpl(Context context) {
		Context appContext = context.getApplicationContext();
		synchronized (ThreadDAOImpl.class) {
			// A new helper is made only on first use or when a different application context
			// arrives. Locking on the class keeps two threads from creating two helpers.
			if (sHelper == null || sHelper.mContext != appContext) {
				sHelper = new DBHelper(appContext);
			}
		}
	}

	@Override
	public void insertThread(ThreadInfo info) {
		ContentValues values = new ContentValues();
		values.put("thread_id", info.getId());
		values.put("url", info.getUrl());
		values.put("start", info.getStart());
		values.put("end", info.getEnd());
		values.put("finished", info.getFinished());
		// No duplicate check is made here, so a second insert for the same url and thread_id adds
		// a second row. isExists is the way to test first.
		sHelper.getWritableDatabase().insert("thread_info", null, values);
	}

	@Override
	public void deleteThread(String url, int thread_id) {
		// thread_id is passed as text because selection arguments are strings; SQLite still
		// matches it against the integer column.
		sHelper.getWritableDatabase().delete("thread_info", "url = ? and thread_id = ?",
				new String[] { url, thread_id + "" });
	}

	@Override
	public void updateThread(String url, int thread_id, int finished) {
		ContentValues values = new ContentValues();
		values.put("finished", finished);
		sHelper.getWritableDatabase().update("thread_info", values, "url = ? and thread_id = ?",
				new String[] { url, thread_id + "" });
	}

	@Override
	public List<ThreadInfo> getThreads(String url) {
		return query("url = ?", new String[] { url });
	}

	@Override
	public boolean isExists(String url, int thread_id) {
		// true when at least one row matches both the url and the thread id.
		return !query("url = ? and thread_id = ?", new String[] { url, thread_id + "" }).isEmpty();
	}

	@Override
	public List<ThreadInfo> getThreadList() {
		// Passing null as the selection returns every row in the table.
		return query(null, null);
	}

	/**
	 * 按下载地址查找（DownloadTask 传入的是文件的 url）
	 */
	@Override
	public ThreadInfo getThread(String url) {
		List<ThreadInfo> list = query("url = ?", new String[] { url });
		// With several rows for one url this returns the first row the cursor yields, and null
		// when there is none.
		return list.isEmpty() ? null : list.get(0);
	}

	private List<ThreadInfo> query(String selection, String[] args) {
		List<ThreadInfo> list = new ArrayList<ThreadInfo>();
		// The columns are listed in the order of the ThreadInfo constructor's arguments, so the
		// getInt and getString indexes 0 to 4 depend on this array.
		Cursor cursor = sHelper.getReadableDatabase().query("thread_info",
				new String[] { "thread_id", "url", "start", "end", "finished" }, selection, args, null, null, null);
		while (cursor.moveToNext()) {
			list.add(new ThreadInfo(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
					cursor.getInt(4)));
		}
		cursor.close();
		return list;
	}

	private static class DBHelper extends SQLiteOpenHelper {
		private Context mContext;

		DBHelper(Context context) {
			super(context, "download.db", null, 1);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table thread_info(_id integer primary key autoincrement, "
					+ "thread_id integer, url text, start integer, end integer, finished integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops all saved progress and creates the table again empty.
			db.execSQL("drop table if exists thread_info");
			onCreate(db);
		}
	}
}
