/*
 * Tests the static SNSPlatformManager under Robolectric: setUp clears its static initialized flag
 * by reflection and builds a fresh activity, then each test calls init with channel "c1" and
 * checks the adapter that init created. putMeta edits the test application's manifest meta-data,
 * so a test can rename the adapter or blank a value, and it has to run before init reads that
 * meta-data. getAdapter, getChannel and the lifecycle calls are only checked after init.
 */
package me.gall.skuld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.HashMap;

import me.gall.skuld.adapter.StubAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SNSPlatformManagerTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The manager's state is static and outlives each test's application.
		Field initialized = SNSPlatformManager.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		// The target is null because the field is static; without this reset the flag set by an
		// earlier test would still be true when this test's init runs.
		initialized.setBoolean(null, false);
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	/**
	 * Writes into the meta-data Bundle that Robolectric keeps for this package, which is where
	 * init reads SKULD_* values from; a null value stores the key with no value rather than
	 * removing it.
	 */
	private void putMeta(String key, String value) {
		Bundle meta = shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
		meta.putString(key, value);
	}

	private StubAdapter init() {
		SNSPlatformManager.init(activity, "c1", new HashMap<String, String>());
		// The cast holds only while the manifest names StubAdapter; a test that changes
		// SKULD_ADAPTER_NAME must not go through this helper.
		return (StubAdapter) SNSPlatformManager.getAdapter();
	}

	@Test
	public void initStartsTheManifestAdapterWithItsIdsAndMappers() {
		StubAdapter adapter = init();
		// The manager keeps the context and channel given to init, so later static calls need no
		// arguments.
		assertSame(activity, SNSPlatformManager.getContext());
		assertEquals("c1", SNSPlatformManager.getChannel());
		assertEquals("stub-app", adapter.getId());
		assertEquals("stub-key", adapter.getKey());
		assertEquals("stub-secret", adapter.getAppSecret());
		// Each mapper is compared through its toString, so these checks fix both the ids and their
		// order as read from the meta-data.
		assertEquals("[lb_money, lb_land]", adapter.getLeaderboardIdMapper().toString());
		assertEquals("[ach_first_house, ach_monopoly]", adapter.getAchievementIdMapper().toString());
		assertEquals("[bill_cards]", adapter.getBillingIdMapper().toString());
	}

	@Test
	public void lifecycleReachesTheAdapter() {
		StubAdapter adapter = init();
		SNSPlatformManager.onResume();
		assertEquals("resumed", adapter.getState());
		SNSPlatformManager.onPause();
		assertEquals("paused", adapter.getState());
		SNSPlatformManager.onDestroy();
		assertEquals("destroyed", adapter.getState());
	}

	@Test
	public void wrongAdapterNameLeavesTheManagerUninitialised() {
		putMeta("SKULD_ADAPTER_NAME", "Wrong");
		SNSPlatformManager.init(activity, "c1", new HashMap<String, String>());
		// onPause after a failed init must return quietly; if it threw, the test would fail before
		// reaching getAdapter.
		SNSPlatformManager.onPause();
		try {
			// With no adapter started, getAdapter throws NullPointerException, and its message
			// names the meta key to check.
			SNSPlatformManager.getAdapter();
			fail();
		} catch (NullPointerException e) {
			assertTrue(e.getMessage().contains("SKULD_ADAPTER_NAME"));
		}
	}

	@Test
	public void absentMetaValueKeepsNoMapperButClearsTheKey() {
		// A key that is present but null leaves the leaderboard mapper null and sets the app key
		// to null, while the billing mapper, whose key is untouched, is still built.
		putMeta("SKULD_LEADERBOARD_ID_MAPPER", null);
		putMeta("SKULD_ADAPTER_APP_KEY", null);
		StubAdapter adapter = init();
		assertNull(adapter.getLeaderboardIdMapper());
		assertNull(adapter.getKey());
		assertNotNull(adapter.getBillingIdMapper());
	}
}
