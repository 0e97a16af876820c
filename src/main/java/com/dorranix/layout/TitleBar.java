/*
 * A custom title bar view that inflates the title_bar layout into itself and holds a left button,
 * a title and a right button. showTitleInfo sets the text and icons and hides a button when its
 * icon is 0. The setLayout methods resize the buttons in pixels. A single listener receives the
 * clicks, and clicks on the left area and the left button both count as left clicks. setUnreadMsg
 * draws a red dot beside the left button's text.
 */
package com.dorranix.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorranix.R;

/**
 * 标题栏：左按钮、标题、右按钮。A drawable of 0 hides that button. Clicks go to the
 * TitleBarListener; the area around the left button (rl_bt) counts as the left button.
 */
public class TitleBar extends RelativeLayout implements View.OnClickListener {

	/**
	 * Both methods must be implemented, even if one does nothing, as some screens that have only a
	 * left button do.
	 */
	public interface TitleBarListener {
		void onLeftButtonClick();
		void onRightButtonClick();
	}

	TextView tvTitle;
	Button btRight;
	View rlBt;
	Button btLeft;

	/**
	 * While this is null, clicks are ignored.
	 */
	private TitleBarListener mListener = null;

	public TitleBar(Context context) {
		super(context);
		initView(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the layout's views to the bar, so the findViewById
		// calls below can find them.
		inflater.inflate(R.layout.title_bar, this);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btRight = (Button) findViewById(R.id.btRight);
		rlBt = findViewById(R.id.rl_bt);
		btLeft = (Button) findViewById(R.id.btLeft);

		// Each of the three views routes its click to onClick, which tells them apart by id.
		rlBt.setOnClickListener(this);
		btLeft.setOnClickListener(this);
		btRight.setOnClickListener(this);
	}

	/**
	 * leftIcon / rightIcon are drawable ids for the button backgrounds, 0 for no button.
	 */
	public void showTitleInfo(int leftIcon, String leftText, String title,
			int rightIcon, String rightText) {
		// A left icon of 0 hides the whole left area, rl_bt, not just the button, so nothing on
		// the left can be tapped.
		if (leftIcon != 0) {
			btLeft.setBackgroundResource(leftIcon);
			rlBt.setVisibility(View.VISIBLE);
		} else {
			rlBt.setVisibility(View.GONE);
		}
		// The text is set even when the button is hidden, so a later call that shows the button
		// does not keep stale text.
		btLeft.setText(leftText);

		tvTitle.setText(title);

		if (rightIcon != 0) {
			btRight.setBackgroundResource(rightIcon);
			btRight.setVisibility(View.VISIBLE);
		} else {
			btRight.setVisibility(View.GONE);
		}
		btRight.setText(rightText);
	}

	/** Size of the left button in pixels. */
	public void setLeftButtonLayout(int width, int height) {
		// This changes the existing layout params in place, so the button must already have them
		// from the inflated layout.
		ViewGroup.LayoutParams lp = btLeft.getLayoutParams();
		lp.width = width;
		lp.height = height;
		btLeft.setLayoutParams(lp);
	}

	/** Size of the right button in pixels. */
	public void setRightButtonLayout(int width, int height) {
		ViewGroup.LayoutParams lp = btRight.getLayoutParams();
		lp.width = width;
		lp.height = height;
		btRight.setLayoutParams(lp);
	}

	public void setTitleBarListener(TitleBarListener listener) {
		mListener = listener;
	}

	/** 未读消息：在左边（消息）按钮上显示红点。 */
	public void setUnreadMsg(boolean unread) {
		// The dot goes to the right of the button's text; passing 0 removes it.
		btLeft.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				unread ? R.drawable.icon_red_point : 0, 0);
	}

	@Override
	public void onClick(View v) {
		if (mListener == null) {
			return;
		}
		// rl_bt and btLeft fall through to the same call, so a tap on the area around the arrow
		// also goes back.
		switch (v.getId()) {
		case R.id.rl_bt:
		case R.id.btLeft:
			mListener.onLeftButtonClick();
			break;
		case R.id.btRight:
			mListener.onRightButtonClick();
			break;
		default:
			break;
		}
	}
}
