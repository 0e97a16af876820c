/*
 * Starts the app's background services again when a wake-up broadcast arrives. It asks
 * ActivityManager for up to 200 running services, looks for AdUpdateService and BaiLockService by
 * full class name, and starts each one it does not find. showNotification separately posts an
 * ongoing notification that cannot be cleared; tapping it opens the splash screen.
 */
package com.dorranix.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.dorranix.R;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * Set true once showNotification posts; no code here resets it.
	 */
	public static boolean hasShowNotification = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if (action.equals("com.qiketang.broadcast.wakeup")) {
				// 启动服务 
				Toast.makeText(context, "启动服务", Toast.LENGTH_LONG);
				ActivityManager manager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				// A service beyond the first 200 entries counts as not running and gets another
				// start call, which only delivers another onStartCommand to a running service.
				List<RunningServiceInfo> mServiceList = manager
						.getRunningServices(200);
				// 启动检测广告更新
				boolean b = MusicServiceIsStart(mServiceList,
						"com.dorranix.service.AdUpdateService");
				if (!b) {
					Log.v("START", b + "启动服务" + "com.dorranix.service.AdUpdateService");
					Toast.makeText(context, "启动服务com.dorranix.service.AdUpdateService", Toast.LENGTH_LONG);
					context.startService(new Intent(context,
							AdUpdateService.class));
				}
				// 启动BaiLockService
				b = MusicServiceIsStart(mServiceList,
						"com.dorranix.service.BaiLockService");
				if (!b) {
					Log.v("START", b + "启动服务" + "com.dorranix.service.BaiLockService");
					Toast.makeText(context, "启动服务com.dorranix.service.BaiLockService", Toast.LENGTH_LONG);
					context.startService(new Intent(context,
							BaiLockService.class));
				}
			}
		}
	}
	
	/**
	 * Linear search on the exact class name; an empty list returns false.
	 */
	private boolean MusicServiceIsStart(List<RunningServiceInfo> mServiceList,
			String className) {
		boolean isStart = false;
		for (int i = 0; i < mServiceList.size(); i++) {
			if (className.equals(mServiceList.get(i).service.getClassName())) {
				isStart = true;
				break;
			}
		}

		return isStart;

	}
	
	private void showNotification(Context context){
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNotification = new Notification(R.drawable.icon_log_noti, "7块糖", System.currentTimeMillis());
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotification.flags |= Notification.FLAG_NO_CLEAR;
        CharSequence contentTitle = "7块糖正在运行"; 
        CharSequence contentText = "糖块正在累积";
        final Intent mNotificationIntent = new Intent(Intent.ACTION_MAIN); // 创建Intent
        mNotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mNotificationIntent.setComponent(new ComponentName("com.dorranix",  
                "com.dorranix.ActivitySplashScreen"));
        // NEW_TASK lets the activity start from a notification outside any activity;
        // RESET_TASK_IF_NEEDED brings an existing task to its root state.
        mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        final PendingIntent mContentIntent = PendingIntent.getActivity(context, 0,  
                mNotificationIntent, 0);
        // 设置通知内容的点击事件 
        int flags = mNotification.flags;
        mNotification = new NotificationCompat.Builder(context).setSmallIcon(mNotification.icon)
                .setTicker(mNotification.tickerText).setContentTitle(contentTitle)
                .setContentText(contentText).setContentIntent(mContentIntent).build();
        mNotification.flags |= flags;
        
        if(mNotification!=null&&mNotificationManager!=null){
            // The fixed ID 11 makes repeated calls replace one notification instead of stacking.
            mNotificationManager.notify(11, mNotification);  
            hasShowNotification = true;
        }
	}

}
