package com.unionpay.upomp.lthj.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the UnionPay mobile plug-in's launcher (the plug-in is not available here). It
 * reads the merchant and order from the request xml and returns to the merchant's activity, as
 * the plug-in does, with an xml answer in the "xml" extra. By default the user cancels, so
 * respCode is not 0000; a test or demo sets respCode to "0000" to pay.
 */
public final class PluginHelper {
	public static String respCode = "9999";

	/**
	 * Replies at once and shows no payment screen, unlike the UnionPay plug-in, which opens its
	 * own.
	 */
	public static void LaunchPlugin(Activity activity, Bundle bundle) {
		String xml = new String(bundle.getByteArray("xml"));
		String answer = "<upomp>"
				+ element(xml, "merchantId") + element(xml, "merchantOrderId")
				+ "<respCode>" + respCode + "</respCode>"
				+ "<respDesc>" + ("0000".equals(respCode) ? "交易成功" : "用户取消") + "</respDesc></upomp>";
		activity.startActivity(new Intent(activity, activity.getClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("xml", answer.getBytes()));
	}

	private static String element(String xml, String name) {
		return xml.substring(xml.indexOf("<" + name + ">"), xml.indexOf("</" + name + ">") + name.length() + 3);
	}
}
