// Stand-in for the Umeng social share SDK's com.umeng.socialize.sso.UMSsoHandler (base of the
// platform sign-in handlers). No sign-in page is opened here: shares are answered by
// UMSocialService.directShare.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
	/** Registers the platform with the share service; nothing to set up without the platform's app. */
	public void addToSocialSDK() {
	}

	/** Only reached for a handler that started an authorisation page, which none does here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
