/*
 * List row that inflates its own layout into itself and keeps its two text views for the setters.
 * On a tap it posts a message to a handler set by setMainHandler.
 */
package com.dorranix.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorranix.R;

public class UmbrellaItem extends RelativeLayout implements android.view.View.OnClickListener
{
	private Handler mainHandler = null;
	private int MSG;
	
	TextView leftText;
	TextView rightText;

	public UmbrellaItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_umbrella_list, this);

		leftText = (TextView) findViewById(R.id.item_umbrella_left_text);
		rightText = (TextView) findViewById(R.id.item_umbrella_right_text);
		setOnClickListener(this);
	}

	public void setLeftText(String text)
	{
		leftText.setText(text);
	}

	public void setRightText(String text)
	{
		rightText.setText(text);
	}
	
	/**
	 * Size is read as scaled pixels, so it follows the user's font scale.
	 */
	public void setLeftTextSize(int TextSize){
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP,TextSize);
	}
	
	public void setLeftTextStyle(boolean isbold){
		TextPaint tp = leftText.getPaint(); 
		tp.setFakeBoldText(isbold); 
		//如果true则是粗体，false则是普通样式
	}
	public void setLeftTextColor(int color){
		leftText.setTextColor(color);
	}
	
	/**
	 * Sets the right text's size through the one-argument overload, which also uses scaled pixels.
	 */
	public void setRightTextStyle(int TextSize){
		rightText.setTextSize(TextSize);
	}
	
	/**
	 * Until this is called, clicks do nothing; afterwards each click sends the handler a message
	 * whose what field is msg.
	 */
	public void setMainHandler(Handler handler, int msg){
		this.mainHandler = handler;
		this.MSG = msg;
	}

	@Override
	public void onClick(View v) {
		if(mainHandler != null)
			mainHandler.obtainMessage(MSG).sendToTarget();
	}

}
