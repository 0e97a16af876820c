/*
 * ORMLite maps this class to the appinfo table, one row per advert and user with a record type.
 * The database assigns id on insert, so it is left unset when a row is built. The other three
 * columns are exposed only through setters.
 */
package com.dorranix.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 应用下载记录
 */
@DatabaseTable(tableName="appinfo")
public class AppInfo {

	/**
	 * 数据库自增编号
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * 广告id
	 */
	@DatabaseField(columnName="ad_id", defaultValue="")
	private String ad_id = "";

	/**
	 * 用户id
	 */
	@DatabaseField(defaultValue="")
	private String user_id = "";

	/**
	 * 记录类型：3 已下载
	 */
	@DatabaseField(columnName="app_type")
	private int app_type;

	public void setAd_id(String ad_id) {
		this.ad_id = ad_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setApp_type(int app_type) {
		this.app_type = app_type;
	}
}
