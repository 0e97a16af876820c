/*
 * Holds one row of an income breakdown as four text fields: name, income, count and small logo.
 * Each field starts as the empty string, so a field that was never set reads back as "" rather
 * than null.
 */
package com.dorranix.pojo;

/**
 * 收益明细的一行
 */
public class AdvertResult {

	private String advert_name = "";

	private String advert_income = "";

	private String advert_count = "";

	private String advert_small_logo = "";

	public String getAdvert_name() {
		return advert_name;
	}

	public void setAdvert_name(String advert_name) {
		this.advert_name = advert_name;
	}

	public String getAdvert_income() {
		return advert_income;
	}

	public void setAdvert_income(String advert_income) {
		this.advert_income = advert_income;
	}

	public void setAdvert_count(String advert_count) {
		this.advert_count = advert_count;
	}

	public String getAdvert_small_logo() {
		return advert_small_logo;
	}

	public void setAdvert_small_logo(String advert_small_logo) {
		this.advert_small_logo = advert_small_logo;
	}
}
