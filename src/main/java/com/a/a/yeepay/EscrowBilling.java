/*
 * Base for payment channels that create and settle orders on a billing server over HTTP.
 * requestBillingId builds the order JSON with createBillingRequest and POSTs it inside a Thread
 * given to TotalPaySdk.execute. A 201 reply is parsed and handed to the subclass's
 * requestBillingComplete; anything else goes to requestBillingError. Once the subclass has set the
 * billing id, processEscrowBillingTransaction POSTs a cli_state result code to that order's URL.
 * addBillingProperty adds extra request fields and must be called before the order is requested.
 */
package com.a.a.yeepay;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import me.gall.totalpay.android.PayDetail;
import me.gall.totalpay.android.TotalPaySdk;
import me.gall.totalpay.android.TotalPayUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EscrowBilling implements PaymentChannel {
	/**
	 * Result codes sent as cli_state by processEscrowBillingTransaction.
	 */
	public static final int RESULT_SUCCESS = 1;

	public static final int RESULT_REQUEST_BILLING_FAIL = 2;

	public static final int RESULT_SIGN_BILLING_FAIL = 3;

	public static final int RESULT_PAY_FAIL = 4;

	public static final int RESULT_OTHER_ERROR = 5;

	/**
	 * Payment type codes returned by getEscrowPaymentType and sent as paymenttype in the order
	 * request.
	 */
	public static final int LTHJ = 1;

	public static final int UPPAY = 2;

	public static final int YEEPAYHC = 3;

	public static final int YEEPAYCP = 4;

	public static final int ALIPAYWS = 5;

	private static final String TEST_BILLING_HOST = "http://test.billing.example/totalpayserver/escrow/order";

	private static final String BILLING_HOST = "http://api.billing.example/totalpayserver/escrow/order";

	private String billingId;

	/**
	 * Created on the first add. createBillingRequest copies these entries after the fixed fields,
	 * so a key such as remark replaces the fixed value.
	 */
	private Map<String, String> billingProperties;

	

	public void addBillingProperty(String key, String value) {
		if (billingProperties == null) {
			billingProperties = new HashMap<String, String>();
		}
		billingProperties.put(key, value);
	}

	/**
	 * totalNumber is sent unchanged as paymentamt; requestBillingId passes the PayDetail price
	 * here.
	 */
	public JSONObject createBillingRequest(int cid, int totalNumber,
			String productType, String deviceId) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("cid", cid);
		object.put("paymenttype", getEscrowPaymentType());
		object.put("paymentamt", totalNumber);
		object.put("productname", productType);
		object.put("producttype", "手机游戏");
		object.put("uid", deviceId);
		object.put("remark", Build.MANUFACTURER + " " + Build.MODEL);
		if (billingProperties != null) {
			for (String k : billingProperties.keySet()) {
				object.put(k, billingProperties.get(k));
			}
		}

		return object;
	}

	public String getBillingId() {
		return billingId;
	}

	/**
	 * The mode is checked on every call, so a mode change affects the next request.
	 */
	public String getEscrowBillingHost() {
		if (TotalPaySdk.isTestMode()) {
			return TotalPaySdk.atServer(TEST_BILLING_HOST);
		} else {
			return TotalPaySdk.atServer(BILLING_HOST);
		}
	}

	public abstract int getEscrowPaymentType();

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	/**
	 * Throws at once if no billing id is set, before anything is queued. The body is {"cli_state":
	 * result}, posted to the order URL plus "/" plus the id. A non-200 reply only logs a warning,
	 * and nothing from this request reaches the caller.
	 */
	public void processEscrowBillingTransaction(final int result) {
		if (billingId == null) {
			throw new NullPointerException(
					"billingId must be set at first.");
		}
		TotalPaySdk.execute(new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					JSONObject object = new JSONObject();
					object.put("cli_state", result);

					URL url = new URL(getEscrowBillingHost() + "/" + billingId);
					TotalPayUtils.getLogName();
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type",
							"application/json");
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setConnectTimeout(10000);
					OutputStream os = connection.getOutputStream();
					os.write(object.toString().getBytes("utf-8"));
					os.flush();
					os.close();
					connection.connect();
					int code = connection.getResponseCode();
					TotalPayUtils.getLogName();
					if (code == HttpURLConnection.HTTP_OK) {
						TotalPayUtils.getLogName();
					} else {
						Log.w(TotalPayUtils.getLogName(), "Upload fail.");
					}
					connection.disconnect();
				} catch (Exception e) {
					TotalPayUtils.getLogName();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
	}

	public abstract void requestBillingComplete(JSONObject resp)
			throws JSONException;

	public abstract void requestBillingError(Exception e);

	/**
	 * Only a 201 reply counts. Its body is parsed as JSON and passed to requestBillingComplete in
	 * the same run. Any other code is thrown as an exception, and that exception goes to
	 * requestBillingError, as does one from requestBillingComplete itself.
	 */
	public void requestBillingId(final PayDetail paymentDetail,
			final Context context) {
		TotalPaySdk.execute(new Thread() {
			@Override
			public void run() {

				HttpURLConnection connection = null;
				try {
					URL url = new URL(getEscrowBillingHost());
					TotalPayUtils.getLogName();
					connection = (HttpURLConnection) url.openConnection();
					// A channel id that is not a number makes parseInt throw, which also ends in
					// requestBillingError.
					JSONObject data = createBillingRequest(
							Integer.parseInt(TotalPaySdk.getChannelId()),
							paymentDetail.getPrice(),
							paymentDetail.getProductName(),
							TotalPayUtils.getDeviceUniqueID(context));
					connection.setRequestMethod("POST");
					connection.addRequestProperty("content-type",
							"application/json");
					connection.setDoOutput(true);
					connection.setConnectTimeout(10000);
					// getOutputStream already opens the connection, so the connect() call below
					// adds nothing.
					connection.getOutputStream().write(
							data.toString().getBytes("UTF-8"));
					TotalPayUtils.getLogName();
					connection.connect();
					int code = connection.getResponseCode();
					TotalPayUtils.getLogName();
					if (code == 201) {

						InputStream is = connection.getInputStream();
						JSONObject resp = new JSONObject(
								TotalPayUtils.consumeStream(is));
						requestBillingComplete(resp);
					} else {
						throw new Exception("ResponseCode:" + code);

					}
				} catch (Exception e) {
					requestBillingError(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

		});
	}

	public void setBillingId(String billingId) {
		this.billingId = billingId;
	}
}
