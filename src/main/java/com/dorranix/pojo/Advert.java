/*
 * An ORMLite entity for the advert table in advert.db, mapping one advert's text, income, type and
 * budget fields. Java field names serve as column names, except for the fields that set
 * columnName, such as ad_income, ad_type, ad_task and ad_apkname. The accessors only read and
 * write the fields. compareTo orders adverts from the highest income to the lowest, so sorting a
 * list puts the best-paying advert first.
 */
package com.dorranix.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 广告实体；排序按收益从高到低
 */
@DatabaseTable(tableName="advert")
public class Advert implements Serializable, Comparable<Advert> {

	private static final long serialVersionUID = 1L;

	/**
	 * 数据库自增编号
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * 服务器广告id
	 */
	@DatabaseField(columnName="advert_id", defaultValue="", index = true)
	private String advert_id = "";

	/**
	 * 广告名称
	 */
	@DatabaseField(defaultValue="")
	private String advert_name = "";

	/**
	 * 图标文件名
	 */
	@DatabaseField(defaultValue="")
	private String advert_logo = "";

	/**
	 * 下载或网页地址，最后一段为安装包文件名
	 */
	@DatabaseField(defaultValue="")
	private String advert_weburl = "";

	/**
	 * 应用包名
	 */
	@DatabaseField(columnName="ad_apkname", defaultValue="")
	private String advert_packagename = "";

	/**
	 * 图片列表（逗号分隔）
	 */
	@DatabaseField(defaultValue="")
	private String advert_imagelist = "";

	/**
	 * 锁屏大图
	 */
	@DatabaseField(defaultValue="")
	private String advert_cover_logo = "";

	/**
	 * 推荐语
	 */
	@DatabaseField(defaultValue="")
	private String advert_tuijian = "";

	/**
	 * 简介
	 */
	@DatabaseField(defaultValue="")
	private String advert_introduction = "";

	/**
	 * 下载任务说明（"a|b|c"）
	 */
	@DatabaseField(defaultValue="")
	private String advert_download_task_specification = "";

	/**
	 * 糖果任务说明
	 */
	@DatabaseField(defaultValue="")
	private String advert_candy_task_specification = "";

	/**
	 * 收益
	 */
	@DatabaseField(columnName="ad_income")
	private int advert_income;

	/**
	 * 下载收益
	 */
	@DatabaseField
	private int advert_download_income;

	/**
	 * 分享收益
	 */
	@DatabaseField
	private int advert_share_income;

	/**
	 * 分享点击收益
	 */
	@DatabaseField
	private int advert_share_click_income;

	/**
	 * 类型：1 网页，2 应用下载，3 INMOBI
	 */
	@DatabaseField(columnName="ad_type")
	private int advert_type;

	/**
	 * 报名次数
	 */
	@DatabaseField
	private int advert_signup_count;

	/**
	 * 报名收益
	 */
	@DatabaseField
	private int advert_signup_income;

	/**
	 * 报名任务收益
	 */
	@DatabaseField
	private int advert_signup_taks_income;

	/**
	 * 1 为当前任务应用
	 */
	@DatabaseField(columnName="ad_task")
	private int adver_task;

	/**
	 * 使用时长
	 */
	@DatabaseField
	private int advert_using_time;

	/**
	 * 大小（MB）
	 */
	@DatabaseField
	private float advert_size;

	/**
	 * 每日预算
	 */
	@DatabaseField
	private int advert_yusuan_daily;

	/**
	 * 已用预算
	 */
	@DatabaseField
	private int advert_yusuan_used;

	/**
	 * 报名来源
	 */
	@DatabaseField
	private int from;

	/**
	 * 收益类型：2 普通打开，3 任务打开
	 */
	@DatabaseField
	private int incometype;

	/**
	 * This is the server's id, which is distinct from the generated local id, and it is stored in
	 * the indexed column advert_id.
	 */
	public String getAdvert_id() {
		return advert_id;
	}

	public void setAdvert_id(String advert_id) {
		this.advert_id = advert_id;
	}

	public String getAdvert_name() {
		return advert_name;
	}

	public void setAdvert_name(String advert_name) {
		this.advert_name = advert_name;
	}

	/**
	 * The file name only; SettingHome-style screens join such names to the image host address
	 * before loading.
	 */
	public String getAdvert_logo() {
		return advert_logo;
	}

	public void setAdvert_logo(String advert_logo) {
		this.advert_logo = advert_logo;
	}

	/**
	 * Holds a web page address or a download address. The last path segment is used as the package
	 * file's name.
	 */
	public String getAdvert_weburl() {
		return advert_weburl;
	}

	public void setAdvert_weburl(String advert_weburl) {
		this.advert_weburl = advert_weburl;
	}

	/**
	 * Stored in the column ad_apkname, not under the field's name.
	 */
	public String getAdvert_packagename() {
		return advert_packagename;
	}

