/*
 * ORMLite entity for the appsignup table: one signup record for an advert and a user, with the
 * app's name, package name, logo and two income strings. It is Serializable, so a whole record can
 * be handed between components. String columns default to empty both in the schema and in Java, so
 * a new object and a row saved without those values agree. signup_type and user_id have setters
 * but no getters here.
 */
package com.dorranix.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 应用报名（签到）记录
 */
@DatabaseTable(tableName="appsignup")
public class AppSignup implements Serializable {

	/**
	 * Fixed at 1 so serialized instances stay readable after compatible class changes; changing it
	 * makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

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
	 * 报名日期 yyyy-MM-dd
	 */
	@DatabaseField(columnName="income_date", defaultValue="")
	private String income_date = "";

	/**
	 * 报名类型
	 */
	@DatabaseField
	private int signup_type;

	/**
	 * 报名次数
	 */
	@DatabaseField
	private int times;

	/**
	 * 报名来源
	 */
	@DatabaseField
	private int signfrom;

	/**
	 * 用户id
	 */
	@DatabaseField(defaultValue="")
	private String user_id = "";

	/**
	 * 图标
	 */
	@DatabaseField(defaultValue="")
	private String adlogo = "";

	/**
	 * 报名收益
	 */
	@DatabaseField(defaultValue="")
	private String adsignincome = "";

	/**
	 * 报名任务收益
	 */
	@DatabaseField(defaultValue="")
	private String adsignincomeum = "";

	/**
	 * 应用名称
	 */
	@DatabaseField(defaultValue="")
	private String adname = "";

	/**
	 * 应用包名
	 */
	@DatabaseField(columnName="adpackname", defaultValue="")
	private String adpackname = "";

	public String getAd_id() {
		return ad_id;
	}

	public void setAd_id(String ad_id) {
		this.ad_id = ad_id;
	}

	/**
	 * Text in zero-padded yyyy-MM-dd form, so comparing two such strings lexically gives the same
	 * order as comparing the dates.
	 */
	public String getIncome_date() {
		return income_date;
	}

	public void setIncome_date(String income_date) {
		this.income_date = income_date;
	}

	public void setSignup_type(int signup_type) {
		this.signup_type = signup_type;
	}

	/**
	 * Plain int count with no bounds check; a caller that raises it must read it, add, and set it
	 * back.
	 */
	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public int getSignfrom() {
		return signfrom;
	}

	public void setSignfrom(int signfrom) {
		this.signfrom = signfrom;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getAdlogo() {
		return adlogo;
	}

	public void setAdlogo(String adlogo) {
		this.adlogo = adlogo;
	}

	public String getAdsignincome() {
		return adsignincome;
	}

	public void setAdsignincome(String adsignincome) {
		this.adsignincome = adsignincome;
	}

	public String getAdsignincomeum() {
		return adsignincomeum;
	}

	public void setAdsignincomeum(String adsignincomeum) {
		this.adsignincomeum = adsignincomeum;
	}

	public String getAdname() {
		return adname;
	}

	public void setAdname(String adname) {
		this.adname = adname;
	}

	public String getAdpackname() {
		return adpackname;
	}

	public void setAdpackname(String adpackname) {
		this.adpackname = adpackname;
	}
}
