/*
 * Draws its drawable as a disc. onDraw turns the drawable into a bitmap, scales it to cover the
 * circle inscribed in the padded area, paints it through a shader, and then strokes an optional
 * ring. Border width, colour and overlay are read from styled attributes once, in the constructor.
 * A drawable that is not a BitmapDrawable is rasterised again on every draw.
 */
package com.dorranix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorranix.R;

/**
 * 圆形头像：the image is cropped to the centre circle, with an optional border (border_width,
 * border_color). With border_overlay the border is drawn over the image instead of around it.
 */
public class CircleImageView extends ImageView {
	private int mBorderWidth = 0;
	private int mBorderColor = Color.BLACK;
	private boolean mBorderOverlay = false;

	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();

	/**
	 * Instances created in code keep the defaults: no border, black colour, and the border drawn
	 * outside the image.
	 */
	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle is passed as the default style attribute, so a theme can supply border values
		// that the layout leaves out.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(
				R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color,
				Color.BLACK);
		mBorderOverlay = a.getBoolean(
				R.styleable.CircleImageView_border_overlay, false);
		// TypedArray instances are pooled; recycle hands this one back, and it must not be read
		// afterwards.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap(getDrawable());
		if (bitmap == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// The circle fits the shorter side: a padded area of 200 by 120 gives radius 60, centred
		// in the middle of that area.
		float borderRadius = Math.min(width, height) / 2f;
		// Without overlay, the image shrinks by the full border width so the ring sits outside it:
		// radius 60 with a border of 4 leaves an image radius of 56.
		float imageRadius = mBorderOverlay ? borderRadius : borderRadius - mBorderWidth;

		// Centre crop of the bitmap onto the image circle
		float scale = Math.max(2 * imageRadius / bitmap.getWidth(), 2 * imageRadius
				/ bitmap.getHeight());
		// The larger of the two ratios is used so the bitmap covers the whole circle and the
		// excess is cropped. A 100 by 50 bitmap at image radius 56 (diameter 112) scales by
		// max(1.12, 2.24) = 2.24 to 224 by 112, then shifts so its centre lands on (cx, cy).
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy
				- bitmap.getHeight() * scale / 2f);
		// CLAMP repeats edge pixels beyond the bitmap, which would only show if the circle were
		// larger than the scaled image; the covering scale above prevents that.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mShaderMatrix);
		mBitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, imageRadius, mBitmapPaint);

		if (mBorderWidth > 0) {
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			mBorderPaint.setColor(mBorderColor);
			// A stroke is centred on its path, so the radius is pulled in by half the width to
			// keep the ring's outer edge at borderRadius. Radius 60 with width 4 strokes at 58,
			// covering 56 to 60, which meets the image edge exactly when overlay is off.
			canvas.drawCircle(cx, cy, borderRadius - mBorderWidth / 2f, mBorderPaint);
		}
	}

	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Drawables without an intrinsic size, such as colours, report -1; a 2 by 2 bitmap is
		// enough for a solid fill, and the shader scale then stretches it over the circle.
		if (w <= 0 || h <= 0) {
			// colour drawables have no size of their own
			w = h = 2;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
