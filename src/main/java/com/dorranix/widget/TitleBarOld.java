/*
 * Title bar that works on child views already in its own hierarchy, looking each one up by id on
 * every call instead of caching it. The get methods make their view visible as a side effect, so
 * any show method that uses them also reveals that view. Progress mode swaps the title text for a
 * progress bar and back again. Clicks on the buttons and the right image go to a single listener,
 * which setXTitleBarListener must supply before any tap arrives.
 */
package com.dorranix.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorranix.R;

public class TitleBarOld extends LinearLayout {
	/**
	 * Callbacks for the three tappable areas; the left button and both of its images report
	 * through onLeftButtonClick.
	 */
	public interface IXTitleBarListener {
		void onLeftButtonClick();
		void onRightButtonClick();
		void onRightViewClick();
	}

	private IXTitleBarListener titleLisitener;
	Context context;

	public TitleBarOld(Context context, AttributeSet attrs) {
		super(context, attrs);
		context = this.context;
	}

	public void setXTitleBarListener(IXTitleBarListener l) {
		titleLisitener = l;
	}

	/**
	 * Goes through getTitleTextView, so it also makes the title visible again even while progress
	 * mode has hidden it.
	 */
	public void showTitle(String title) {
		TextView tvTitle = getTitleTextView();
		tvTitle.setText(title);

	}

	/**
	 * Hides the title and shows the bar with maxlength as its maximum; call it before setProgress
	 * so values are scaled against that maximum, and use hiddenProgress to bring the title back.
	 */
	public void showProgress(int maxlength) {
		((TextView)findViewById(R.id.title_text)).setVisibility(View.GONE);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setMax(maxlength);
	}

	public void setProgress(int currentlength) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setProgress(currentlength);
	}

	public void hiddenProgress() {
		((TextView)findViewById(R.id.title_text)).setVisibility(View.VISIBLE);
		((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.GONE);
	}

	public TextView getTitleTextView() {
		TextView tvTitle = (TextView) findViewById(R.id.title_text);
		tvTitle.setVisibility(View.VISIBLE);
		return tvTitle;
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the button and its images keep their space in the
	 * layout.
	 */
	public void hiddenLeftButton() {
		View leftButton=getLeftButton();
		leftButton.setVisibility(View.INVISIBLE);
		findViewById(R.id.leftbutton_leftimage).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftbutton_rightimage).setVisibility(View.INVISIBLE);
	}

	public void hiddenRightButton() {
		getRightButton().setVisibility(View.INVISIBLE);
	}

	public void showLeftButton(String title, int drawid, int right) {
		TextView button = getLeftButton();
		button.setText(title);
		// Only codes 1 and 2 have an effect: 1 shows the left image and 2 the right one, while 3
		// and 4 pass the range check but fall to default. Images are never hidden here, so an
		// image shown by an earlier call stays visible.
		if(right>0&&right<5){
			switch (right) {
			case 1:
				findViewById(R.id.leftbutton_leftimage).setVisibility(View.VISIBLE);
				break;
			case 2:
				findViewById(R.id.leftbutton_rightimage).setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				titleLisitener.onLeftButtonClick();
			}
		});
		findViewById(R.id.leftbutton_rightimage).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				titleLisitener.onLeftButtonClick();
			}
		});
		findViewById(R.id.leftbutton_leftimage).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				titleLisitener.onLeftButtonClick();
			}
		});
	}

	public void showRightButton(String title, int drawid, int right) {
		TextView button = getRightButton();
		button.setText(title);
		// The code picks the drawable's side: 1 left, 2 top, 3 right, 4 bottom; for example, 3
		// puts the image after the text with 2 pixels of end padding.
		if(right>0&&right<5){
			Drawable drawable = getResources().getDrawable(drawid);
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to 20 by
			// 20 pixels first.
			drawable.setBounds(0,0,20,20);
			
			switch (right) {
			case 1:
				button.setCompoundDrawables(drawable, null, null, null);
				// Each case replaces all four paddings, leaving 2 only on the image's side.
				button.setPadding(2, 0, 0, 0);
				break;
			case 2:
				button.setCompoundDrawables(null, drawable, null, null);
				button.setPadding(0, 2, 0, 0);
				break;
			case 3:
				button.setCompoundDrawables(null, null, drawable, null);
				button.setPadding(0, 0, 2, 0);
				break;
			case 4:
				button.setCompoundDrawables(null, null, null, drawable);
				button.setPadding(0, 0, 0, 2);
				break;
			default:
				break;
			}
		}
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				titleLisitener.onRightButtonClick();
			}
		});
	}

	public void showRightView(int drawableid) {
		ImageView image = getRightView();
		Drawable drawable = getResources().getDrawable(drawableid);
		image.setImageDrawable(drawable);
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				titleLisitener.onRightViewClick();
			}
		});
	}

	public TextView getLeftButton() {
		TextView button = (TextView) findViewById(R.id.leftbutton);
		button.setVisibility(View.VISIBLE);
		return button;
	}

	public ImageView getRightView() {
		ImageView rightView = (ImageView) findViewById(R.id.title_right);
		rightView.setVisibility(View.VISIBLE);
		return rightView;
	}

	public TextView getRightButton() {
		TextView button = (TextView) findViewById(R.id.title_rightbutton);
		button.setVisibility(View.VISIBLE);
		return button;
	}
}
