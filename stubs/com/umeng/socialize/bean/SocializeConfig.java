// Stand-in for the Umeng social share SDK's com.umeng.socialize.bean.SocializeConfig
// (what UMSocialService.getConfig() answers). No sign-in page is ever opened here.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private UMSsoHandler mSinaHandler;
	private String mSinaCallbackUrl;
	private boolean mShowToast = true;

	public void setSsoHandler(UMSsoHandler handler) {
		mSinaHandler = handler;
	}

	public void setSinaCallbackUrl(String url) {
		mSinaCallbackUrl = url;
	}

	public void closeToast() {
		mShowToast = false;
	}

	/**
	 * directShare never starts an authorisation page, so no handler waits for an activity
	 * result.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
