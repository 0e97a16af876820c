/*
 * Downloads one file over HTTP on a background thread, resuming from a byte offset kept in a
 * ThreadDAO record looked up by URL. Bytes are written into a file under
 * DownloadService.DOWNLOAD_PATH, and progress, pause and failure are reported by broadcasts and by
 * a custom notification. Callers construct the task, call download(), and pause by setting isPause
 * from another thread. On completion the record is deleted, the download is logged through
 * AppInfoDAO and the package installer is launched.
 */
package com.dorranix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.dorranix.R;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ThreadDAO;
import com.dorranix.dao.ThreadDAOImpl;
import com.dorranix.pojo.FileInfo;
import com.dorranix.pojo.ThreadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadTask {
	private Context mContext = null;
	private FileInfo mFileInfo = null;
	private ThreadDAO mDao = null;
	/**
	 * Seeded in run() with the bytes saved from earlier runs, then grown by each chunk, so the
	 * percentage covers the whole file and not just this session.
	 */
	private int mFinished = 0; // 已下载完成的累计值,多个线程的值
	/**
	 * Set true whenever the download thread stops, whether it paused, completed or failed.
	 */
	public boolean isFinish = false;
	/**
	 * Volatile so a write from another thread reaches the read loop, which checks it after every
	 * chunk.
	 */
	public volatile boolean isPause = false;
	public ThreadInfo threadinfo;
	/**
	 * Filled in by the download thread once the target file is resolved; showInstall reads it to
	 * build the install Uri.
	 */
	private String mDownloadFile = "";
	private List<DownloadThread> mThreadList = null;
	public static ExecutorService sExceutorService = Executors
			.newCachedThreadPool();

	public DownloadTask(Context mContext, FileInfo mFileInfo) {
		this.mContext = mContext;
		this.mFileInfo = mFileInfo;
		mDao = new ThreadDAOImpl(mContext);
	}

	/**
	 * Reuses the saved record for this URL if there is one; otherwise creates one with start 0,
	 * end equal to the file length and finished 0, and inserts it so a later pause has a row to
	 * update. It starts one DownloadThread and returns at once.
	 */
	public void download() {
		// 读取数据库的线程信息
		int length = mFileInfo.getLength();
		Log.i("info", mFileInfo.getUrl());
		// This loop only logs each stored record's id and finished count; it has no effect on the
		// download.
		List<ThreadInfo> treads = mDao.getThreadList();
		for (ThreadInfo info : treads) {
			Log.i("info", info.getId() + "|" + info.getFinished());
		}
		threadinfo = mDao.getThread(mFileInfo.getUrl());
		if (threadinfo == null) {
			// 数据库中没有记录时，初始化线程信息对象，使用单线程下载
			threadinfo = new ThreadInfo(mFileInfo.getId(),
					mFileInfo.getUrl(), 0, length, 0);
			// 向数据库插入线程信息
			mDao.insertThread(threadinfo);
		}
		DownloadThread thread = new DownloadThread(threadinfo);
		thread.start();
	}

	/**
	 * 安装应用程序
	 * 
	 * @param context
	 */
	private void showInstall(Context context) {
		// 发送下载完成的广播
		Intent intent = new Intent("COM.DORRANIX.ACTION.ACTION_FINISH");
		// The FileInfo extra tells receivers which download finished.
		intent.putExtra("fileInfo", mFileInfo);
		// 发送广播
		mContext.sendBroadcast(intent);
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Same id that freshNotification posts under, so this removes that file's progress
		// notification.
		mNotificationManager.cancel(mFileInfo.getId());
		// 启动服务
		Intent downintent = new Intent(mContext, DownloadService.class);
		mContext.startService(downintent);

		// 安装应用程序
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(new File(mDownloadFile)),
				"application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 没有这一句会异常
		context.startActivity(install);
	}

	/**
	 * Both paths are canonicalized so ".." parts and symbolic links are resolved before comparing.
	 * The trailing separator makes a sibling such as "dl2/x" fail the prefix test against base
	 * "dl". The IOException is caught in run() and handled as a failed download.
	 */
	private static File resolveDownloadFile(String name) throws IOException {
		File base = new File(DownloadService.DOWNLOAD_PATH, "");
		File file = new File(DownloadService.DOWNLOAD_PATH, name);
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * progress -1 shows the failure text, -2 the paused text, and any other value is a percent: 42
	 * sets the bar to 42 of 100 and the text to the app name plus "下载42%".
	 */
	private void freshNotification(Context context, int progress) {
		Intent notificationIntent = new Intent(context, DownloadService.class);
		notificationIntent.putExtra("fileInfo", mFileInfo);
		notificationIntent.setAction("COM.DORRANIX.ACTION.ACTION_START");

		// Tapping the notification sends ACTION_START with this FileInfo to DownloadService; the
		// file id as request code keeps one PendingIntent per file.
		PendingIntent pendingIntent = PendingIntent.getService(context, // the
																		// context
																		// to
																		// use
				mFileInfo.getId(), // private request code for the sender
				notificationIntent, // the intent to send
				Intent.FLAG_ACTIVITY_NEW_TASK);
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.layout_notification);
		if (progress == -1) {
			rv.setTextViewText(R.id.tvProgressValue, mFileInfo.getAppName()
					+ "下载失败，点击重新下载");
		} else if (progress == -2) {
			rv.setTextViewText(R.id.tvProgressValue, mFileInfo.getAppName()
					+ "下载已暂停");
		} else {
			rv.setProgressBar(R.id.pbProgress_download, 100, progress, false);
			rv.setTextViewText(R.id.tvProgressValue, mFileInfo.getAppName()
					+ "下载" + progress + "%");
		}

		Notification notification = null;

		Notification.Builder builder = new Notification.Builder(context)
				.setAutoCancel(false).setContentTitle("7块糖任务")
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.icon_log_noti)
				.setWhen(System.currentTimeMillis()).setOngoing(true);

		notification = builder.getNotification();
		notification.contentView = rv;
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the file id replaces the previous notification for this file rather than
		// adding a new one.
		mNotificationManager.notify(mFileInfo.getId(), notification);
	}

	/**
	 * Runs the transfer for one ThreadInfo and, on any exit, reports completion, pause or failure.
	 */
	class DownloadThread extends Thread {
		private ThreadInfo mThreadInfo = null;
		public boolean isFinished = false;

		public DownloadThread(ThreadInfo mThreadInfo) {
			this.mThreadInfo = mThreadInfo;
		}

		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			InputStream inStream = null;
			boolean isSuccess = true;
			try {
				// 设置断点续传的开始位置
				int threadFinished = mThreadInfo.getStart()
						+ mThreadInfo.getFinished();
				// The resume offset is start plus finished; start 0 and finished 204800 give the
				// header "bytes=204800-" and a file seek to 204800.
				URL url = new URL(mThreadInfo.getUrl());

				conn = (HttpURLConnection) url.openConnection();
				HttpURLConnection.setFollowRedirects(false);
				conn.setRequestProperty("User-Agent", "jHttpDownload");
				conn.setRequestProperty("RANGE", "bytes=" + threadFinished
						+ "-");
				Log.i("download", "bytes=" + threadFinished
						+ "-" + mThreadInfo.getEnd());
				conn.setConnectTimeout(3000);

				// This call sends the request; a connection failure throws here and ends in the
				// catch block.
				int responseCode = conn.getResponseCode();

				// 设置下载文件的存储位置
				File file = resolveDownloadFile(mFileInfo.getName());
				mDownloadFile = file.getAbsolutePath();
				// Mode "rwd" makes each write reach storage synchronously, so bytes written before
				// a crash stay on disk.
				raf = new RandomAccessFile(file, "rwd");
				raf.seek(threadFinished);
				mFinished += mThreadInfo.getFinished();
				Intent intentUpdate = new Intent(
						"COM.DORRANIX.ACTION.ACTION_UPDATE");
				Log.i("conn.getResponseCode()", "|" + responseCode);
				// 206 means the server honoured the range, so the body continues at the seeked
				// offset.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
					// 从输入流中读取数据
					inStream = conn.getInputStream();
					byte[] buffer = new byte[1024 * 4];
					int offset = 0;
					long start = System.currentTimeMillis(); // 第一次更新进度的时间
					long startsub = System.currentTimeMillis(); // 第一次更新进度的时间
					int allRead = 0;
					while ((offset = inStream.read(buffer)) != -1) {
						raf.write(buffer, 0, offset);
						mFinished += offset; // 累加每个线程完成的进度
						allRead += offset;
						mThreadInfo.setFinished(mThreadInfo.getFinished()
								+ offset);

						// 每秒最多更新一次进度和速度
						if ((System.currentTimeMillis() - start) >= 1000) {
							// Speed is computed in integer steps: 512000 bytes over 1000 ms gives
							// 512000/1000=512, times 1000, divided by 1024, so 500 KB/s.
							start = System.currentTimeMillis();
							int milltime = (int) (start - startsub);
							startsub = start;
							int speed = allRead / milltime * 1000 / 1024;
							allRead = 0;
							// With 5242880 of 10485760 bytes done the percent is 50.
							int finish = (int) ((mFinished / (float) mFileInfo
									.getLength()) * 100);
							intentUpdate.putExtra("finished", finish);// 传递总进度
							intentUpdate.putExtra("speed", speed);// 当前线程速度
							intentUpdate.putExtra("id", mFileInfo.getId());// 下载任务id
							// Updates are suppressed while paused or when the FileInfo is marked
							// done.
							if (!isPause && !mFileInfo.isIsdone()) {
								mContext.sendBroadcast(intentUpdate);
								freshNotification(mContext, finish);
							}
						}
						// 在下载暂停时，保存下载进度
						if (isPause) {
							// Persisting finished lets the next download() resume here; returning
							// skips the completion steps, and because isSuccess stays true no
							// failure is reported.
							mDao.updateThread(mThreadInfo.getUrl(),
									mThreadInfo.getId(),
									mThreadInfo.getFinished());
							isFinish = true;
							if (!mFileInfo.isIsdone()) {
								freshNotification(mContext, -2);
								// 发送暂停广播
								intentUpdate = new Intent(
										"COM.DORRANIX.ACTION.ACTION_PAUSE");
								intentUpdate.putExtra("id", mFileInfo.getId());
								mContext.sendBroadcast(intentUpdate);
							}
							return;
						}
					}
					// The record is deleted so a later download() of this URL starts from zero,
					// then the installer opens the saved file.
					isFinished = true;
					isFinish = true;
					AppInfoDAO appDao = new AppInfoDAO(mContext);
					appDao.insertNewDown(mThreadInfo.getId() + "");
					mDao.deleteThread(mThreadInfo.getUrl(), mThreadInfo.getId());
					showInstall(mContext);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 服务器不支持断点续传，从头开始下载
					inStream = conn.getInputStream();
					byte[] buffer = new byte[1024 * 4];
					int offset = 0;
					long start = System.currentTimeMillis(); // 第一次更新进度的时间
					long startsub = System.currentTimeMillis(); // 第一次更新进度的时间
					// A 200 means the range was ignored and the body starts at byte 0, so the
					// stored count, both counters and the file position are all reset before
					// writing.
					mDao.updateThread(mThreadInfo.getUrl(),
							mThreadInfo.getId(), 0);
					mThreadInfo.setFinished(0);
					mFinished = 0;
					raf.seek(0);
					int allRead = 0;
					while ((offset = inStream.read(buffer)) != -1) {
						raf.write(buffer, 0, offset);
						mFinished += offset; // 累加每个线程完成的进度
						allRead += offset;
						mThreadInfo.setFinished(mThreadInfo.getFinished()
								+ offset);

						// 每秒最多更新一次进度和速度
						if ((System.currentTimeMillis() - start) >= 1000) {
							start = System.currentTimeMillis();
							int milltime = (int) (start - startsub);
							startsub = start;
							int speed = allRead / milltime * 1000 / 1024;
							allRead = 0;
							int finish = (int) ((mFinished / (float) mFileInfo
									.getLength()) * 100);
							intentUpdate.putExtra("finished", finish);// 传递总进度
							intentUpdate.putExtra("speed", speed);// 当前线程速度
							intentUpdate.putExtra("id", mFileInfo.getId());// 下载任务id
							if (!isPause && !mFileInfo.isIsdone()) {
								mContext.sendBroadcast(intentUpdate);
								freshNotification(mContext, finish);
							}
						}
						// 在下载暂停时，保存下载进度
						if (isPause) {
							Log.i("TAG", "暂停下载");
							mDao.updateThread(mThreadInfo.getUrl(),
									mThreadInfo.getId(),
									mThreadInfo.getFinished());
							isFinish = true;
							if (!mFileInfo.isIsdone()) {
								freshNotification(mContext, -2);
								// 发送暂停广播
								intentUpdate = new Intent(
										"COM.DORRANIX.ACTION.ACTION_PAUSE");
								intentUpdate.putExtra("id", mFileInfo.getId());
								mContext.sendBroadcast(intentUpdate);
							}
							return;
						}
					}
					isFinished = true;
					isFinish = true;
					AppInfoDAO appDao = new AppInfoDAO(mContext);
					appDao.insertNewDown(mThreadInfo.getId() + "");
					mDao.deleteThread(mThreadInfo.getUrl(), mThreadInfo.getId());
					showInstall(mContext);
				} else {
					// Any status other than 206 or 200 is treated as a failure in the finally
					// block.
					isSuccess = false;
				}
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			} finally {
				// Cleanup runs on every exit, including the pause return.
				if (conn != null)
					conn.disconnect();
				try {
					if (inStream != null)
						inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (raf != null)
						raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On failure the progress reached is saved so a retry resumes from it. An
				// ACTION_FAILED broadcast is sent and the failure notification is shown, unless
				// the FileInfo is marked done; tapping that notification restarts the download
				// through ACTION_START.
				if (!isSuccess) {
					Log.i("finish", mThreadInfo.getFinished()+"|"+mFileInfo.getLength());
					mDao.updateThread(mThreadInfo.getUrl(),
							mThreadInfo.getId(), mThreadInfo.getFinished());
					isFinished = true;
					isFinish = true;
					Intent intentfailed = new Intent("COM.DORRANIX.ACTION.ACTION_FAILED");
					intentfailed.putExtra("fileInfo", mFileInfo);
					if (!mFileInfo.isIsdone()) {
						mContext.sendBroadcast(intentfailed);
						freshNotification(mContext, -1);
					}
				}
			}
		}
	}
}
