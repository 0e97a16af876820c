/*
 * A compound view that inflates item_advert_top into itself and exposes three setters, which write
 * text into its share, view and download labels. Every constructor calls initView, so the labels
 * are found before any setter can run.
 */
package com.dorranix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorranix.R;

/**
 * 广告详情顶部：分享、浏览、下载各得多少块糖。
 */
public class AdvertTopTitleItem extends LinearLayout {
	TextView shareText;
	TextView viewText;
	TextView downloadText;

	public AdvertTopTitleItem(Context context) {
		super(context);
		initView(context);
	}

	public AdvertTopTitleItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AdvertTopTitleItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the layout's views to this LinearLayout, so the
		// findViewById calls below search them; an id missing from the layout leaves that field
		// null, and its setter would then throw.
		mInflater.inflate(R.layout.item_advert_top, this);

		shareText = (TextView) findViewById(R.id.advert_share_text);
		viewText = (TextView) findViewById(R.id.advert_view_text);
		downloadText = (TextView) findViewById(R.id.advert_download_text);
	}

	public void setshareIncome(String text) {
		shareText.setText(text);
	}

	public void setViewIncome(String text) {
		viewText.setText(text);
	}

	public void setDownloadIncome(String text) {
		downloadText.setText(text);
	}
}
