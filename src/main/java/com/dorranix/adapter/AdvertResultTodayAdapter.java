/*
 * Shows AdvertResult rows for the today view with a logo, a name and an income figure, using a
 * separate layout and income view id. The logo always comes from the server, from the file name
 * part of the small-logo value. No names get special treatment. The list starts empty and is
 * replaced through setAdvertReulstArray.
 */
package com.dorranix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.AdvertResult;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class AdvertResultTodayAdapter extends BaseAdapter {


	private Context context;
	private LayoutInflater inflater;

	/**
	 * With this empty default, getCount returns 0 until a list is set.
	 */
	private List<AdvertResult> advertList = new ArrayList<AdvertResult>();
	
	public void setAdvertReulstArray(List<AdvertResult> advertList) {
		this.advertList = advertList;
	}

	public AdvertResultTodayAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return advertList.size();
	}

	@Override
	public Object getItem(int position) {
		return advertList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			System.out.println(position);
			convertView = this.inflater.inflate(R.layout.item_income_today_detail,
					null);
			viewHolder = new ViewHolder();
			viewHolder.advertLogo = (ImageView) convertView.findViewById(R.id.item_logo);
			viewHolder.advertName = (TextView) convertView.findViewById(R.id.item_advert_name);
			viewHolder.advertCount = (TextView) convertView.findViewById(R.id.item_advert_income);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			AdvertResult result = advertList.get(position);
			viewHolder.advertName.setText(result.getAdvert_name());
			// The income is wrapped in fixed label text, so an income of 5 shows as the label,
			// then 5, then the suffix.
			viewHolder.advertCount.setText("收益：" + result.getAdvert_income() + "块糖");

			// A null value makes the substring call below throw. The exception is caught, and the
			// row keeps its name and income but its logo is not touched.
			String imgUrl = result.getAdvert_small_logo();
			// Cuts at the last "/". With no "/", lastIndexOf is -1 and the
			// whole value is kept, so "a/b.png" becomes "b.png".
			imgUrl = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
			// An empty file name, for example from a value ending in "/", skips loading and leaves
			// the ImageView as it was.
			if (!TextUtils.isEmpty(imgUrl)) {
				HttpImageCache image = new HttpImageCache(context,
						SystemSetting.SERVICE_ALIYUN_IMAGE_URL + imgUrl);
				image.into(viewHolder.advertLogo);
			}
		} catch (Exception e) {
			// This only resets the exception's stack trace; nothing is logged, and the row is
			// returned as far as it was bound.
			e.fillInStackTrace();
		}
		return convertView;
	}

	static class ViewHolder {
		public ImageView advertLogo;
		public TextView advertName;
		public TextView advertCount;
	}

}
