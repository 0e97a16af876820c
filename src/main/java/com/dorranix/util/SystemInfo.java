/*
 * Static device helpers: dp-to-pixel conversion, connectivity checks, the last day's app usage
 * stats, installed-app lookup and copying an asset to a file. The three connectivity checks share
 * getActiveNetworkInfo, and each reports false when no network is active. hadApp and InstallInfo
 * both go through installedPackage, which tries the package name before scanning app labels.
 */
package com.dorranix.util;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备相关的工具方法
 */
public class SystemInfo {

	/**
	 * dp 转为像素
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest instead of truncating: 10 dp at density
		// 1.5 gives 15.0, so 15, and 3 dp gives 4.5 + 0.5, so 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Only the active network is examined, so when Wi-Fi and mobile are both up, only the one
		// the system chose as default reports true.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * 最近一天的应用使用记录；未授予"有权查看使用情况"时为空列表
	 */
	@SuppressLint("NewApi")
	public static List<UsageStats> getUsageStatsList(Context context) {
		UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		long end = System.currentTimeMillis();
		// The window is the 24 hours before now, 86,400,000 ms. A null result becomes an empty
		// list so callers can iterate without a null check.
		List<UsageStats> list = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, end - 24 * 60 * 60 * 1000, end);
		if (list == null) {
			return new ArrayList<UsageStats>();
		}
		return list;
	}

	/**
	 * 已安装应用的包名：先按包名找，再按应用名找；未安装时返回""
	 */
	public static String hadApp(Context context, String appName, String packageName) {
		return installedPackage(context.getPackageManager(), appName, packageName);
	}

	static String installedPackage(PackageManager pm, String appName, String packageName) {
		// A package-name lookup takes one call. Only when the name is empty, or that package is
		// not installed, does the code fall back to scanning every installed application.
		if (!TextUtils.isEmpty(packageName)) {
			try {
				pm.getPackageInfo(packageName, 0);
				return packageName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		if (!TextUtils.isEmpty(appName)) {
			for (ApplicationInfo info : pm.getInstalledApplications(0)) {
				// The label match is exact and case-sensitive, and the first match wins, so two
				// apps with the same label resolve to whichever the list returns first.
				if (appName.equals(pm.getApplicationLabel(info).toString())) {
					return info.packageName;
				}
			}
		}
		// The empty string, never null, means not found; it is also the result when both names are
		// empty.
		return "";
	}

	/**
	 * 把 assets 中的文件复制到 destPath
	 */
	public static void copyFilesFassets(Context context, String assetPath, String destPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(destPath);
			// Parent folders are created first so opening the output file does not fail on a
			// missing directory; destPath must include a parent directory, since getParentFile()
			// is dereferenced here.
			file.getParentFile().mkdirs();
			in = context.getAssets().open(assetPath);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			// Copies in 4096-byte chunks until read returns -1 at the end of the asset. An
			// IOException is only printed and not rethrown, so a caller cannot tell a partial copy
			// from a complete one.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
