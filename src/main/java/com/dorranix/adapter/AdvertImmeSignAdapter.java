/*
 * Fills list rows from AppSignup records, each with a logo, the ad name, an income figure and an
 * open button. The list comes from setSigntList and the Handler and message code from
 * setMainHandler. The list must be set before the adapter is shown, since getCount reads it
 * directly, and the handler must be set before any button is clicked. A click packs the row's
 * record and the sign-up action into a Bundle and posts it to that Handler, which does the rest.
 */
package com.dorranix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dorranix.pojo.AppSignup;
import com.dorranix.util.SystemSetting;

import java.util.List;

@SuppressLint("InflateParams")
public class AdvertImmeSignAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;

	/**
	 * These strings are values for the "action" Bundle key; the click listener here only ever
	 * sends ACTIOIN_SIGNUP.
	 */
	public static final String ACTIOIN_SIGNUP = "ACTIOIN_SIGN_UP";
	public static final String ACTIOIN_TASK = "ACTIOIN_DO_TASK";
	public static final String ACTIOIN_SHARE = "ACTIOIN_SHARE";
	private Handler mainHandler = null;
	int MSG;

	private List<AppSignup> mSignuplist;
	private int mShowtype;

	/**
	 * Keeps the caller's list itself, so later changes to it show once the adapter is notified.
	 */
	public void setSigntList(List<AppSignup> signtList) {
		this.mSignuplist = signtList;
	}

	public void setMainHandler(Handler handler, int msg) {
		this.mainHandler = handler;
		MSG = msg;
	}

	public AdvertImmeSignAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mSignuplist.size();
	}

	@Override
	public Object getItem(int position) {
		return mSignuplist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a record when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = this.inflater.inflate(
					R.layout.item_income_detail_imme, null);
			viewHolder = new ViewHolder();
			viewHolder.advertLogo = (ImageView) convertView
					.findViewById(R.id.item_logo);
			viewHolder.advertName = (TextView) convertView
					.findViewById(R.id.item_advert_name);
			viewHolder.advertCount = (TextView) convertView
					.findViewById(R.id.item_advert_count);
			viewHolder.btgetIn = (TextView) convertView
					.findViewById(R.id.btgetIn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Any exception while binding is caught and logged, and the row is returned as far as it got.
		try {
			AppSignup signup = mSignuplist.get(position);
			viewHolder.advertName.setText(signup.getAdname());
			// A Signfrom of 2 takes the income from getAdsignincome; any other value uses
			// getAdsignincomeum.
			if (signup.getSignfrom() == 2) {
				viewHolder.advertCount.setText("收益：" + signup.getAdsignincome()
						+ "块糖");
			} else {
				viewHolder.advertCount.setText("收益："
						+ signup.getAdsignincomeum() + "块糖");
			}

			String imageName = signup.getAdlogo();
			if (!TextUtils.isEmpty(imageName)) {
				// Keeps only the part after the last "/" and appends it to the image base URL, so
				// "ads/x/logo.png" loads "logo.png".
				String cFileName = imageName.substring(imageName
						.lastIndexOf("/") + 1);
				HttpImageCache cache = new HttpImageCache(context,
						SystemSetting.SERVICE_ALIYUN_IMAGE_URL + cFileName);
				cache.into(viewHolder.advertLogo);
			} else {
				// Clearing the image stops a recycled row from showing the logo of the item it
				// held before.
				viewHolder.advertLogo.setImageDrawable(null);
			}

			viewHolder.btgetIn.setText(context
					.getString(R.string.app_advert_open));
			// Each bind sets a new listener, replacing the previous item's listener on a recycled
			// row.
			viewHolder.btgetIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = mainHandler.obtainMessage(MSG);
					Bundle bund = new Bundle();
					// The record is read again at click time, so it is whatever the list holds at
					// that position then.
					AppSignup sigup = mSignuplist.get(position);
					bund.putString("action", ACTIOIN_SIGNUP);
					bund.putSerializable("sigup", sigup);
					msg.setData(bund);
					msg.sendToTarget();
				}
			});
		} catch (Exception e) {
			Log.e("AdvertImmeSignAdapter", "bind failed at position " + position, e);
		}
		return convertView;
	}

	static class ViewHolder {
		public ImageView advertLogo;
		public TextView advertName;
		public TextView advertCount;
		public TextView btgetIn;
	}
}
