/*
 * Sends a payment as one or more text messages and turns the radio's sent report into the payment
 * result. pay reads the address and content from the PayDetail and registers two one-shot
 * receivers keyed by address plus a timestamp id. It then sends each part with PendingIntents
 * carrying the same keys. The sent receiver records the transaction and calls onSuccess or onFail,
 * while the delivered receiver only logs; the lifecycle hooks do nothing.
 */
package com.a.a.yeepay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

import me.gall.totalpay.android.PayDetail;
import me.gall.totalpay.android.TotalPaySdk;
import me.gall.totalpay.android.TotalPaySdk.PaymentListener;
import me.gall.totalpay.android.TotalPayUtils;

public final class SmsChannel implements PaymentChannel {
	public static final String SMS_SENT_ACTION = "me.gall.totalpay.sms_sent";

	public static final String SMS_DELIEVERED_ACTION = "me.gall.totalpay.sms_delievered";

	/**
	 * The action string is also the match key: address 123 with id 42 gives
	 * me.gall.totalpay.sms_sent12342, the same string the receiver filters on.
	 */
	private PendingIntent createSentIntent(final Context context, final String address, final long id) {
		return PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT_ACTION + address + id), 0);
	}

	private PendingIntent createDelieveredIntent(final Context context, final String address, final long id) {
		return PendingIntent.getBroadcast(context, 0, new Intent(SMS_DELIEVERED_ACTION + address + id), 0);
	}

	/**
	 * Throws SecurityException before registering anything when SEND_SMS is not granted; pay
	 * catches it and reports it through onFail.
	 */
	private void registerBroadcastReceiver(final Context context, final String address, final String content, final long id,
			final PaymentListener listener, final PayDetail detail) {
		if (context.checkCallingOrSelfPermission("android.permission.SEND_SMS") != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Not have the SEND_SMS permission.");
		} else {
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					if (intent.getAction().equals(SMS_SENT_ACTION + address + id)) {
						// Unregistering on the first matching broadcast makes the receiver
						// one-shot, so only the first sent result for this id reaches the
						// listener.
						context.unregisterReceiver(this);
						final int resultCode = getResultCode();
						if (resultCode == Activity.RESULT_OK) {
							// Only the log name is fetched; nothing is logged on success.
							TotalPayUtils.getLogName();
							// The transaction is recorded even when listener or detail is null;
							// only the callback is skipped.
							TotalPaySdk.processPaymentTransaction(detail);
							if (listener != null && detail != null) {
								listener.onSuccess(detail);
							}
						} else {
							Log.w(TotalPayUtils.getLogName(), "Sent ResultCode:" + resultCode);
							if (listener != null) {
								listener.onFail("Sent ResultCode:" + resultCode, detail);
							}
						}
					}
				}
			}, new IntentFilter(SMS_SENT_ACTION + address + id));

			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					if (intent.getAction().equals(SMS_DELIEVERED_ACTION + address + id)) {
						context.unregisterReceiver(this);
						// Delivery results only affect logging; the payment outcome is decided by
						// the sent receiver alone.
						final int resultCode = getResultCode();
						if (resultCode == Activity.RESULT_OK) {
							TotalPayUtils.getLogName();
						} else {
							Log.w(TotalPayUtils.getLogName(), "Delieved ResultCode:" + resultCode);
						}
					}
				}
			}, new IntentFilter(SMS_DELIEVERED_ACTION + address + id));
		}
	}

	@Override
	public boolean forceNetwork() {
		return false;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean onBack() {
		return false;
	}

	@Override
	public void onResult(final Intent data) {
	}

	@Override
	public void pay(final Context context, final PayDetail paymentDetail, final PaymentListener listener) {
		final String address = paymentDetail.getParam("address");
		final String content = paymentDetail.getParam("content");

		final SmsManager smsManager = SmsManager.getDefault();
		// The timestamp makes the actions of separate payments to the same address differ.
		final long id = System.currentTimeMillis();

		try {
			final List<String> texts = smsManager.divideMessage(content);
			// Receivers are registered before any part is sent, so no sent broadcast arrives
			// before its receiver exists.
			registerBroadcastReceiver(context, address, content, id, listener, paymentDetail);

			PendingIntent sentIntent;
			PendingIntent deliveredIntent;
			// Every part gets intents with the same action, so the one-shot sent receiver reacts
			// to whichever part reports first.
			for (final String text : texts) {
				sentIntent = createSentIntent(context, address, id);
				deliveredIntent = createDelieveredIntent(context, address, id);
				// On a dual-SIM device whose ready SIM is 1, the part is sent through
				// GeminiSmsManager by reflection with that SIM index; otherwise the default
				// SmsManager is used.
				if (TotalPaySdk.isDualSim() && TotalPaySdk.getReadySim() == 1) {
					final Class<?> cls = Class.forName("android.telephony.gemini.GeminiSmsManager");
					final Method method = cls.getMethod("sendTextMessageGemini", new Class[] { String.class, String.class, String.class, Integer.TYPE,
							PendingIntent.class, PendingIntent.class });
					method.invoke(null, new Object[] { address, "", text, TotalPaySdk.getReadySim(), sentIntent, deliveredIntent });
				} else {
					smsManager.sendTextMessage(address, "", text, sentIntent, deliveredIntent);
				}
				TotalPayUtils.getLogName();
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			listener.onFail(ex.getMessage(), paymentDetail);
		}
	}
}
