/*
 * Keeps the lock screen's clock, date and weekday text current. The constructor finds the three
 * views in the given activity, fills them once with refreshDate and then registers a receiver on
 * the given context. Each time broadcast rewrites all three views from the current time. The
 * receiver stays registered until unregisterComponent, which the owner must call before its
 * context is torn down.
 */
package com.dorranix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 锁屏上的时间、日期和星期: fills the lock layout's time, date and week views and keeps them
 * current from the system's time broadcasts until unregisterComponent.
 */
public class StatusViewManager {
	private Context mContext;
	private TextView mTimeView;
	private TextView mDateView;
	private TextView mWeekView;
	/**
	 * A null value means no receiver is registered; unregisterComponent relies on this to run only
	 * once.
	 */
	private BroadcastReceiver mTimeReceiver = null;

	public StatusViewManager(Activity activity, Context context) {
		mContext = context;
		mTimeView = (TextView) activity.findViewById(R.id.time);
		mDateView = (TextView) activity.findViewById(R.id.date);
		mWeekView = (TextView) activity.findViewById(R.id.week);
		refreshDate();
		registerComponent();
	}

	private void registerComponent() {
		mTimeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshDate();
			}
		};
		IntentFilter filter = new IntentFilter();
		// TIME_TICK arrives every minute. The other two actions cover manual clock and time zone
		// changes, which would otherwise leave the text stale until the next tick.
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		mContext.registerReceiver(mTimeReceiver, filter);
	}

	/** Stops the updates; safe to call more than once. */
	public void unregisterComponent() {
		if (mTimeReceiver != null) {
			mContext.unregisterReceiver(mTimeReceiver);
			mTimeReceiver = null;
		}
	}

	private void refreshDate() {
		Date now = new Date();
		// The "HH" pattern gives 24-hour time, for example "09:05" or "21:05".
		mTimeView.setText(DateFormat.format("HH:mm", now));
		mDateView.setText(DateFormat.format("yyyy年M月d日", now));
		// Locale.CHINA gives the Chinese weekday name, for example 星期一, whatever the device
		// language.
		mWeekView.setText(new SimpleDateFormat("EEEE", Locale.CHINA).format(now));
	}
}
