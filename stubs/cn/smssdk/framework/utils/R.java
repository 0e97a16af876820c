// Stand-in for the Mob SMS verification SDK's cn.smssdk.framework.utils.R (looks up the SDK's
// resources by name in the app's package).
package cn.smssdk.framework.utils;

import android.content.Context;

public class R {
	/** The string's id, or 0 when the app has no string of that name. */
	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
