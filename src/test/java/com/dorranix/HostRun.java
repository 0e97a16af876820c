package com.dorranix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app in its host, not a test (surefire's default patterns leave it out): the backend stand-in
 * (started by AppTestBase), then the manifest's launcher activity under Robolectric, following the
 * screens each one opens and printing what each shows. Run: mvn -B -q test -Dtest=HostRun
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun extends AppTestBase {

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity in the manifest", intent);
		while (intent != null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// the screen's background work lands, and it opens the next one or waits for the user
			intent = null;
			for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				intent = shadowOf(activity).getNextStartedActivity();
				Thread.sleep(20);
			}
			List<String> texts = new ArrayList<String>();
			collect(activity.getWindow().getDecorView(), texts);
			System.out.println("screen: " + screen.getSimpleName() + " " + texts);
			if (intent != null && intent.getComponent() == null) {
				System.out.println("opens: " + intent);
				intent = null;
			}
		}
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
