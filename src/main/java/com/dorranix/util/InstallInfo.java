/*
 * Instance wrapper over SystemInfo.installedPackage. It reports true when that lookup finds an
 * installed package, by package name or by label, and false when the lookup returns the empty
 * string.
 */
package com.dorranix.util;

import android.content.pm.PackageManager;

/**
 * 判断应用是否已安装（按包名，或按应用名），同 SystemInfo.hadApp
 */
public class InstallInfo {

	public InstallInfo() {
	}

	public boolean appHasInstall(PackageManager pm, String appName, String packageName) {
		return !SystemInfo.installedPackage(pm, appName, packageName).equals("");
	}
}
