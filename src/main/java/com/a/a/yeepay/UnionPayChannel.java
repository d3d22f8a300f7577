/*
 * Runs a UnionPay plugin payment backed by an escrow billing order. pay stores the context,
 * listener and detail, tags the order with the app id and asks for a billing id.
 * requestBillingComplete keeps the order id and time, then, in a task passed to
 * TotalPaySdk.execute, gets a merchant id and signature from a signing server before launching the
 * plugin with a query-order XML. onResult checks the plugin's reply against the stored ids, and
 * each outcome is recorded through processEscrowBillingTransaction with its own code.
 */
package com.a.a.yeepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unionpay.upomp.lthj.link.PluginLink;
import com.unionpay.upomp.lthj.util.PluginHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import me.gall.totalpay.android.PayDetail;
import me.gall.totalpay.android.TotalPaySdk;
import me.gall.totalpay.android.TotalPaySdk.PaymentListener;
import me.gall.totalpay.android.TotalPayUtils;

public final class UnionPayChannel extends EscrowBilling {
	/**
	 * These fields are filled across calls: pay sets the first three, requestBillingComplete the
	 * order id and time, and signBilling the merchant id, order values and sign, which onResult
	 * later compares against.
	 */
	private Context context;

	private PaymentListener listener;

	private PayDetail paymentDetail;

	private String merchantOrderTime;

	private String merchantOrderId;

	private String merchantId;

	private String sign;

	private String merchantPublicCert;

	/**
	 * Builds the plugin request by concatenating the fields without escaping; transType is fixed
	 * at 01.
	 */
	private String createLTHJIntentBundleData() {
		return new StringBuffer(2 * 1024)
				.append("<upomp application=\"QueryOrder.Req\" version=\"1.0.0\">")
				.append("<transType>" + "01" + "</transType>")
				.append("<merchantId>" + merchantId + "</merchantId>")
				.append("<merchantOrderId>" + merchantOrderId + "</merchantOrderId>")
				.append("<merchantOrderTime>" + merchantOrderTime + "</merchantOrderTime>")
				.append("<sign>" + sign + "</sign>")
				.append("<merchantPublicCert>" + merchantPublicCert + "</merchantPublicCert>")
				.append("</upomp>")
				.toString();
	}

	private Socket getHostSocket() throws IOException {
		// Port 9015 is used in test mode and 9005 otherwise; the URL passes through
		// TotalPaySdk.atServer and only the resulting host and port feed a plain TCP socket.
		URL address = new URL(TotalPaySdk.atServer("http://203.0.113.10:" + (TotalPaySdk.isTestMode() ? 9015 : 9005)));
		return new Socket(address.getHost(), address.getPort());
	}

	@Override
	public final int getEscrowPaymentType() {
		return 1;
	}

	@Override
	public final boolean forceNetwork() {
		return true;
	}

	@Override
	public final boolean onBack() {
		return false;
	}

	@Override
	public final void onResult(final Intent data) {
		// With no intent or no extras, nothing is recorded and the listener is not called.
		final Bundle bundle = data == null ? null : data.getExtras();
		if (bundle != null) {
			final byte[] xmlBytes = bundle.getByteArray("xml");
			try {
				final String strInResult = new String(xmlBytes, "utf-8");
				// Only the log name is fetched; the message is not logged.
				TotalPayUtils.getLogName();

				final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				final DocumentBuilder builder = factory.newDocumentBuilder();
				final Document doc = builder.parse(new ByteArrayInputStream(xmlBytes));
				final Element root = doc.getDocumentElement();

				final String _merchantId = root.getElementsByTagName("merchantId").item(0).getFirstChild().getNodeValue();

				final String _merchantOrderId = root.getElementsByTagName("merchantOrderId").item(0).getFirstChild().getNodeValue();

				// A missing respCode falls back to an empty string, which fails the 0000 check and
				// takes the failure branch, not the error branch.
				String _respCode = "";
				try {
					_respCode = root.getElementsByTagName("respCode").item(0).getFirstChild().getNodeValue();
				} catch (final Exception ex) {
					ex.printStackTrace();
					_respCode = "";
				}

				// All three must hold: the reply's merchant id and order id equal those from
				// signBilling and respCode is 0000; a matching reply with respCode 0001 records
				// code 4 and calls onFail.
				if (_merchantId.equals(merchantId) && _merchantOrderId.equals(merchantOrderId) && _respCode.equals("0000")) {
					TotalPayUtils.getLogName();
					processEscrowBillingTransaction(1);
					if (listener != null) {
						listener.onSuccess(paymentDetail);
					}
				} else {
					processEscrowBillingTransaction(4);
					TotalPayUtils.getLogName();
					listener.onFail("Finish billing Fail", paymentDetail);
				}
			} catch (final Exception e) {
				processEscrowBillingTransaction(5);
				Log.w(TotalPayUtils.getLogName(), "Fail to finish billing." + e);
				listener.onFail("Finish billing Error", paymentDetail);
			}
		} else {
			TotalPayUtils.getLogName();
		}
	}

