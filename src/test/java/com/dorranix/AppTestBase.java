package com.dorranix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import android.os.Looper;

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
