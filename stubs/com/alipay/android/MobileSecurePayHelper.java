package com.alipay.android;

import android.content.Context;

import com.a.a.yeepay.AlipayEscrowBilling.InstallCallback;

/**
 * Stand-in for the Alipay secure-pay kit's plug-in check (the kit itself is not available here).
 * By default the plug-in is not installed and the user declines to install it, so a answers
 * cancel. A test or demo sets installed to go on to the payer.
 */
public final class MobileSecurePayHelper {
	public static boolean installed;

	public MobileSecurePayHelper(Context context) {
	}

	public void a(InstallCallback callback) {
		if (installed) {
			callback.installed();
		} else {
			callback.cancel();
		}
	}

	/** Whether the plug-in is installed now. */
	public boolean u() {
		return installed;
	}
}
