// Stand-in for the Umeng social share SDK's com.umeng.socialize.media.UMImage (a share picture
// given by URL or by drawable id).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public final String mUrl;
	public final int mResId;

	public UMImage(Context context, String url) {
		mUrl = url;
		mResId = 0;
	}

	public UMImage(Context context, int resId) {
		mUrl = null;
		mResId = resId;
	}
}
