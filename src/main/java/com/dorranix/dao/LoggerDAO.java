/*
 * Keeps per-day event counters in an ORMLite table of Log rows, one row per ad id, date string and
 * source value. AddLogger is the main path: it builds today's yyyy-MM-dd string and reads the
 * matching row through getLogByTimeId. It then either inserts a fresh row through Add, or raises
 * one counter and writes the row back through UpdateLog. Every database call catches SQLException
 * and only prints the stack trace, so the void methods report no failure to the caller.
 */
package com.dorranix.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.dorranix.db.LoggerDataBaseHelper;
import com.dorranix.pojo.Log;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoggerDAO {

	private LoggerDataBaseHelper helper = null;
	/**
	 * Obtained once in the constructor and shared by every method; it stays null if the
	 * constructor's lookup throws.
	 */
	private Dao<Log, Integer> LoggerDaoOpe;

	public LoggerDAO(Context context) {

		try {
			helper = LoggerDataBaseHelper.getHelper(context);
			LoggerDaoOpe = helper.getDao(Log.class);

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 添加日志
	 * 
	 * @param log
	 */
	public void Add(Log log) {
		try {
			LoggerDaoOpe.create(log);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 日志更新
	 * 
	 * @param log
	 */
	public void UpdateLog(Log log) {

		try {
			// Matches on adid, actime and from; the found row's id is copied onto log so update
			// overwrites that row, otherwise log is inserted.
			Log olog = LoggerDaoOpe.queryBuilder().where().eq("adid", log.getAdid()).and().eq("actime", log.getActime())
					.and().eq("from", new SelectArg(log.getFrom())).queryForFirst();
			if (olog != null) {
				log.setId(olog.getId());
				LoggerDaoOpe.update(log);
			} else {

				LoggerDaoOpe.create(log);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取指定日期的log
	 * 
	 * @param ad_id
	 * @param date
	 * @return
	 */
	public Log getLogByTimeId(String ad_id, String date, int from) {

		Log log = null;
		try {
			log = LoggerDaoOpe.queryBuilder().where().eq("adid", ad_id).and().eq("actime", date).and()
					.eq("from", from).queryForFirst();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return log;

	}

	/**
	 * 删除指定log
	 * 
	 * @param log
	 */
	public void DeleteLog(Log log) {
		try {
			LoggerDaoOpe.delete(log);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取日志
	 * 
	 * @return
	 */
	public List<Log> getLogList(String date) {

		List<Log> loglist = null;
		try {
			// The match on the date string is exact, so the argument must use the same yyyy-MM-dd
			// form that AddLogger stores.
			loglist = LoggerDaoOpe.queryBuilder().where().eq("actime", date).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return loglist;

	}

	public void DeleteLogByDate(String date) {
		try {
			List<Log> loglist = LoggerDaoOpe.queryBuilder().where().eq("actime", date).query();
			LoggerDaoOpe.delete(loglist);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清空日志
	 */
	public void ClearLog() {
		try {
			// With no where clause, this delete removes every row in the table.
			DeleteBuilder<Log, Integer> db = LoggerDaoOpe.deleteBuilder();
			db.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 日志添加
	 * 
	 * @param ad_id
	 * @param income_type
	 */
	public void AddLogger(String ad_id, int income_type, int from) {

		// The time of day is dropped, so every call on the same date reaches the same row.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String todey = sdf.format(new Date());
		Log log = this.getLogByTimeId(ad_id, todey, from);
		if (log == null) {
			// parseInt throws an uncaught NumberFormatException for a non-numeric ad_id. Only the
			// counter that matches income_type becomes 1, so type 3 gives showfull 1; an unknown
			// type inserts a row with all counters at zero.
			log = new Log(todey, Integer.parseInt(ad_id), 0, 0, 0, 0, 0, 0, 0, 0, 0);
			log.setShow(income_type == 1 ? 1 : 0);
			log.setLeft(income_type == 2 ? 1 : 0);
			log.setShowfull(income_type == 3 ? 1 : 0);
			log.setLdown(income_type == 4 ? 1 : 0);
			log.setLdfull(income_type == 5 ? 1 : 0);
			log.setLdinstall(income_type == 6 ? 1 : 0);
			log.setLdopen(income_type == 7 ? 1 : 0);
			log.setShare(income_type == 9 ? 1 : 0);
			log.setShareclick(income_type == 10 ? 1 : 0);
			log.setSignup(income_type == 8 ? 1:0);
			log.setFrom(from);
			this.Add(log);
		} else {

			// Types 1 to 5 and 8 to 10 add one, so a second type-3 call on the same day leaves
			// showfull at 2. An unknown type changes nothing, but the row is still written back.
			if (income_type == 1) {
				log.setShow(log.getShow() + 1);
			}

			if (income_type == 2) {
				log.setLeft(log.getLeft() + 1);
			}
			if (income_type == 3) {
				log.setShowfull(log.getShowfull() + 1);
			}
			if (income_type == 4) {
				log.setLdown(log.getLdown() + 1);
			}
			if (income_type == 5) {
				log.setLdfull(log.getLdfull() + 1);
			}
			// Install and open stay at 1 however often these events repeat.
			if (income_type == 6) {
				log.setLdinstall(1);
			}
			if (income_type == 7) {
				log.setLdopen(1);
			}
			if (income_type == 9) {
				log.setShare(log.getShare() + 1);
			}
			if(income_type == 8){
				log.setSignup(log.getSignup()+1);
			}
			if (income_type == 10) {
				log.setShareclick(log.getShareclick() + 1);
			}

			this.UpdateLog(log);
		}
		List<Log> list = this.getLogList(todey);
		for (Log olog : list) {
			System.out.println(olog.toString());
		}
	}

	public static void InsertLog(Context context, String ad_id, int income_type, int from) {
		LoggerDAO loger = new LoggerDAO(context);
		loger.AddLogger(ad_id, income_type, from);

	}

}
