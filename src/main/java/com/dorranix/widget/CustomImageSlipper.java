package com.dorranix.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorranix.R;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.Advert;
import com.dorranix.service.BaiLockService;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * 锁屏广告：shows the lock-screen adverts (BaiLockService.sLockAdvertList) one at a time. The lock
 * screen hands on its vertical drags: up shows the next advert, down the previous one. Every
 * advert shown is sent to the main handler with "key" (advert id) and "position".
 */
public class CustomImageSlipper extends RelativeLayout {
	/** position: adverts before and after this one */
	public static final int POSITION_BOTH = 0;
	/** position: only adverts before (last advert) */
	public static final int POSITION_UP = 1;
	/** position: only adverts after (first advert) */
	public static final int POSITION_DOWN = 2;
	/** position: the only advert */
	public static final int POSITION_NONE = 3;

	ImageView slipLayout;

	private Handler mainHandler = null;
	private int MSG;

	private List<Advert> mAdvertList = new ArrayList<Advert>();
	private int mCurrent = 0;

	private int lastY;

	public CustomImageSlipper(Context context) {
		super(context);
		initView(context);
	}

	public CustomImageSlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CustomImageSlipper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.custom_image_slip, this);
		slipLayout = (ImageView) findViewById(R.id.slip_layout);
	}

	public void setMainHandler(Handler handler, int msg) {
		mainHandler = handler;
		MSG = msg;
	}

	/**
	 * Takes a copy of the current lock-screen adverts and shows the first. False when there is
	 * none to show.
	 */
	public boolean freshAdvertList() {
		if (BaiLockService.sLockAdvertList == null
				|| BaiLockService.sLockAdvertList.size() == 0) {
			return false;
		}
		mAdvertList = new ArrayList<Advert>(BaiLockService.sLockAdvertList);
		mCurrent = 0;
		showAdvert();
		return true;
	}

	/** 按下时的坐标. Only y counts: only vertical drags are handed on. */
	public void setlastXY(int x, int y) {
		lastY = y;
	}

	/** The lock screen's vertical drag: the advert follows the finger, and turns on release. */
	public void doProxyTouch(MotionEvent event) {
		int dy = (int) event.getY() - lastY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			slipLayout.setTranslationY(dy);
			break;
		case MotionEvent.ACTION_UP:
			slipLayout.setTranslationY(0);
			if (dy < 0 && mCurrent < mAdvertList.size() - 1) {
				mCurrent++;
				showAdvert();
			} else if (dy > 0 && mCurrent > 0) {
				mCurrent--;
				showAdvert();
			}
			break;
		default:
			break;
		}
	}

	private void showAdvert() {
		Advert advert = mAdvertList.get(mCurrent);
		String image = advert.getAdvert_cover_logo();
		image = image.substring(image.lastIndexOf("/") + 1);
		new HttpImageCache(getContext(), SystemSetting.SERVICE_ALIYUN_IMAGE_URL + image)
				.into(slipLayout);

		int position;
		if (mAdvertList.size() == 1) {
			position = POSITION_NONE;
		} else if (mCurrent == 0) {
			position = POSITION_DOWN;
		} else if (mCurrent == mAdvertList.size() - 1) {
			position = POSITION_UP;
		} else {
			position = POSITION_BOTH;
		}
		if (mainHandler != null) {
			Message msg = mainHandler.obtainMessage(MSG);
			Bundle bundle = new Bundle();
			bundle.putString("key", advert.getAdvert_id());
			bundle.putInt("position", position);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}

	public void destroy() {
		mainHandler = null;
		mAdvertList.clear();
	}
}
