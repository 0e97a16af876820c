/*
 * Runs as a background service that downloads advertised APK files, watches for those apps being
 * installed, and reports install income to a server. A start intent spawns an InitThread that asks
 * the server for the file size and reserves the local file. That thread then posts MSG_INIT to
 * mHandler, which on the main thread creates a DownloadTask, stores it in mTasks by file id and
 * shows a progress notification. Two receivers are registered on the first command that carries an
 * intent: one logs finished downloads, the other matches newly installed packages to a signup or
 * advert, logs them and calls addIncome. A successful income reply records the advert id, launches
 * the app, deletes its download record and file, and starts AppMonitorService.
 */
package com.dorranix.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.dorranix.R;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.ThreadDAO;
import com.dorranix.dao.ThreadDAOImpl;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AppSignup;
import com.dorranix.pojo.FileInfo;
import com.dorranix.pojo.ThreadInfo;
import com.dorranix.util.SystemSetting;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能：后台下载
 */
public class DownloadService extends Service {
    // 文件存储
    public static final String DOWNLOAD_PATH = SystemSetting.BaseLocalPath + "/download/";
    // 开始下载
    public static final String ACTION_START = "COM.DORRANIX.ACTION.ACTION_START";
    // 停止下载
    public static final String ACTION_STOP = "COM.DORRANIX.ACTION.ACTION_STOP";
    // 下载完成
    public static final String ACTION_FINISH = "COM.DORRANIX.ACTION.ACTION_FINISH";

    public static final String ACTION_RESTART = "COM.DORRANIX.ACTION.ACTION_RESTART";

    public static final String ACTION_PAUSE = "COM.DORRANIX.ACTION.ACTION_PAUSE";

    public static final String ACTION_UPDATE = "COM.DORRANIX.ACTION.ACTION_UPDATE";

    /**
     * Broadcast by sendMsg with the matched advert or signup id in the "adid" extra.
     */
    public static final String ACTION_INSTALL = "COM.DORRANIX.ACTION.ACTION_INSTALL";

    /**
     * Handled in onStartCommand, which expects two Advert extras named "advert1" and "advert2".
     */
    public static final String ACTION_START_GUIDE = "COM.DORRANIX.ACTION.ACTION_START_GUIDE";

    public static final String ACTION_FAILED = "COM.DORRANIX.ACTION.ACTION_FAILED";

    // 下载任务初始化完成的消息
    public static final int MSG_INIT = 1;
    /**
     * Holds only the most recently started init thread from ACTION_START; the guide branch starts
     * its two threads without storing them.
     */
    private InitThread mInitThread = null;

    // 下载任务集合
    public Map<Integer, DownloadTask> mTasks = new LinkedHashMap<Integer, DownloadTask>();

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Package-install receiver, created on the first command that carries an intent and
     * unregistered in onDestroy; null means it is not registered.
     */
    BroadcastReceiver receiver = null;

    /**
     * Filled from ConfigDAO when an installed package matches an advert; addIncome reads IMEIID
     * and USERID at call time to build its request and passes them on to the monitor service.
     */
    private String IMEIID = "";

    private String USERID = "";

    /**
     * Cached copies of the config values "openstring" and "installstring", loaded together only
     * while mOpenList is still empty.
     */
    private String mOpenList = "";

    private String mInstallList = "";

    @Override
    public void onDestroy() {
        Log.i("DownloadService", "onDestroy");
        super.onDestroy();
        // Both receivers are unregistered and nulled so the registrations are released with this
        // instance.
        if (receiver != null) {
            this.unregisterReceiver(receiver);
            receiver = null;
        }
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Asks for this same service to be started again right after teardown.
        startService(new Intent(this, DownloadService.class));
    }

    /**
     * Receiver for this app's ACTION_FINISH broadcasts, created in onStartCommand alongside
     * receiver.
     */
    BroadcastReceiver mReceiver;

