/*
 * Loads the native ImageBlur library on first use and declares its two blur entry points.
 */
package com.dorranix.widget;

import android.graphics.Bitmap;

public class ImageBlur {
	static {
		System.loadLibrary("ImageBlur");
	}
	
	public static native void blurBitMap(Bitmap bitmap, int cutnum);
	public static native void blurIntArray(int [] pixels, int width, int height, int cutnum);
}
