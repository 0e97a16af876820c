/*
 * ORMLite entity for the usertoast table. Each row pairs a user id with the id of a task app that
 * user has completed. userId has only a setter, while appid can be read and written.
 */
package com.dorranix.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户已完成的任务应用
 */
@DatabaseTable(tableName="usertoast")
public class UserToast {

	/**
	 * 数据库自增编号
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * 用户id
	 */
	@DatabaseField(columnName="userId", defaultValue="")
	private String userId = "";

	/**
	 * 任务应用id
	 */
	@DatabaseField(defaultValue="")
	private String appid = "";

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}
}
