/*
 * Shows the same proportional progress bar built from the layout_progress_normal resource, keeping
 * no Context field of its own. The caller passes progress, max and a pixel width to setProgress,
 * which redraws at once. The filled view and both end images are hidden until progress is above
 * zero.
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
public class LayoutProgressNormal extends LinearLayout {

	RelativeLayout rlProgress;
	View pbProgress;
	ImageView ivProgressLeft;
	ImageView ivProgressRight;
	int screenWidth, screenHeight;
	private int mProgress;
	private int mMax;
	int mProgressStepWidth;
	private static final String TAG = LayoutProgressNormal.class.getName();

	public LayoutProgressNormal(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_progress_normal, this);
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
		// A max of 0 leaves the views as they are and keeps the division below from running.
		if (mMax != 0) {
			if (mProgress == 0) {
				pbProgress.setVisibility(View.GONE);
				ivProgressLeft.setVisibility(View.GONE);
				ivProgressRight.setVisibility(View.GONE);
			} else {
				pbProgress.setVisibility(View.VISIBLE);
				ivProgressLeft.setVisibility(View.VISIBLE);
				ivProgressRight.setVisibility(View.VISIBLE);

				// The usable width is the given width less 10dp; at density 2, a width of 720px
				// minus 20px leaves 700.
				int rlProgressWidth = screenWidth - SystemInfo.dip2px(getContext(), 10.0F);
				Log.i(TAG,rlProgressWidth+"|"+screenWidth);
				
				// getLayoutParams must return RelativeLayout params, so pbProgress has to be a
				// direct child of a RelativeLayout.
				RelativeLayout.LayoutParams rp = (android.widget.RelativeLayout.LayoutParams) pbProgress
						.getLayoutParams();

				
				if (mProgress == mMax) {
					mProgressStepWidth = rlProgressWidth;
				} else {
					// Integer math truncates: 1 of 3 with 700px gives 700/3 = 233px. When progress
					// equals max, the bar takes exactly the full width.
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