    /**
     * Writes each task's finished count through ThreadDAO, keyed by the thread's url and id; a new
     * DAO is built for every entry.
     */
    private void saveDownloadInfo() {
        Iterator<Map.Entry<Integer, DownloadTask>> iter = mTasks.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, DownloadTask> entry = (Map.Entry<Integer, DownloadTask>) iter.next();
            DownloadTask dTask = (DownloadTask) entry.getValue();
            ThreadInfo threadinfo = dTask.threadinfo;
            ThreadDAO mDao = new ThreadDAOImpl(DownloadService.this);
            mDao.updateThread(threadinfo.getUrl(), threadinfo.getId(), threadinfo.getFinished());
        }
    }

    /**
     * Files started through ACTION_START, keyed by the id's string form, e.g. id 12 under "12";
     * the install receiver looks here to find which source a download came from.
     */
    private Map<String, FileInfo> downloadList = new LinkedHashMap<String, FileInfo>();

    /**
     * The two FileInfos built by ACTION_START_GUIDE; advertList holds their adverts and is the
     * install receiver's fallback when AdvertDAO finds no match.
     */
    private List<FileInfo> guidList;

    private List<Advert> advertList;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The system passes a null intent when it recreates a sticky service; that case returns
        // before the receivers are registered.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // A new id starts an InitThread, a finished task is dropped and started again, and an id
        // whose task exists but is not finished is left alone.
        if (ACTION_START.equals(intent.getAction())) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
            DownloadTask task = (DownloadTask) mTasks.get(fileInfo.getId());
            if (task == null) {

                mInitThread = new InitThread(fileInfo);
                mInitThread.start();
                downloadList.put(fileInfo.getId() + "", fileInfo);
            } else {
                if (task.isFinish) {
                    mTasks.remove(fileInfo.getId());
                    downloadList.remove(fileInfo.getId());
                    mInitThread = new InitThread(fileInfo);
                    mInitThread.start();
                    downloadList.put(fileInfo.getId() + "", fileInfo);
                }
            }
        } else if (ACTION_STOP.equals(intent.getAction())) {
            // Stopping only raises the task's isPause flag; the task stays in mTasks.
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
            // 从集合中取出下载任务
            DownloadTask task = (DownloadTask) mTasks.get(fileInfo.getId());
            if (task != null) {
                task.isPause = true;
            }
        } else if (ACTION_START_GUIDE.equals(intent.getAction())) {
            Advert advert1 = (Advert) intent.getSerializableExtra("advert1");
            Advert advert2 = (Advert) intent.getSerializableExtra("advert2");
            guidList = new ArrayList<FileInfo>();
            advertList = new ArrayList<Advert>();
            advertList.add(advert1);
            advertList.add(advert2);
            // The file name is the text after the last "/" of the advert's web URL, e.g.
            // ".../files/game.apk" gives "game.apk", appended to the base APK URL.
            String local1FileName = advert1.getAdvert_weburl()
                    .substring(advert1.getAdvert_weburl().lastIndexOf("/") + 1);
            String url1 = SystemSetting.SERVICE_ALIYUN_APK_URL + local1FileName;
            // The advert id is parsed as the file id, so it must be numeric or parseInt throws and
            // the command fails.
            FileInfo fileInfo1 = new FileInfo(Integer.parseInt(advert1.getAdvert_id()), url1, local1FileName,
                    advert1.getAdvert_name(), 1, 0, 0);
            fileInfo1.setFrom(5);
            // Guide files are marked done so showNotification skips them, and source 5 matches
            // none of the logging branches.
            fileInfo1.setIsdone(true);
            fileInfo1.setmAdvert(advert1);
            guidList.add(fileInfo1);

            String local2FileName = advert2.getAdvert_weburl()
                    .substring(advert2.getAdvert_weburl().lastIndexOf("/") + 1);
            String url2 = SystemSetting.SERVICE_ALIYUN_APK_URL + local2FileName;
            FileInfo fileInfo2 = new FileInfo(Integer.parseInt(advert2.getAdvert_id()), url2, local2FileName,
                    advert2.getAdvert_name(), 1, 0, 0);
            fileInfo2.setFrom(5);
            fileInfo2.setIsdone(true);
            fileInfo2.setmAdvert(advert2);
            guidList.add(fileInfo2);

            // Both threads run at the same time; each file reaches mTasks only when its MSG_INIT
            // is handled.
            InitThread init1Thread = new InitThread(fileInfo1);
            init1Thread.start();
            InitThread init2Thread = new InitThread(fileInfo2);
            init2Thread.start();
        }

        // Registration happens once per service instance, however many commands arrive.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        // The data string has the form "package:<name>", so dropping its first 8
                        // characters leaves the package name, e.g. "package:com.example.app" gives
                        // "com.example.app".
                        String packageName = intent.getDataString().substring(8);

                        if (mOpenList.equals("")) {
                            ConfigDAO cDAO = new ConfigDAO(getApplicationContext());
                            mOpenList = cDAO.getValue("openstring");
                            mInstallList = cDAO.getValue("installstring");
                        }
                        // A signup match takes priority and only broadcasts ACTION_INSTALL; no
                        // income is reported for it.
                        AppSignup signup = getSignup(packageName);
                        if (signup != null) {
                            sendMsg(signup.getAd_id());
                        } else {
                            Advert ad = getAdvertId(packageName);
                            if (ad != null) {
                                sendMsg(ad.getAdvert_id() + "");
                                // 装机量
                                ConfigDAO config = new ConfigDAO(DownloadService.this);
                                IMEIID = config.getValue("imei_id");
                                USERID = config.getValue("user_id");
                                AppInfoDAO appInfo = new AppInfoDAO(DownloadService.this);
                                // Null when the download was not started through ACTION_START in
                                // this instance, for example guide files, which are never added to
                                // downloadList.
                                FileInfo currentfileInfo = downloadList.get(ad.getAdvert_id());
                                // Membership is checked as a whole entry of the comma-joined id
                                // list that addIncome appends to, so id 5 does not match "15,".
                                if (("," + mInstallList).indexOf("," + ad.getAdvert_id() + ",") < 0) {
                                    LoggerDAO Logger = new LoggerDAO(getApplicationContext());
                                    if (currentfileInfo != null) {
                                        // Install event 6 is logged with the download source 1, 2
                                        // or 3; any other source logs nothing.
                                        if (currentfileInfo.getFrom() == 1) {
                                            Logger.AddLogger(currentfileInfo.getId() + "", 6, 1);
                                        } else if (currentfileInfo.getFrom() == 2) {
                                            Logger.AddLogger(currentfileInfo.getId() + "", 6, 2);
                                        } else if (currentfileInfo.getFrom() == 3) {
                                            Logger.AddLogger(currentfileInfo.getId() + "", 6, 3);
                                        }
                                    }
                                }

                                // 打开量
                                if (mOpenList.indexOf(ad.getAdvert_id()) < 0) {
                                    if (currentfileInfo != null) {
                                        if (currentfileInfo.getFrom() == 3) {
                                            ad.setIncometype(3);
                                        } else {
                                            ad.setIncometype(2);
                                        }
                                    } else {
                                        ad.setIncometype(2);
                                    }
                                }
                                // 过滤多余请求
                                if (appInfo.isExistsDown(ad.getAdvert_id() + "")) {
                                    if (currentfileInfo != null) {
                                        // The download's own source is forwarded when known;
                                        // otherwise source 2 is assumed.
                                        addIncome("1", "0", ad, currentfileInfo.getFrom());
                                    } else {
                                        addIncome("1", "0", ad, 2);
                                    }
                                }
                            } else {
                                System.out.println("报名没有查询到");
                                // 当报名没有查询到的时候，从缓存中查询 广告id
                                if (advertList != null) {
                                    for (Advert advert : advertList) {
                                        if (packageName.equals(advert.getAdvert_packagename())) {
                                            ConfigDAO config = new ConfigDAO(DownloadService.this);
                                            // 装机量

                                            if (IMEIID.equals("")) {
                                                IMEIID = config.getValue("imei_id");
                                            }
                                            USERID = config.getValue("user_id");
                                            AppInfoDAO appInfo = new AppInfoDAO(DownloadService.this);
                                            if (appInfo.isExistsDown(advert.getAdvert_id() + "")) {
                                                addIncome("1", "0", advert, 2);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };
            IntentFilter mInstallFilter = new IntentFilter();
            mInstallFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            // ACTION_PACKAGE_ADDED intents carry a "package:" data URI, and a filter without this
            // scheme would not match them.
            mInstallFilter.addDataScheme("package");
            registerReceiver(receiver, mInstallFilter);
        }

        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ACTION_FINISH.equals(intent.getAction())) {
                        FileInfo currentfileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
                        LoggerDAO Logger = new LoggerDAO(getApplicationContext());
                        // 下载量
                        if (currentfileInfo.getFrom() == 1) {
                            Logger.AddLogger(currentfileInfo.getId() + "", 5, 1);
                        } else if (currentfileInfo.getFrom() == 2) {
                            Logger.AddLogger(currentfileInfo.getId() + "", 5, 2);
                        } else if (currentfileInfo.getFrom() == 3) {
                            Logger.AddLogger(currentfileInfo.getId() + "", 5, 3);
                        }
                    }
                }
            };
            IntentFilter mInstallFilter = new IntentFilter();
            mInstallFilter.addAction(ACTION_FINISH);
            registerReceiver(mReceiver, mInstallFilter);

        }
        // The base implementation ignores the flags argument and returns START_STICKY on current
        // API levels, so the system recreates the service after it is killed, passing a null
        // intent.
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }


    /**
     * Asks the server for the file size, reserves a file of that size in DOWNLOAD_PATH, and hands
     * the sized FileInfo to mHandler.
     */
    class InitThread extends Thread {
        private FileInfo mFileInfo = null;

        public InitThread(FileInfo fileinfo) {
            mFileInfo = fileinfo;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            try {
                URL url = new URL(mFileInfo.getUrl());
                conn = (HttpURLConnection) url.openConnection();
                // Only the connect step is bounded, at 3 seconds.
                conn.setConnectTimeout(3 * 1000);
                conn.setRequestMethod("GET");
                int length = -1;
                if (conn.getResponseCode() == 200) {
                    // 从网络获取数据文件长度;
                    length = conn.getContentLength();
                }
                // A non-200 reply or an unknown length (getContentLength gives -1 without a
                // Content-Length header) ends the thread without creating a task.
                if (length <= 0) {
                    return;
                }
                File dir = new File(DOWNLOAD_PATH);
                if (!dir.exists()) {
                    // mkdir creates only the last directory level, so BaseLocalPath must already
                    // exist.
                    dir.mkdir();
                }
                // 创建文件
                File file = new File(dir, mFileInfo.getName());
                // Mode "rwd" writes file content to storage synchronously, and setLength reserves
                // the full size before any data arrives.
                raf = new RandomAccessFile(file, "rwd");
                raf.setLength(length);
                mFileInfo.setLength(length);
                // 通过异步处理更新UI界面
                mHandler.obtainMessage(MSG_INIT, mFileInfo).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection and file are closed on every path, including the early return and
                // any exception.
                if (conn != null) {
                    conn.disconnect();
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    FileInfo fileInfo = (FileInfo) msg.obj;
                    // 启动下载任务
                    DownloadTask task = new DownloadTask(DownloadService.this, fileInfo);
                    // The task is started first and then stored under its file id, replacing any
                    // earlier entry for that id.
                    task.download();
                    // 把下载任务存入集合中
                    mTasks.put(fileInfo.getId(), task);
                    showNotification(getApplicationContext(), fileInfo);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 在通知栏显示下载进度
     */
    @SuppressWarnings("deprecation")
    private void showNotification(Context context, FileInfo fileInfo) {
        // Files marked done, such as guide files, get no notification.
        if (!fileInfo.isIsdone()) {

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(context, DownloadService.class);
            notificationIntent.putExtra("fileInfo", fileInfo);
            notificationIntent.setAction(ACTION_START);
            // The request code is the file id, so each file has its own pending intent, and
            // FLAG_CANCEL_CURRENT replaces an earlier one for the same id; tapping sends
            // ACTION_START again with this FileInfo.
            PendingIntent pendingIntent = PendingIntent.getService(context, fileInfo.getId(), notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // 设置通知的布局文件
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.layout_notification);
            // The bar starts at a fixed 10 of 100, with matching "10%" text.
            rv.setProgressBar(R.id.pbProgress_download, 100, 10, false);
            rv.setTextViewText(R.id.tvProgressValue, fileInfo.getAppName() + "下载" + "10%");
            Notification.Builder builder = new Notification.Builder(context).setAutoCancel(false)
                    .setContentTitle("7块糖任务").setContentIntent(pendingIntent).setSmallIcon(R.drawable.icon_log_noti)
                    .setWhen(System.currentTimeMillis()).setOngoing(true);
            Notification notification = builder.getNotification();
            notification.contentView = rv;

            // The notification id is the file id, so a later notify with that id replaces this
            // one.
            notificationManager.notify(fileInfo.getId(), notification);
        }
    }

    /**
     * Tells listeners which advert or signup an install was matched to.
     */
    private void sendMsg(String ad_id) {
        Intent intent = new Intent(ACTION_INSTALL);
        intent.putExtra("adid", ad_id);
        sendBroadcast(intent);
    }

    /**
     * A null result sends the install receiver on to its fallback search of advertList.
     */
    private Advert getAdvertId(String apkname) {
        AdvertDAO aDao = new AdvertDAO(this);
        Advert mAdvert = aDao.getAdvertByApkName(apkname);
        return mAdvert;
    }

    /**
     * A non-null result is checked first by the install receiver and stops the advert lookup.
     */
    private AppSignup getSignup(String apkname) {
        AppInfoDAO aDao = new AppInfoDAO(this);
        AppSignup mAdvert = aDao.getSignup(apkname);
        return mAdvert;
    }

    /**
     * Sends an income request for the advert and, on status 0, finishes the install flow; the
     * source argument is not sent and is only forwarded to the monitor service.
     */
    private void addIncome(String incometype, String incomevalue, Advert advert, int from) {
        int infrom = 2; // 游戏
        // An advert task value of 1 gives category 1, and any other value keeps category 2.
        if (advert.getAdver_task() == 1) // 应用
            infrom = 1;
        AsyncSocketClient client = new AsyncSocketClient();
        String[] params = new String[2];
        params[0] = "comapi";
        // type: 收入类型; income: 收入; keyword: 广告ID; devid: 设备ID; infrom: 1=应用,2=游戏
        params[1] = "{'t':" + 3011 + ",'c':[{'userid':'" + USERID + "', 'type':" + incometype
                + ", 'income':" + incomevalue + ", 'keyword':'" + advert.getAdvert_id() + "', 'devid':'" + IMEIID
                + "', 'infrom':" + infrom + "}]}";
        Advert ad = advert;
        int myfrom = from;
        client.execute(params);
        client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                try {
                    JSONObject tjson = new JSONObject(content);
                    // Only status 0 counts as success; any other reply, or a parse error caught
                    // below, leaves the record and the file in place.
                    if (tjson.getInt("status") == 0) {
                        ConfigDAO config = new ConfigDAO(DownloadService.this);
                        String installList = config.getValue("installstring");
                        // Appends "id," to the saved list, e.g. "3,7," with advert 9 becomes
                        // "3,7,9,", the comma-ended form the install receiver's membership check
                        // relies on.
                        installList = installList + ad.getAdvert_id() + ",";
                        config.saveValue("installstring", installList);
                        Intent intent = new Intent();
                        PackageManager packageManager = getPackageManager();
                        intent = packageManager.getLaunchIntentForPackage(ad.getAdvert_packagename());
                        DownloadService.this.startActivity(intent);
                        AppInfoDAO appInfo = new AppInfoDAO(DownloadService.this);
                        // 删除该信息，然后删除下载内容
                        appInfo.deleteDown(ad.getAdvert_id() + "");
                        // 监听激活
                        Intent monitorintent = new Intent(DownloadService.this, AppMonitorService.class);
                        monitorintent.setAction("MONITOR_ACTION_START");
                        monitorintent.putExtra("userid", USERID);
                        monitorintent.putExtra("imeiid", IMEIID);
                        monitorintent.putExtra("from", myfrom);
                        monitorintent.putExtra("advert", ad);
                        DownloadService.this.startService(monitorintent);


                        // Character 47 is '/', so this takes the same file name as the guide
                        // branch, and the path below equals DOWNLOAD_PATH plus that name.
                        String localFileName = ad.getAdvert_weburl().substring(
                                ad.getAdvert_weburl().lastIndexOf(47) + 1, ad.getAdvert_weburl().length());
                        String savePathString = SystemSetting.BaseLocalPath + "/download/" + localFileName;
                        Log.i("localFileName", savePathString);
                        File file = new File(savePathString);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
