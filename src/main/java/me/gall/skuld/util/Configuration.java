/*
 * Passes meta-data lookups on to the pay SDK's reader, so the adapters read manifest settings by
 * the same rules as that SDK.
 */
package me.gall.skuld.util;

import android.content.Context;

import me.gall.totalpay.android.TotalPayUtils;

/**
 * Manifest settings for the adapters.
 */
public final class Configuration {

	/**
	 * Application meta-data as a String, read the same way as the pay SDK reads it: null when the
	 * key is absent, not a string or unreadable.
	 */
	public static String getManifestMetaValue(Context context, String key) {
		return TotalPayUtils.getManifestMetaValue(context, key);
	}
}