	public void setAdvert_packagename(String advert_packagename) {
		this.advert_packagename = advert_packagename;
	}

	/**
	 * A single comma-separated string; splitting it into images is up to the caller.
	 */
	public String getAdvert_imagelist() {
		return advert_imagelist;
	}

	public void setAdvert_imagelist(String advert_imagelist) {
		this.advert_imagelist = advert_imagelist;
	}

	public String getAdvert_cover_logo() {
		return advert_cover_logo;
	}

	public void setAdvert_cover_logo(String advert_cover_logo) {
		this.advert_cover_logo = advert_cover_logo;
	}

	public String getAdvert_tuijian() {
		return advert_tuijian;
	}

	public void setAdvert_tuijian(String advert_tuijian) {
		this.advert_tuijian = advert_tuijian;
	}

	public String getAdvert_introduction() {
		return advert_introduction;
	}

	public void setAdvert_introduction(String advert_introduction) {
		this.advert_introduction = advert_introduction;
	}

	/**
	 * One string with parts separated by "|", kept unsplit.
	 */
	public String getAdvert_download_task_specification() {
		return advert_download_task_specification;
	}

	public void setAdvert_download_task_specification(String advert_download_task_specification) {
		this.advert_download_task_specification = advert_download_task_specification;
	}

	public String getAdvert_candy_task_specification() {
		return advert_candy_task_specification;
	}

	public void setAdvert_candy_task_specification(String advert_candy_task_specification) {
		this.advert_candy_task_specification = advert_candy_task_specification;
	}

	/**
	 * Stored in the column ad_income. This value alone decides the sort order in compareTo.
	 */
	public int getAdvert_income() {
		return advert_income;
	}

	public void setAdvert_income(int advert_income) {
		this.advert_income = advert_income;
	}

	public int getAdvert_download_income() {
		return advert_download_income;
	}

	public void setAdvert_download_income(int advert_download_income) {
		this.advert_download_income = advert_download_income;
	}

	public int getAdvert_share_income() {
		return advert_share_income;
	}

	public void setAdvert_share_income(int advert_share_income) {
		this.advert_share_income = advert_share_income;
	}

	public int getAdvert_share_click_income() {
		return advert_share_click_income;
	}

	public void setAdvert_share_click_income(int advert_share_click_income) {
		this.advert_share_click_income = advert_share_click_income;
	}

	/**
	 * Stored in the column ad_type.
	 */
	public int getAdvert_type() {
		return advert_type;
	}

	public void setAdvert_type(int advert_type) {
		this.advert_type = advert_type;
	}

	public int getAdvert_signup_count() {
		return advert_signup_count;
	}

	public void setAdvert_signup_count(int advert_signup_count) {
		this.advert_signup_count = advert_signup_count;
	}

	public int getAdvert_signup_income() {
		return advert_signup_income;
	}

	public void setAdvert_signup_income(int advert_signup_income) {
		this.advert_signup_income = advert_signup_income;
	}

	public int getAdvert_signup_taks_income() {
		return advert_signup_taks_income;
	}

	public void setAdvert_signup_taks_income(int advert_signup_taks_income) {
		this.advert_signup_taks_income = advert_signup_taks_income;
	}

	/**
	 * Stored in the column ad_task. The field's name is spelt without a t, and the accessors keep
	 * that spelling.
	 */
	public int getAdver_task() {
		return adver_task;
	}

	public void setAdver_task(int adver_task) {
		this.adver_task = adver_task;
	}

	public void setAdvert_using_time(int advert_using_time) {
		this.advert_using_time = advert_using_time;
	}

	/**
	 * Stored as a float, so a fractional size such as 12.5 is kept.
	 */
	public float getAdvert_size() {
		return advert_size;
	}

	public void setAdvert_size(float advert_size) {
		this.advert_size = advert_size;
	}

	/**
	 * The daily budget and the used budget are separate columns; nothing here compares them.
	 */
	public int getAdvert_yusuan_daily() {
		return advert_yusuan_daily;
	}

	public void setAdvert_yusuan_daily(int advert_yusuan_daily) {
		this.advert_yusuan_daily = advert_yusuan_daily;
	}

	public int getAdvert_yusuan_used() {
		return advert_yusuan_used;
	}

	public void setAdvert_yusuan_used(int advert_yusuan_used) {
		this.advert_yusuan_used = advert_yusuan_used;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	/**
	 * Holds one of the codes that the field comment lists; nothing here checks the value.
	 */
	public int getIncometype() {
		return incometype;
	}

	public void setIncometype(int incometype) {
		this.incometype = incometype;
	}

	@Override
	public int compareTo(Advert another) {
		// Positive when another has the higher income, so that advert sorts first. With this at 3
		// and another at 5 the result is 2, placing another ahead. Equal incomes give 0 and keep
		// no set order.
		return another.advert_income - advert_income;
	}
}
