// Stand-in for the Umeng social share SDK's com.umeng.socialize.media.BaseShareContent
// (common type of the *ShareContent classes; each is meant for one platform).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {
	public String mShareContent;
	public String mTitle;
	public String mTargetUrl;
	public UMImage mShareImage;

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTargetUrl(String url) {
		mTargetUrl = url;
	}

	public void setShareImage(UMImage image) {
		mShareImage = image;
	}

	public abstract SHARE_MEDIA getTargetPlatform();
}
