/*
 * Contract for a payment method: start a payment that reports to a listener, say whether network
 * is required, and react to pause, resume, back and activity results.
 */
package com.a.a.yeepay;

import android.content.Context;
import android.content.Intent;

import me.gall.totalpay.android.PayDetail;
import me.gall.totalpay.android.TotalPaySdk.PaymentListener;

public interface PaymentChannel {
	public void pay(Context context, PayDetail paymentDetail, PaymentListener listener);

	public boolean forceNetwork();

	public void onPause();

	public void onResume();

	public boolean onBack();

	public void onResult(Intent data);
}
