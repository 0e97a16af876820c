// Stand-in for the Umeng update SDK's com.umeng.update.UmengUpdateAgent (self-update). There is
// never a newer version: each check tells the update listener "no update" and shows no dialog,
// so the dialog listener is never called.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	/** The SDK's UpdateStatus.No. */
	private static final int STATUS_NO_UPDATE = 1;

	private static boolean sUpdateOnlyWifi = true;
	private static UmengUpdateListener sUpdateListener;
	private static UmengDialogButtonListener sDialogListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sUpdateOnlyWifi = onlyWifi;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		sDialogListener = listener;
	}

	public static void update(Context context) {
		if (sUpdateListener != null) {
			sUpdateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
		}
	}

	public static void forceUpdate(Context context) {
		update(context);
	}
}
