/*
 * A PopupWindow built from a context and XML attributes, both passed straight to the platform
 * constructor.
 */
package com.dorranix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.PopupWindow;

public class SharePopupWindow extends PopupWindow {

	public SharePopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void ShareWindow(){
		
	}
	
}
