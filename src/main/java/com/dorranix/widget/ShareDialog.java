/*
 * A dialog centred on screen with a caller-supplied content view, theme style and optional size.
 */
package com.dorranix.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ShareDialog extends Dialog {

	public ShareDialog(Context context) {
		super(context);
	}
	
	public ShareDialog(Context context, View layout, int style) {
        // Uses the default size of 300 by 240 pixels; the statics are initialised at class load,
        // so they are set before this runs.
        this(context, default_width, default_height, layout, style);
    }
	
	public ShareDialog(Context context, int width, int height, View layout, int style) {
        super(context, style);
        setContentView(layout);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        
        params.gravity = Gravity.CENTER;
        // Only positive sizes replace the window's own width and height; zero or negative values
        // keep them.
        if(width != 0 && width >0){
            params.width = width;
        }
        if(height != 0 && height >0){
            params.height = height;
        }
        
        window.setAttributes(params);
    }
	
	
	private static int default_width = 300; //默认宽度
    private static int default_height = 240;//默认高度

}
