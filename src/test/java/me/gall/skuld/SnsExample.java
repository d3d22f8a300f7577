/*
 * Runs HostActivity through its whole lifecycle and prints what SNSPlatformManager's adapter holds
 * at each step. The activity calls init in onCreate and forwards resume, pause and destroy, so
 * building the controller with create() is what starts the adapter. Every later step reads the
 * same static manager.
 */
package me.gall.skuld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;

import me.gall.skuld.adapter.StubAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Example (see the README): an activity starts the social platform named by the manifest, prints
 * what the adapter read and passes its lifecycle on. -Dadapter=Name sets another
 * SKULD_ADAPTER_NAME first.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsExample {

	public static class HostActivity extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			SNSPlatformManager.init(this, "example", new HashMap<String, String>());
		}

		@Override
		protected void onResume() {
			super.onResume();
			SNSPlatformManager.onResume();
		}

		@Override
		protected void onPause() {
			// The manager hears the pause before the framework's own onPause runs, and the same
			// order is used in onDestroy.
			SNSPlatformManager.onPause();
			super.onPause();
		}

		@Override
		protected void onDestroy() {
			SNSPlatformManager.onDestroy();
			super.onDestroy();
		}
	}

	@Test
	public void run() {
		String name = System.getProperty("adapter");
		if (name != null) {
			// This activity is never created; it only gives access to the same package manager and
			// meta-data, which must be changed before HostActivity's onCreate calls init.
			Activity probe = Robolectric.buildActivity(Activity.class).get();
			shadowOf(probe.getPackageManager()).getInternalMutablePackageInfo(probe.getPackageName())
					.applicationInfo.metaData.putString(SNSPlatformManager.META_TAG_SKULD_ADAPTER_NAME, name);
		}
		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).create();
		StubAdapter adapter;
		try {
			// A wrong adapter name makes getAdapter throw NullPointerException; the example prints
			// its message and skips the lifecycle steps.
			adapter = (StubAdapter) SNSPlatformManager.getAdapter();
		} catch (NullPointerException e) {
			System.out.println("getAdapter: " + e.getMessage());
			return;
		}
		System.out.println("adapter: " + adapter.getClass().getName() + ", channel "
				+ SNSPlatformManager.getChannel());
		System.out.println("app id " + adapter.getId() + ", key " + adapter.getKey() + ", secret "
				+ adapter.getAppSecret());
		System.out.println("leaderboards " + adapter.getLeaderboardIdMapper() + ", achievements "
				+ adapter.getAchievementIdMapper() + ", billing " + adapter.getBillingIdMapper());
		// Each controller step calls the forwarding callback above, so the adapter's state is
		// printed after resume, after pause and after destroy.
		host.start().resume();
		System.out.println("after resume: " + adapter.getState());
		host.pause();
		System.out.println("after pause: " + adapter.getState());
		host.stop().destroy();
		System.out.println("after destroy: " + adapter.getState());
	}
}
