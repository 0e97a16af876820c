package com.dorranix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import cn.smssdk.SMSSDK;

import com.dorranix.pojo.UserInfo;
import com.dorranix.service.AdUpdateService;
import com.dorranix.service.BaiLockService;
import com.dorranix.util.SystemSetting;

import backend.BackendServer;

/**
 * Starts the backend stand-in on free loopback ports for each test and points the app's server
 * settings at it; waits for the app's background work the way its main thread sees it.
 */
public abstract class AppTestBase {

	protected BackendServer server;

	@Before
	public void startBackend() throws Exception {
		// a fresh install: the files an earlier test downloaded are gone
		delete(new File(SystemSetting.BaseLocalPath));
		freshProcess();
		server = BackendServer.start(0, 0);
		String http = "http://127.0.0.1:" + server.getHttpPort();
		SystemSetting.NEW_SERVER_IP = "127.0.0.1";
		SystemSetting.NEW_SERVER_PORT = server.getThriftPort();
		SystemSetting.SERVICE_ALIYUN_IMAGE_URL = http + "/image/";
		SystemSetting.SERVICE_ALIYUN_APK_URL = http + "/apk/";
		SystemSetting.ADVERT_SHARE_URL = http + "/share/advert";
		SystemSetting.BASE_SHARE_URL = http + "/share/invite";
		SystemSetting.BASE_SHARE_URL_NU = http + "/share/nu";
		SystemSetting.WEB_HOME_URL = http;
	}

	/**
	 * The app's process state as a new process has it: Robolectric keeps static fields from one
	 * test to the next, so they go back to their first values before the app's loader runs.
	 */
	protected static void freshProcess() {
		SystemSetting.CURRENT_USER = new UserInfo();
		SystemSetting.USERID = "";
		SystemSetting.IMID = "";
		SystemSetting.loginStatus = false;
		SystemSetting.ignorelogin = false;
		SystemSetting.haschanged = false;
		SystemSetting.hasNewMessage = false;
		SystemSetting.updateshow = false;
		SystemSetting.usage_enable = false;
		SystemSetting.usage_setting = false;
		SystemSetting.hasgetTask = 0;
		SystemSetting.withDrawToken = "";
		SystemSetting.mImmeIncome = 0;
		SystemSetting.flip_income = 0;
		SystemSetting.unlock_income_time = 0;
		SystemSetting.unlock_income_count = 0;
		SystemSetting.exam_income = 0;
		SystemSetting.reduce_income = 0;
		SystemSetting.base_income = 0;
		SystemSetting.showAdNum = 5;
		SystemSetting.startlevel = 0;
		SystemSetting.mCandyListFreshTime = 0;
		SystemSetting.mCandyList.clear();
		SystemSetting.mInstallList.clear();
		SystemSetting.mOpenList.clear();
		SystemSetting.mShareList.clear();
		SystemSetting.sInmobiAdvert = null;
		SystemSetting.sInmobiInitTime = 0;
		SystemSetting.sInmobiShowTime = 0;
		SystemSetting.stationID = "";
		SystemSetting.mAppContext = null;
		BaiLockService.sLockAllAdvertList = null;
		BaiLockService.sLockAdvertIdList = null;
		BaiLockService.sLockAdvertList = null;
		BaiLockService.sThreadisFinish = true;
		AdUpdateService.IMID = "";
		AdUpdateService.USERID = "";
		SMSSDK.unregisterAllEventHandler();
		SystemSetting.load(RuntimeEnvironment.getApplication());
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
