/*
 * Read-only view of one payment item stored as a JSON object, built in either billing or charges
 * mode. The mode decides which JSON key each getter reads. In charges mode, ID, name, price and
 * type come from TP_-prefixed keys. In billing mode, price and product name come only from the
 * setters, while ID, name and type come from plain keys. A mode other than the two constants makes
 * those getters return null or 0.
 */
package me.gall.totalpay.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayDetail {

	public static final int MODE_BILLING = 1;
	public static final int MODE_CHARGES = 0;
	private static final String[] payTypes = new String[] { "", "lthj", "uppay",
			"yeepayhc", "yeepaycp", "alipayws", "alipayws" };
	private JSONObject payDetail;

	private int mode;

	private int price;

	private String productName;

	PayDetail(JSONObject jsonObject, int mode) {
		payDetail = jsonObject;
		this.mode = mode;
	}

	/**
	 * Unlike getParam, a missing key throws NullPointerException here, while a value that is not
	 * an int yields 0.
	 */
	private int getParamInt(String key) {
		if (!payDetail.has(key)) {
			throw new NullPointerException(key + " not found.");
		}
		int value = 0;
		try {
			value = payDetail.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public final boolean containsKey(String key) {
		return payDetail.has(key);
	}

	public final int getCarrier() {
		// A missing TP_carrier passes null to Integer.parseInt, which throws
		// NumberFormatException.
		return Integer.parseInt(getParam("TP_carrier"));
	}

	public final String getFId() {
		return getParam("TP_fid");
	}

	public final String getId() {
		switch (mode) {
		case MODE_BILLING:
			return getParam("id");
		case MODE_CHARGES:
			return getParam("TP_fid");
		}
		return null;
	}

	public final int getMode() {
		return mode;
	}

	public final String getName() {
		switch (mode) {
		case MODE_BILLING:
			return getParam("name");
		case MODE_CHARGES:
			return getParam("TP_remark");
		}
		return null;
	}

	public final String getParam(String key) {
		String result = null;
		if (payDetail.has(key)) {
			try {
				result = payDetail.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public final int getPrice() {
		switch (mode) {
		case MODE_BILLING:
			return price;
		case MODE_CHARGES:
			return Integer.parseInt(getParam("TP_price"));
		}
		return 0;
	}

	public final String getProductName() {
		return productName;
	}

	public final String getRemark() {
		return getParam("TP_remark");
	}

	public final String getType() {
		switch (mode) {
		case MODE_BILLING:
			// paytype indexes the seven-entry table, so only 0 to 6 are valid; e.g. paytype 2
			// returns payTypes[2], and 7 throws ArrayIndexOutOfBoundsException.
			return payTypes[getParamInt("paytype")];
		case MODE_CHARGES:
			return getParam("TP_type");
		}
		return null;
	}

	public final boolean isRepeatable() {
		switch (mode) {
		case MODE_BILLING:
			return true;
		default:
			// parseBoolean is true only for "true" in any letter case; a missing key gives null
			// and therefore false.
			return Boolean.parseBoolean(getParam("TP_repeat"));
		}
	}

	public final void setPrice(int price) {
		this.price = price;
	}

	public final void setProductName(String productName) {
		this.productName = productName;
	}
}
