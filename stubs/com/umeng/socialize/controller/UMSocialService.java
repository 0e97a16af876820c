// Stand-in for the Umeng social share SDK's com.umeng.socialize.controller.UMSocialService.
// Plain, no network: directShare answers on the caller's thread, 200 when the content set for
// that platform has its text and target URL, else ST_CODE_ERROR.
package com.umeng.socialize.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;

import java.util.HashMap;

public class UMSocialService {
	private static final int ST_CODE_SUCCESSED = 200;
	private static final int ST_CODE_ERROR = -1;

	private final SocializeEntity mEntity;
	private final SocializeConfig mConfig = new SocializeConfig();
	private final HashMap<SHARE_MEDIA, BaseShareContent> mContents = new HashMap<SHARE_MEDIA, BaseShareContent>();

	UMSocialService(String descriptor) {
		mEntity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	/** Replaces the content held for the content's own platform. */
	public void setShareMedia(BaseShareContent content) {
		mContents.put(content.getTargetPlatform(), content);
	}

	public void directShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		listener.onStart();
		BaseShareContent content = mContents.get(platform);
		int stCode = ST_CODE_ERROR;
		if (content != null && !TextUtils.isEmpty(content.mShareContent)
				&& !TextUtils.isEmpty(content.mTargetUrl)) {
			stCode = ST_CODE_SUCCESSED;
			Log.i("UMSocial", platform + " shared: " + content.mTitle + " | "
					+ content.mShareContent + " | " + content.mTargetUrl);
		}
		listener.onComplete(platform, stCode, mEntity);
	}
}
