/*
 * Process-wide static settings and state: server endpoints, third-party keys, the current user,
 * income parameters, cached advert lists and the push registration id. load copies persisted
 * values into these fields from the config table, the user table and a SharedPreferences file,
 * then creates the cache folders. The fields are plain public statics with no synchronization. The
 * push callback writes through sContext, which only load sets, so load must run before
 * registration completes.
 */
package com.dorranix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.UserInfo;
import com.umeng.message.IUmengRegisterCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 全局设置与运行状态。load(Context) 在每次进程启动时（Application.onCreate）从本地存储恢复状态。
 */
public class SystemSetting {

	/**
	 * 服务器地址（Thrift，comapi 与 advert 两个服务）
	 */
	public static String NEW_SERVER_IP = "127.0.0.1";
	/**
	 * Port for the Thrift socket; ComApiServer opens a new TSocket to NEW_SERVER_IP on this port
	 * for every request.
	 */
	public static int NEW_SERVER_PORT = 9090;

	/**
	 * HTTP 服务：图片、安装包、分享页面
	 */
	public static String SERVICE_ALIYUN_IMAGE_URL = "http://127.0.0.1:8090/image/";
	public static String SERVICE_ALIYUN_APK_URL = "http://127.0.0.1:8090/apk/";
	public static String ADVERT_SHARE_URL = "http://127.0.0.1:8090/share/advert";
	public static String BASE_SHARE_URL = "http://127.0.0.1:8090/share/invite";
	public static String BASE_SHARE_URL_NU = "http://127.0.0.1:8090/share/nu";
	public static String WEB_HOME_URL = "http://127.0.0.1:8090";

	/**
	 * 第三方平台的 key（占位值）
	 */
	public static String QQKEY = "qq-app-id";
	public static String QQAPPSECRET = "qq-app-key";
	public static String WXKEY = "wx-app-id";
	public static String WXAPPSECRET = "wx-app-secret";
	public static String SMSAPPKEY = "sms-app-key";
	public static String SMSAPPSECRET = "sms-app-secret";
	public static String channel_id = "dorranix";

	/**
	 * 分享链接参数的加密密钥（AES，16 字节），见 dmSecret；分享页面用同一密钥解密
	 */
	public static String SHARE_SECRET_KEY = "dorranix-share16";

	/**
	 * 本地缓存根目录（无结尾"/"，应用自己的外部存储目录，无需存储权限），下有 image 与 download
	 */
	public static String BaseLocalPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.dorranix/files";

	// 用户
	public static UserInfo CURRENT_USER = new UserInfo();
	/**
	 * The empty string means no user is stored; load reads this from the config row user_id and
	 * fetches CURRENT_USER only when it is non-empty.
	 */
	public static String USERID = "";
	public static String IMID = "";
	/**
	 * load fills this with Settings.Secure.ANDROID_ID, or the empty string when the system returns
	 * null.
	 */
	public static String IMEI = "";
	public static boolean loginStatus = false;
	public static boolean ignorelogin = false;

	// 运行状态
	public static boolean haschanged = false;
	public static boolean hasNewMessage = false;
	public static boolean updateshow = false;
	public static boolean lockShow = false;
	public static boolean usage_enable = false;
	public static boolean usage_setting = false;
	public static int hasgetTask = 0;
	public static String withDrawToken = "";
	public static long lastgetInfoTime = 0;
	public static Context mAppContext;

	// 收益参数（服务器 appconfig）
	public static int mImmeIncome = 0;
	/**
	 * Each of these fields except mImmeIncome is restored by load, which passes the field's
	 * current value as the default, so a key that was never saved keeps the value written here;
	 * showAdNum, for example, stays 5.
	 */
	public static int flip_income = 0;
	public static int unlock_income_time = 0;
	public static int unlock_income_count = 0;
	public static int exam_income = 0;
	public static int reduce_income = 0;
	public static int base_income = 0;
	public static int showAdNum = 5;
	public static int startlevel = 0;

	// 广告列表
	public static long mCandyListFreshTime = 0;
	/**
	 * Plain ArrayLists shared by the whole process and not synchronized, so access from more than
	 * one thread needs outside coordination.
	 */
	public static List<Advert> mCandyList = new ArrayList<Advert>();
	public static List<String> mInstallList = new ArrayList<String>();
	public static List<String> mOpenList = new ArrayList<String>();
	public static List<String> mShareList = new ArrayList<String>();

	// INMOBI
	public static Advert sInmobiAdvert;
	/**
	 * Millisecond times restored by load from preference keys of the same names, while
	 * sInmobiAdvert is read from the advert table.
	 */
	public static long sInmobiInitTime = 0;
	public static long sInmobiShowTime = 0;

	// 推送
	public static String stationID = "";

	/**
	 * Holds the application context rather than an Activity, so keeping it in a static field does
	 * not keep a screen alive.
	 */
	private static Context sContext;

	/**
	 * 推送注册回调：保存注册 id，启动页随后把它上传到服务器
	 */
	public static IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
		@Override
		public void onRegistered(String registrationId) {
			// The id is kept in memory and in the same preferences file that load reads, so the
			// next launch has it at once; commit writes synchronously before returning.
			stationID = registrationId;
			sContext.getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE).edit()
					.putString("stationID", registrationId).commit();
		}
	};

	/**
	 * 从数据库与 "qiketangconfig" 恢复上次保存的状态，并建立缓存目录
	 */
	public static void load(Context context) {
		// Must come first, because every later step here, and the push callback, use sContext.
		sContext = context.getApplicationContext();

		String id = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		IMEI = id != null ? id : "";

		ConfigDAO config = new ConfigDAO(sContext);
		USERID = config.getValue("user_id");
		IMID = config.getValue("imei_id");
		// Only the exact text true counts as logged in; any other stored value, including an empty
		// one, gives false.
		loginStatus = config.getValue("loginstatus").equals("true");
		// CURRENT_USER keeps its fresh default when no id is stored or the user table returns null
		// for it.
		if (!USERID.equals("")) {
			UserInfo user = new UserDAO(sContext).getUserInfo(USERID);
			if (user != null) {
				CURRENT_USER = user;
			}
		}

		SharedPreferences sp = sContext.getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE);
		flip_income = sp.getInt("flip_income", flip_income);
		unlock_income_time = sp.getInt("unlock_income_time", unlock_income_time);
		unlock_income_count = sp.getInt("unlock_income_count", unlock_income_count);
		exam_income = sp.getInt("exam_income", exam_income);
		reduce_income = sp.getInt("reduce_income", reduce_income);
		base_income = sp.getInt("base_income", base_income);
		showAdNum = sp.getInt("showAdNum", showAdNum);
		ignorelogin = sp.getBoolean("ignorelogin", ignorelogin);
		startlevel = sp.getInt("startlevel", startlevel);
		sInmobiInitTime = sp.getLong("sInmobiInitTime", sInmobiInitTime);
		sInmobiShowTime = sp.getLong("sInmobiShowTime", sInmobiShowTime);
		stationID = sp.getString("stationID", stationID);

		sInmobiAdvert = new AdvertDAO(sContext).getInmobiAdvert();

		// 系统建好应用自己的外部存储目录（即 BaseLocalPath）
		sContext.getExternalFilesDir(null);
		// mkdirs also creates missing parents, and when the folder already exists it does nothing,
		// so running this on every launch is harmless.
		new File(BaseLocalPath + "/image").mkdirs();
		new File(BaseLocalPath + "/download").mkdirs();
	}
}
