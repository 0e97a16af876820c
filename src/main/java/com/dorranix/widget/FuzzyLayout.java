/*
 * Sets a blurred, centre-cropped copy of a bitmap as this layout's background. setBackGround crops
 * a horizontal band, copies it into a new ARGB_8888 bitmap with filtering and blurs that copy with
 * FastBlur at radius 20.
 */
package com.dorranix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class FuzzyLayout extends RelativeLayout {

	public FuzzyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBackGround(Bitmap bitmap){
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		
		int imageheight = bitmap.getHeight();
		int imagewidth = bitmap.getWidth();
		float scaleFactor = 1.0f;		
		int cutwidth = imagewidth;
		// The band height scales the image height by imagewidth/screenWidth and is centred
		// vertically: a 540x960 image on a 1080-pixel screen gives a 480-pixel band starting at y
		// 240. The band fits inside the bitmap only while the bitmap is no wider than the screen.
		int cutheight = cutwidth * imageheight / screenWidth;

        Bitmap newMap = Bitmap.createBitmap(bitmap, 0, (imageheight-cutheight)/2, cutwidth, cutheight);
        Bitmap overlay = Bitmap.createBitmap(cutwidth, cutheight, Bitmap.Config.ARGB_8888);

        float radius = 20f;

        Canvas canvas = new Canvas(overlay);
        canvas.translate(0, 0);
        canvas.scale(1f / scaleFactor, 1f / scaleFactor);

        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(newMap, 0f, 0f, paint);

        overlay = FastBlur.doBlur(overlay, (int)radius, true);

        this.setBackgroundDrawable(new BitmapDrawable(getResources(), overlay));
		
	}

}
