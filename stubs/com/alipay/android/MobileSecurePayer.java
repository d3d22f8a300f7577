package com.alipay.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Stand-in for the Alipay secure-pay kit's payer (the kit itself is not available here). It starts
 * only when MobileSecurePayHelper.installed is set, and then posts its answer to the handler as
 * resultStatus={status};memo={...};result={...}. By default the user cancels (6001) and nothing is
 * signed. A test or demo sets resultStatus, and signKey to sign the result as the payee would.
 */
public final class MobileSecurePayer {
	public static String resultStatus = "6001";

	public static String signKey;

	public boolean a(String orderInfo, Handler handler, int what, Activity activity) {
		if (!MobileSecurePayHelper.installed) {
			return false;
		}
		String result = "";
		if (signKey != null) {
			int sign = orderInfo.indexOf("&sign=");
			String content = (sign == -1 ? orderInfo : orderInfo.substring(0, sign)) + "&success=\"true\"";
			result = content + "&sign_type=\"RSA\"&sign=\"" + Rsa.sign(content, signKey) + "\"";
		}
		String memo = "6001".equals(resultStatus) ? "用户中途取消" : "";
		final Message answer = handler.obtainMessage(what,
				"resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}");
		// The user answers after the caller has put up its paying dialog.
		handler.post(new Runnable() {
			public void run() {
				answer.sendToTarget();
			}
		});
		return true;
	}
}
