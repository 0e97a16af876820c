/*
 * Subclasses Application so that SystemSetting.load restores the global state before activities,
 * services or receivers are created.
 */
package com.dorranix;

import android.app.Application;

import com.dorranix.util.SystemSetting;

/**
 * 每次进程启动（启动页、闹钟、开机、服务）时先恢复全局状态
 */
public class DorranixApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SystemSetting.load(this);
	}
}
