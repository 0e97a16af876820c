/*
 * Describes one download: source url, local file name, size, progress percentage, speed and
 * status, keyed by an id that is also the advert id. It is Serializable so it can be passed whole
 * between components. id, url, name and appName are fixed by the constructor and have getters
 * only, while from, length, finish, speed, status and isdone can be changed through setters.
 */
package com.dorranix.pojo;

import java.io.Serializable;

/**
 * 下载文件信息
 */
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 广告id，也作通知id
	 */
	private int id;
	private String url;
	/**
	 * 本地文件名（BaseLocalPath/download/ 下）
	 */
	private String name;
	private String appName;
	/**
	 * 来源：1-3 日志来源，4 报名页，5 引导页
	 */
	private int from;
	/**
	 * 文件长度（字节）
	 */
	private int length;
	/**
	 * 完成百分比
	 */
	private int finish;
	/**
	 * 速度 KB/s
	 */
	private int speed;
	/**
	 * 状态：0 未下载，1 下载中，2 暂停，3 已下载，4 已安装，13 安装包在 assets 中
	 */
	private int status;
	/**
	 * 为 true 时不发进度广播和通知（引导页下载）
	 */
	private boolean isdone;
	private boolean isfaild;
	private Advert mAdvert;
	private AppSignup mSignup;

	/**
	 * finish is a percentage, not a byte count: a file of length 2000 with 500 bytes received has
	 * finish 25.
	 */
	public FileInfo(int id, String url, String name, String appName, int from, int length, int finish) {
		this.id = id;
		this.url = url;
		this.name = name;
		this.appName = appName;
		this.from = from;
		this.length = length;
		this.finish = finish;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getAppName() {
		return appName;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Length is an int, so sizes above Integer.MAX_VALUE bytes (about 2 GB) cannot be represented.
	 */
	public void setLength(int length) {
		this.length = length;
	}

	public int getFinish() {
		return finish;
	}

	public void setFinish(int finish) {
		this.finish = finish;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isIsdone() {
		return isdone;
	}

	public void setIsdone(boolean isdone) {
		this.isdone = isdone;
	}

	public void setIsfaild(boolean isfaild) {
		this.isfaild = isfaild;
	}

	public void setmAdvert(Advert mAdvert) {
		this.mAdvert = mAdvert;
	}

	public void setmSignup(AppSignup mSignup) {
		this.mSignup = mSignup;
	}
}
