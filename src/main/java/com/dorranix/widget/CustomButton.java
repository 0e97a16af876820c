/*
 * Compound icon-and-label button that inflates R.layout.button_custom into itself. Every
 * constructor runs initView, so both child fields are set before any setter runs.
 */
package com.dorranix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.util.SystemInfo;

/**
 * 图标加文字的按钮。The background comes from the caller (setBackgroundResource).
 */
public class CustomButton extends LinearLayout {
	ImageView buttonLogo;
	TextView buttonText;

	public CustomButton(Context context) {
		super(context);
		initView(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.button_custom, this);

		// Looked up under this after inflating with this as root; an id missing from button_custom
		// leaves the field null, and its setter then throws.
		buttonLogo = (ImageView) findViewById(R.id.button_logo);
		buttonText = (TextView) findViewById(R.id.buttin_text);
	}

	public void setButtonText(String text) {
		buttonText.setText(text);
	}

	public void setButtonImage(int resId) {
		buttonLogo.setImageResource(resId);
	}

	/** Icon size in dp. */
	public void setButtonImageStyle(int width, int height) {
		// These are the params the layout gave the icon. Only width and height change, each passed
		// through SystemInfo.dip2px. Setting them back lays the view out again.
		ViewGroup.LayoutParams lp = buttonLogo.getLayoutParams();
		lp.width = SystemInfo.dip2px(getContext(), width);
		lp.height = SystemInfo.dip2px(getContext(), height);
		buttonLogo.setLayoutParams(lp);
	}
}
