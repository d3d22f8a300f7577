package org.meteoroid.core;

import android.app.Activity;
import android.os.Handler;

/**
 * The running Activity and a handler on its (main) thread.
 */
public final class k {
	private static Activity activity;
	private static Handler handler;

	private k() {
	}

	public static void a(Activity activity, Handler handler) {
		k.activity = activity;
		k.handler = handler;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static Handler getHandler() {
		return handler;
	}
}
