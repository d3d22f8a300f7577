package com.unionpay.upomp.lthj.link;

import android.content.Context;

/**
 * Stand-in for the UnionPay mobile plug-in's link class (the plug-in is not available here): it
 * keeps the context the plug-in works in.
 */
public final class PluginLink {
	private static Context context;

	public static void setContext(Context context) {
		PluginLink.context = context;
	}
}