	@Override
	public final void pay(final Context context, final PayDetail paymentDetail, final PaymentListener listener) {
		PluginLink.setContext(context);
		this.context = context;
		this.listener = listener;
		this.paymentDetail = paymentDetail;

		addBillingProperty("orderid", paymentDetail.getParam("appId"));
		requestBillingId(paymentDetail, context);
	}

	@Override
	public final void requestBillingComplete(final JSONObject result) throws JSONException {
		merchantOrderId = result.getString("orderid");
		// createtime is read as epoch milliseconds and formatted in the default time zone as
		// yyyyMMddHHmmss.
		merchantOrderTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(result.getLong("createtime")));
		setBillingId(result.getString("id"));

		if (merchantOrderId == null || merchantOrderTime == null) {
			throw new IllegalArgumentException("Not valid response.");
		} else {
			TotalPaySdk.execute(new Runnable() {
				@Override
				public final void run() {
					TotalPayUtils.getLogName();
					// signBilling does blocking socket I/O, so it runs inside this task instead of
					// directly in requestBillingComplete.
					if (signBilling(paymentDetail)) {
						final Bundle bundle = new Bundle();
						bundle.putByteArray("xml", createLTHJIntentBundleData().getBytes());
						bundle.putString("action_cmd", "cmd_pay_plugin");
						// The context stored by pay is cast to Activity here, so pay must be given
						// an Activity.
						PluginHelper.LaunchPlugin((Activity) context, bundle);
					} else {
						Log.w(TotalPayUtils.getLogName(), "Fail to sign billing." + merchantOrderId);
						listener.onFail("Sign billing Error", paymentDetail);
					}
				}
			});
		}
	}

	@Override
	public final void requestBillingError(final Exception ex) {
		Log.w(TotalPayUtils.getLogName(), "Fail to create billing." + ex);
		listener.onFail("Create Billing Error", paymentDetail);
	}

	private boolean signBilling(final PayDetail paymentDetail) {
		boolean result = false;
		Socket socket = null;
		String respCode = null;
		String respDesc = null;

		try {
			socket = getHostSocket();
			TotalPayUtils.getLogName();

			final JSONObject data = new JSONObject();

			// ext and merchantOrderDesc both carry the device id, and the amount is sent as the
			// price converted to a string.
			data.put("appId", paymentDetail.getParam("appId"));
			data.put("ext", TotalPayUtils.getDeviceUniqueID(context));
			data.put("merchantName", paymentDetail.getParam("merchantName"));
			data.put("merchantOrderAmt", String.valueOf(paymentDetail.getPrice()));
			data.put("merchantOrderId", merchantOrderId);
			data.put("merchantOrderDesc", TotalPayUtils.getDeviceUniqueID(context));
			data.put("transTimeout", "");
			data.put("merchantOrderTime", merchantOrderTime);
			final OutputStream os = socket.getOutputStream();
			final byte[] hex = data.toString().getBytes("UTF-8");
			os.write(hex);
			os.flush();
			// The timeout is set after the request is written, so it bounds only the ten-second
			// wait for the reply.
			socket.setSoTimeout(1000 * 10);

			TotalPayUtils.getLogName();

			final String returnValue = TotalPayUtils.consumeStream(socket.getInputStream());
			final JSONObject resJsonObject = new JSONObject(returnValue);

			// The server's values replace the order id and time from requestBillingComplete;
			// getString throws on a missing key, which lands in the catch.
			merchantId = resJsonObject.getString("merchantId");
			merchantOrderId = resJsonObject.getString("merchantOrderId");
			merchantOrderTime = resJsonObject.getString("merchantOrderTime");
			sign = resJsonObject.getString("sign");
			respCode = resJsonObject.getString("respCode");
			respDesc = resJsonObject.getString("respDesc");
		} catch (final Exception e) {
			e.printStackTrace();
			processEscrowBillingTransaction(3);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (final IOException ex) {
				}
			}
		}
		// Only respCode 0000 counts as signed; anything else is logged together with its
		// description.
		if (respCode != null && respCode.equals("0000")) {
			result = true;
		} else {
			Log.w(TotalPayUtils.getLogName(), respCode + " " + respDesc);
		}
		return result;
	}

}
