/*
 * A clickable list row with left text, an optional left image and right text, plus control over
 * the right icon's visibility and the right arrow's image and visibility. Taps on the right text,
 * the arrow or the row send one message code to the handler set by setMainHandler; without a
 * handler they do nothing.
 */
package com.dorranix.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorranix.R;

public class IncomeTodayItem extends RelativeLayout implements
		View.OnClickListener {
	TextView leftText;
	TextView rightText;

	ImageView leftImage;
	ImageView rightIconImage;

	ImageView imageRight;

	private Handler mainHandler = null;

	private int MSG;

	public IncomeTodayItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.item_today_income_list, this);

		leftText = (TextView) findViewById(R.id.item_left_text);
		rightText = (TextView) findViewById(R.id.item_right_text);
		leftImage = (ImageView) findViewById(R.id.item_left_image);
		rightIconImage = (ImageView) findViewById(R.id.item_right_image);

		rightText.setOnClickListener(this);
		imageRight = (ImageView) findViewById(R.id.imageRight);
		imageRight.setOnClickListener(this);
		this.setOnClickListener(this);
	}

	public void setLeftText(String text) {
		leftText.setText(text);
	}

	public void setLeftImage(int soruce) {
		// Negative means no left image, so the left text's margins are zeroed instead; this needs
		// the text's parent to be a LinearLayout.
		if (soruce < 0) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) leftText.getLayoutParams();
			lp.setMargins(0, 0, 0, 0);
			leftText.setLayoutParams(lp);
		} else {
			leftImage.setImageResource(soruce);
			leftImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void showRightIconImage(int visiable) {
		rightIconImage.setVisibility(visiable);
	}

	public void showRightArrowImage(int visiable) {
		imageRight.setVisibility(visiable);
	}

	public void settingRightArrowImage(int resId) {
		imageRight.setImageResource(resId);
	}

	public void setRightText(String text) {
		rightText.setText(text);
	}

	public void setLeftTextSize(int TextSize) {
		// Left text size is in sp.
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSize);
		;
	}

	public void setLeftTextStyle(boolean isbold) {

		TextPaint paint = leftText.getPaint();
		paint.setFakeBoldText(isbold);
	}

	public void setLeftTextColor(int color) {
		leftText.setTextColor(color);
	}

	/**
	 * Sets the right text size in TextView's default sp unit.
	 */
	public void setRightTextStyle(int TextSize) {
		rightText.setTextSize(TextSize);
	}

	/**
	 * msg is the what code sent for every tap; it stays 0 until this call.
	 */
	public void setMainHandler(Handler handler, int msg) {
		mainHandler = handler;
		MSG = msg;
	}

	@Override
	public void onClick(View v) {
		if (mainHandler != null) {
			mainHandler.obtainMessage(MSG).sendToTarget();
		}

	}
}
