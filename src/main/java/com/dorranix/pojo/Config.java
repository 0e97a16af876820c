/*
 * ORMLite entity for the config table, one key/value string pair per row; the key is stored in
 * column tbkey, and toString renders a pair as key=value, e.g. user_id=abc.
 */
package com.dorranix.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 键值配置
 */
@DatabaseTable(tableName="config")
public class Config {

	/**
	 * 数据库自增编号
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName="tbkey", defaultValue="")
	private String key = "";

	@DatabaseField(defaultValue="")
	private String value = "";

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
