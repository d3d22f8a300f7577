/*
 * Static holder for one SNS platform adapter. init records the activity and channel, builds the
 * adapter class named by manifest meta-data through reflection, and runs that adapter's init with
 * the given map. Later calls either return the adapter or forward activity lifecycle events to it,
 * and both reach it only after init has succeeded.
 */
package me.gall.skuld;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

import me.gall.skuld.adapter.SNSPlatformAdapter;
import me.gall.skuld.util.Configuration;

public final class SNSPlatformManager {

	public static final String META_TAG_SKULD_ADAPTER_NAME = "SKULD_ADAPTER_NAME";

	private static final String TAG = "SNSPlatformManager";

	private static Activity context;
	private static String channel;
	private static SNSPlatformAdapter adapter;
	private static boolean initialized;

	@SuppressWarnings("unchecked")
	public static void init(Activity context, String channel, Map<String, String> map) {
		// The context is set before the adapter is built because BaseSNSPlatformAdapter.init reads
		// it back through getContext.
		SNSPlatformManager.context = context;
		SNSPlatformManager.channel = channel;
		try {
			// The adapter class is resolved from the manifest meta value, e.g. "Foo" -> FooAdapter
			Class<SNSPlatformAdapter> clazz = (Class<SNSPlatformAdapter>) Class
					.forName("me.gall.skuld.adapter."
							+ Configuration
									.getManifestMetaValue(SNSPlatformManager.context, META_TAG_SKULD_ADAPTER_NAME) + "Adapter");
			adapter = clazz.newInstance();
			adapter.init(map);
			// This is set only after adapter.init returns, so any failure above leaves it false;
			// nothing resets it, so it stays true after one success.
			initialized = true;
		} catch (Exception e) {
			Log.e(TAG, "The SDK is not initilized because of " + e.getMessage());
			e.printStackTrace();
		}
	}

	public static SNSPlatformAdapter getAdapter() {
		if (!initialized) {
			// A failed or skipped init shows up here as an unchecked exception rather than as a
			// null adapter.
			throw new NullPointerException(
					"SNSPlatformAdapter has not initilized. May be " + META_TAG_SKULD_ADAPTER_NAME
							+ " in the manifest is wrong spelled or check the log for detail.");
		}
		return adapter;
	}

	public static Activity getContext() {
		return context;
	}

	public static String getChannel() {
		return channel;
	}

	public final static void onDestroy() {
		if (initialized) {
			adapter.onDestroy();
		} else {
			Log.w(TAG, "Skuld is not initilized yet.");
		}
	}

	public final static void onPause() {
		if (initialized) {
			adapter.onPause();
		} else {
			Log.w(TAG, "Skuld is not initilized yet.");
		}
	}

	public final static void onResume() {
		if (initialized) {
			adapter.onResume();
		} else {
			Log.w(TAG, "Skuld is not initilized yet.");
		}
	}
}
