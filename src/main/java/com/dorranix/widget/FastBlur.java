package com.dorranix.widget;

import android.graphics.Bitmap;

/**
 * Blur in plain Java (ImageBlur needs a native library): a box blur of the given radius, run
 * horizontally then vertically, three times, which comes close to a gaussian blur.
 */
public class FastBlur {

	/**
	 * Blurs sentBitmap. With canReuseInBitmap the (mutable) bitmap itself is blurred and
	 * returned, otherwise a copy.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap;
		if (canReuseInBitmap) {
			bitmap = sentBitmap;
		} else {
			bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int i = 0; i < 3; i++) {
			boxBlur(pix, tmp, w, h, radius, 1, w);
			boxBlur(tmp, pix, h, w, radius, w, 1);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * One pass over every line: in holds lines of len pixels, step apart in the array; step is
	 * the distance between neighbours in a line. Edge pixels are repeated past the ends.
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int radius,
			int step, int lineStep) {
		int div = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + clamp(i, len) * step];
				a += (p >>> 24);
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((a / div) << 24) | ((r / div) << 16)
						| ((g / div) << 8) | (b / div);
				int pin = in[base + clamp(i + radius + 1, len) * step];
				int pout = in[base + clamp(i - radius, len) * step];
				a += (pin >>> 24) - (pout >>> 24);
				r += ((pin >> 16) & 0xff) - ((pout >> 16) & 0xff);
				g += ((pin >> 8) & 0xff) - ((pout >> 8) & 0xff);
				b += (pin & 0xff) - (pout & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
