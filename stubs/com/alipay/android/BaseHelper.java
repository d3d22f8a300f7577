package com.alipay.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Stand-in for the Alipay secure-pay kit's dialog helpers (the kit itself is not available here).
 */
public final class BaseHelper {

	/** Shows and returns a spinning progress dialog. */
	public static ProgressDialog a(Context context, String title, String message, boolean cancelable) {
		return ProgressDialog.show(context, title, message, true, cancelable);
	}

	/** Called once a pay result arrives; the stand-in has nothing to release. */
	public static void t() {
	}

	/** Shows an alert with an icon and an OK button. */
	public static void a(Activity activity, String title, String message, int icon) {
		new AlertDialog.Builder(activity).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}
