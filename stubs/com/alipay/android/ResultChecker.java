package com.alipay.android;

/**
 * Stand-in for the Alipay secure-pay kit's result checker (the kit itself is not available here).
 * A pay result reads resultStatus={code};memo={text};result={content&sign_type="RSA"&sign="..."}
 * and the signature covers the content before &sign_type. D answers 1 when that check fails, or
 * when a success (9000) comes unsigned; 2 when it passes; 0 when there is nothing to check.
 */
public final class ResultChecker {
	private final String payResult;

	public ResultChecker(String payResult) {
		this.payResult = payResult;
	}

	public int D(String rsaPublicKey) {
		int start = payResult.indexOf(";result={");
		String content = start == -1 ? "" : payResult.substring(start + 9, payResult.lastIndexOf('}'));
		int signType = content.indexOf("&sign_type=");
		int sign = content.indexOf("&sign=\"");
		if (signType == -1 || sign == -1) {
			return payResult.startsWith("resultStatus={9000}") ? 1 : 0;
		}
		String signature = content.substring(sign + 7, content.indexOf('"', sign + 7));
		return Rsa.doCheck(content.substring(0, signType), signature, rsaPublicKey) ? 2 : 1;
	}
}
