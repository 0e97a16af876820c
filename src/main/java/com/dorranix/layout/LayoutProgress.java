/*
 * Draws a horizontal progress bar whose filled view is sized in pixels from a progress/max pair
 * and a width supplied by the caller. setProgress stores all three values and redraws at once
 * through freshProgress. The bar and its two end images start hidden and stay hidden while
 * progress is zero.
 */
package com.dorranix.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorranix.R;
import com.dorranix.util.SystemInfo;

/**
 * 自定义进度条
 */
public class LayoutProgress extends LinearLayout {

	Context mContext;
	RelativeLayout rlProgress;
	View pbProgress;
	ImageView ivProgressLeft;
	ImageView ivProgressRight;
	int screenWidth, screenHeight;
	private int mProgress;
	private int mMax;
	int mProgressStepWidth;
	private static final String TAG = LayoutProgress.class.getName();

	public LayoutProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_progress, this);
		initView();
	}

	private void initView() {
		rlProgress = (RelativeLayout) findViewById(R.id.rlProgressParent);
		pbProgress = (View) findViewById(R.id.pbProgress);
		ivProgressLeft = (ImageView) findViewById(R.id.ivProgressLeft);
		ivProgressRight = (ImageView) findViewById(R.id.ivProgressRight);
		ivProgressLeft.setVisibility(View.GONE);
		ivProgressRight.setVisibility(View.GONE);
		pbProgress.setVisibility(View.GONE);
	}

	private void freshProgress() {
		// With max 0 nothing is changed, which also avoids a division by zero.
		if (mMax != 0) {
			if (mProgress == 0) {
				pbProgress.setVisibility(View.GONE);
				ivProgressLeft.setVisibility(View.GONE);
				ivProgressRight.setVisibility(View.GONE);
			} else {
				pbProgress.setVisibility(View.VISIBLE);
				ivProgressLeft.setVisibility(View.VISIBLE);
				ivProgressRight.setVisibility(View.VISIBLE);

				// The track is the caller's width minus 10dp; for example, 1080px minus 30px (10dp
				// at density 3) gives 1050.
				int rlProgressWidth = screenWidth - SystemInfo.dip2px(getContext(), 10.0F);
				Log.i(TAG,rlProgressWidth+"|"+screenWidth);
				
				// The cast needs pbProgress to sit directly inside a RelativeLayout in the
				// inflated layout.
				RelativeLayout.LayoutParams rp = (android.widget.RelativeLayout.LayoutParams) pbProgress
						.getLayoutParams();

				
				if (mProgress == mMax) {
					mProgressStepWidth = rlProgressWidth;
				} else {
					// Multiplying before dividing keeps integer precision: 3 of 10 gives 3*1050/10
					// = 315px, with the remainder truncated. When progress equals max, the full
					// width is used directly.
					mProgressStepWidth = mProgress * rlProgressWidth / mMax ;
				}
				Log.i("PROGRESS", rlProgressWidth+"|"+mProgressStepWidth);
				rp.width = mProgressStepWidth;
				pbProgress.setLayoutParams(rp);
			}
		}
	}

	public void setProgress(int progress, int max, int width) {
		mProgress = progress;
		mMax = max;
		screenWidth = width;
		freshProgress();
	}
}
