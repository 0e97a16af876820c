package com.dorranix.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * 1.重新启动服务中止的服务，
 *
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = BootBroadcastReceiver.class.getName();
	public static boolean AlarmStart=false;
	private boolean DBG = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// 每10秒唤醒
		Intent recever = new Intent(context, AlarmReceiver.class);// 创建Intent对象
		recever.setAction("com.qiketang.broadcast.wakeup");
		PendingIntent sender = PendingIntent.getBroadcast(
				context, 0, recever,  
                PendingIntent.FLAG_UPDATE_CURRENT);// 创建PendingIntent
		
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstime, 10*1000, sender); // 每隔10s 调用一下
		
		
		// 判断服务是否启动
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> mServiceList = mActivityManager
				.getRunningServices(200);
		//判断服务
		boolean b = MusicServiceIsStart(mServiceList,
				"com.dorranix.service.AdUpdateService");
		if (!b) {
			Log.v("START", b + "启动服务" + "com.dorranix.service.AdUpdateService");
			context.startService(new Intent(context, AdUpdateService.class));
		}
		b = MusicServiceIsStart(mServiceList,
				"com.dorranix.service.BaiLockService");
		if (!b) {
			Log.v("START", b + "启动服务" + "com.dorranix.service.BaiLockService");
			context.startService(new Intent(context, BaiLockService.class));
		}
		

	}

	private boolean MusicServiceIsStart(List<RunningServiceInfo> mServiceList,
			String className) {
		for (int i = 0; i < mServiceList.size(); i++) {
			if (className.equals(mServiceList.get(i).service.getClassName()
					.toString())) {
				return true;
			}
		}
		return false;
	}

}
