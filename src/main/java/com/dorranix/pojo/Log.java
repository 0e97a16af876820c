/*
 * ORMLite entity for the log table, one row of event counters per advert, date and source. The
 * counters are shown, left swipe, full screen, download started, download finished, installed,
 * opened, shared, share clicked and signed up. Each is an int column starting at zero. A setter
 * replaces the value, so raising a count means reading it, adding to it and setting it back.
 * toString joins the key fields and all ten counters with '|' into one line.
 */
package com.dorranix.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 广告事件计数，每个广告、日期、来源一行
 */
@DatabaseTable(tableName="log")
public class Log {

	/**
	 * 数据库自增编号
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * 日期 yyyy-MM-dd
	 */
	@DatabaseField(columnName="actime", defaultValue="")
	private String actime = "";

	/**
	 * 广告id
	 */
	@DatabaseField(columnName="adid")
	private int adid;

	/**
	 * 来源
	 */
	@DatabaseField(columnName="from")
	private int from;

	/**
	 * 计数：展示、左滑、全屏、下载、下载完成、安装、打开、分享、分享点击、报名
	 */
	@DatabaseField
	private int show;

	@DatabaseField
	private int left;

	@DatabaseField
	private int showfull;

	@DatabaseField
	private int ldown;

	@DatabaseField
	private int ldfull;

	@DatabaseField
	private int ldinstall;

	@DatabaseField
	private int ldopen;

	@DatabaseField
	private int share;

	@DatabaseField
	private int shareclick;

	@DatabaseField
	private int signup;

	/**
	 * ORMLite needs this no-argument constructor to create an instance before filling it from a
	 * row; all counters start at zero and actime at the empty string.
	 */
	public Log() {
	}

	/**
	 * Sets the date, the advert and the first nine counters. from and signup are not parameters
	 * and stay zero until set afterwards. id stays 0 until the database assigns it on insert.
	 */
	public Log(String actime, int adid, int show, int left, int showfull, int ldown, int ldfull, int ldinstall, int ldopen, int share, int shareclick) {
		this.actime = actime;
		this.adid = adid;
		this.show = show;
		this.left = left;
		this.showfull = showfull;
		this.ldown = ldown;
		this.ldfull = ldfull;
		this.ldinstall = ldinstall;
		this.ldopen = ldopen;
		this.share = share;
		this.shareclick = shareclick;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getActime() {
		return actime;
	}

	public int getAdid() {
		return adid;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getShow() {
		return show;
	}

	public void setShow(int show) {
		this.show = show;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getShowfull() {
		return showfull;
	}

	public void setShowfull(int showfull) {
		this.showfull = showfull;
	}

	public int getLdown() {
		return ldown;
	}

	public void setLdown(int ldown) {
		this.ldown = ldown;
	}

	public int getLdfull() {
		return ldfull;
	}

	public void setLdfull(int ldfull) {
		this.ldfull = ldfull;
	}

	public int getLdinstall() {
		return ldinstall;
	}

	public void setLdinstall(int ldinstall) {
		this.ldinstall = ldinstall;
	}

	public int getLdopen() {
		return ldopen;
	}

	public void setLdopen(int ldopen) {
		this.ldopen = ldopen;
	}

	public int getShare() {
		return share;
	}

	public void setShare(int share) {
		this.share = share;
	}

	public int getShareclick() {
		return shareclick;
	}

	public void setShareclick(int shareclick) {
		this.shareclick = shareclick;
	}

	public int getSignup() {
		return signup;
	}

	public void setSignup(int signup) {
		this.signup = signup;
	}

	@Override
	public String toString() {
		// Order is adid, actime, from, then the ten counters in column order; for adid 7, actime
		// D, from 1 and show 3 with everything else zero, the result is 7|D|1|3|0|0|0|0|0|0|0|0|0.
		return adid + "|" + actime + "|" + from + "|" + show + "|" + left + "|" + showfull + "|" + ldown + "|" + ldfull + "|" + ldinstall + "|" + ldopen + "|" + share + "|" + shareclick + "|" + signup;
	}
}
