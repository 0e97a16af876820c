/*
 * Robolectric tests that start the main shell, seed server data through comapi requests and check
 * what ActivityMainNew and ActivitySplashScreen do with it. They cover the tab switch and unread
 * mark, the two-press Back exit, the update check, the usage-access request and sending the push
 * id. Tests communicate with the app through static SystemSetting flags, shared preferences,
 * shadow system services and the main looper, which is idled before each check.
 */
package com.dorranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.dorranix.dao.ConfigDAO;
import com.dorranix.fragment.FragmentMain;
import com.dorranix.fragment.FragmentOwnInfo;
import com.dorranix.util.SystemSetting;

/** The main shell, the update check, usage access and the push registration. */
@RunWith(RobolectricTestRunner.class)
public class MainShellJobsTest extends AppTestBase {

	/**
	 * Reports whether the title bar's left button has a right-hand compound drawable, since
	 * getCompoundDrawables returns left, top, right and bottom in that order. The tests read that
	 * drawable as the unread mark.
	 */
	private static boolean redPoint(android.view.View titleBar) {
		return ((Button) titleBar.findViewById(R.id.btLeft)).getCompoundDrawables()[2] != null;
	}

	/**
	 * Sends both the down and the up event, so the key counts as one full Back press whichever
	 * phase the activity handles.
	 */
	private static void pressBack(ActivityMainNew main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void mainShellSwitchesTabsMarksUnreadMessagesAndLeavesOnBackTwice() throws Exception {
		String id = firstStart();
		// a partner's reminder waits unread
		String partner = register("13900000002", "123456", "huoban", "");
		// A reminder from partner to the new user, sent the same way as the remind helper in the
		// message tests; status 0 is the server's success answer.
		assertEquals(0, comapi("{'t':2015,'c':[{'fromuserid':'" + partner + "','touserid':'" + id
				+ "','title':'提醒','message':'快来领糖果'}]}").getInt("status"));

		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		FragmentMain list = (FragmentMain) main.getSupportFragmentManager().findFragmentByTag("mainFragment");
		assertTrue(list.isAdded());
		// The mark appears only after the unread messages are fetched, so waitFor keeps polling
		// the main fragment's title bar until it shows.
		waitFor("the unread mark", () -> redPoint(list.getView().findViewById(R.id.tbMyTitle)));
		assertTrue(SystemSetting.hasNewMessage);

		// Switching to the profile tab replaces the main fragment. The selected tab's text turns
		// rgb(0, 194, 184), and the other tabs stay rgb(122, 122, 122).
		assertTrue(main.findViewById(R.id.radio_my).performClick());
		idle();
		FragmentOwnInfo me = (FragmentOwnInfo) main.getSupportFragmentManager().findFragmentByTag("owninfoFragment");
		assertTrue(me.isAdded());
		assertFalse(list.isAdded());
		assertEquals(Color.rgb(0, 194, 184), ((TextView) main.findViewById(R.id.radio_my_text)).getCurrentTextColor());
		assertEquals(Color.rgb(122, 122, 122), ((TextView) main.findViewById(R.id.radio_income_text)).getCurrentTextColor());
		// The unread mark must carry over to the profile fragment's own title bar.
		assertTrue(redPoint(me.getView().findViewById(R.id.tbMyTitle)));
		assertTrue(main.findViewById(R.id.radio_match).performClick());
		idle();
		assertFalse(me.isAdded());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("mainFragment").isAdded());

		// The first Back press only shows the hint toast and leaves the activity open.
		pressBack(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		SecurityManager system = System.getSecurityManager();
		// checkExit throws instead of letting System.exit end the test JVM, and it puts the status
		// code in the message. checkPermission is empty, so every other check passes.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			pressBack(main);
			fail("the second Back should end the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally, so later tests run under the previous manager even if the
			// assertion fails.
			System.setSecurityManager(system);
		}
	}

	@Test
	public void updateCheckFindsNoNewerVersion() {
		// the online parameter lists this version (1.0) as one to update, then as forced
		for (String mode : new String[] { "0.9;1.0", "0.9;1.0f" }) {
			// The test supplies the online parameter through a system property. The second mode
			// adds the trailing f that marks the update as forced.
			System.setProperty("umeng.online.upgrade_mode", mode);
			try {
				ShadowToast.reset();
				ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
				// Idles two seconds of main-looper time, so any delayed update check has run
				// before the assertions.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				assertFalse(main.isFinishing());
				assertNotEquals("非常抱歉，您需要更新应用才能继续使用", ShadowToast.getTextOfLatestToast());
			} finally {
				// Cleared in finally, so the next mode and the next test start without it.
				System.clearProperty("umeng.online.upgrade_mode");
			}
		}
	}

	@Test
	public void usageAccessIsAskedForWhileTheUsageListIsEmpty() {
		// the phone's settings app offers the usage-access page
		ResolveInfo settingsApp = new ResolveInfo();
		settingsApp.activityInfo = new ActivityInfo();
		settingsApp.activityInfo.packageName = "com.android.settings";
		settingsApp.activityInfo.name = "UsageAccessSettings";
		// Without this resolve entry, an intent for the usage-access page would match no activity
		// on the test device.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settingsApp);
		// usage access granted: the system has a day of usage to report, and the main screen does not ask
		UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
		UsageStats stats = UsageStatsBuilder.newBuilder()
				.setPackageName("com.dorranix").setFirstTimeStamp(System.currentTimeMillis() - 60000)
				.setLastTimeStamp(System.currentTimeMillis()).build();
		// One daily record with its first and last timestamps one minute apart, which gives the
		// usage query a non-empty result.
		shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
		ActivityMainNew main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		Intent started = shadowOf(main).getNextStartedActivity();
		// Either nothing was started, or something other than the usage-access page was.
		assertTrue(started == null || !Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(started.getAction()));
		assertFalse(SystemSetting.usage_setting);

		// without access the usage list is empty: the next main screen asks for it
		ShadowUsageStatsManager.reset();
		main = Robolectric.buildActivity(ActivityMainNew.class).setup().get();
		Intent asked = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, asked.getAction());
		assertTrue(SystemSetting.usage_setting);
		assertEquals("您没有设置足够的权限，可能导致安装应用后无法获取收益", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushIdReachesTheServerOnAReturningStart() throws Exception {
		String id = firstStart();
		// After a first start the server holds an empty thirdkey for the user.
		assertEquals("", serverUser(id).getString("thirdkey"));
		// the guide seen; the next start is a returning one
		app().getSharedPreferences("qktconfig", Context.MODE_PRIVATE).edit().putBoolean("firstuse", false).commit();
		app().onCreate();
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		// Advances the looper in 100 ms steps until the splash screen finishes on its own.
		waitFor("the returning start", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return splash.isFinishing();
		});
		// The push id lives in a different preferences file from the first-use flag set above.
		String pushId = app().getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE).getString("stationID", "");
		assertFalse(pushId.equals(""));
		assertEquals(pushId, serverUser(id).getString("thirdkey"));
		// The returning start keeps the same user id in the local config store.
		assertEquals(id, new ConfigDAO(app()).getValue("user_id"));
	}
}
