/*
 * Shows AdvertResult rows with a logo, a name and an income figure. Three raw names, "exam",
 * "rule" and "inviter", get a built-in icon and a fixed display title in place of the name. Any
 * other name clears the icon. After that, a non-empty small-logo value loads an image from the
 * server into the same view. The list starts empty and is replaced through setAdvertReulstArray.
 */
package com.dorranix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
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
public class AdvertResultAdapter extends BaseAdapter {


	private Context context;
	private LayoutInflater inflater;

	/**
	 * Starts empty so that getCount returns 0 before the setter is called; passing null to the
	 * setter would make getCount throw.
	 */
	private List<AdvertResult> advertList = new ArrayList<AdvertResult>();
	
	public void setAdvertReulstArray(List<AdvertResult> advertList) {
		this.advertList = advertList;
	}

	public AdvertResultAdapter(Context context) {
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
			convertView = this.inflater.inflate(R.layout.item_income_detail,
					null);
			viewHolder = new ViewHolder();
			viewHolder.advertLogo = (ImageView) convertView.findViewById(R.id.item_logo);
			viewHolder.advertName = (TextView) convertView.findViewById(R.id.item_advert_name);
			viewHolder.advertCount = (TextView) convertView.findViewById(R.id.item_advert_count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Failures are logged, and the row keeps whatever was set before the exception.
		try {
			AdvertResult result = advertList.get(position);
			// The raw name is set first and then replaced below for the three special names.
			viewHolder.advertName.setText(result.getAdvert_name());
			viewHolder.advertCount.setText("收益：" + result.getAdvert_income() + "块糖");
			Log.i("advertCount收益", String.valueOf(result.getAdvert_income()));
			// The comparison uses the raw name from the record, not the text already shown.
			if("exam".equals(result.getAdvert_name())) {
				viewHolder.advertLogo.setImageResource(R.drawable.icon_imme_exam);
				viewHolder.advertName.setText("分班考试");
			} else if ("rule".equals(result.getAdvert_name())) {
				viewHolder.advertLogo.setImageResource(R.drawable.icon_imme_entrance);
				viewHolder.advertName.setText("新生手册");
			} else if ("inviter".equals(result.getAdvert_name())) {
				viewHolder.advertLogo.setImageResource(R.drawable.icon_imme_inviter);
				viewHolder.advertName.setText("邀请收获");
			} else {
				// Clears the icon for other names so that a recycled row does not keep a previous
				// row's icon.
				viewHolder.advertLogo.setImageDrawable(null);
			}

			String logoPNG = result.getAdvert_small_logo();
			// This runs after the name check, so a non-empty small logo also replaces a built-in
			// icon. The file name after the last "/" is appended to the image base URL.
			if (!TextUtils.isEmpty(logoPNG)) {
				String cFileName = logoPNG.substring(logoPNG
						.lastIndexOf("/") + 1);
				HttpImageCache cache = new HttpImageCache(context,
						SystemSetting.SERVICE_ALIYUN_IMAGE_URL + cFileName);
				cache.into(viewHolder.advertLogo);
			}
		} catch (Exception e) {
			Log.e("AdvertResultAdapter", "bind failed at " + position, e);
		}
		return convertView;
	}

	/**
	 * Caches the three child views on the row as its tag, so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		public ImageView advertLogo;
		public TextView advertName;
		public TextView advertCount;
	}

}
