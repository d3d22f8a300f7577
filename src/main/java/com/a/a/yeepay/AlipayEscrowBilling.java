/*
 * Runs a payment through a secure-pay plugin. pay() stores the context, listener and order
 * details, then passes an InstallCallback to MobileSecurePayHelper. Once the plugin is present,
 * either right away or when onResume sees that an install was started, the base class's
 * requestBillingId creates a server order. requestBillingComplete then builds the quoted order
 * string, signs it with the order's rsa_private param and hands it to MobileSecurePayer along with
 * mHandler. The RQF_PAY branch of mHandler parses the reply text, posts a result code with
 * processEscrowBillingTransaction and then tells the PaymentListener.
 */
package com.a.a.yeepay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alipay.android.BaseHelper;
import com.alipay.android.MobileSecurePayHelper;
import com.alipay.android.MobileSecurePayer;
import com.alipay.android.ResultChecker;
import com.alipay.android.Rsa;

import java.net.URLEncoder;

import me.gall.totalpay.android.PayDetail;
import me.gall.totalpay.android.TotalPaySdk;
import me.gall.totalpay.android.TotalPaySdk.PaymentListener;
import me.gall.totalpay.android.TotalPayUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlipayEscrowBilling extends EscrowBilling {

	/**
	 * Passed to mspHelper.a in pay(). The implementation there starts the order request on
	 * installed, only sets startInstallPlugin on startInstall, and shows the failure toast and
	 * cancels on cancel.
	 */
	public interface InstallCallback {
		public void installed();

		public void startInstall();

		public void cancel();
	}

	/**
	 * Dismisses the current dialog and forgets it, so the next SHOW_PAYING_MSG or RQF_PAY never
	 * finds an old one. With no dialog it does nothing, and an exception from dismiss is only
	 * printed.
	 */
	final void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean forceNetwork() {
		return true;
	}

	private PaymentListener listener;

	/**
	 * UI work reaches this handler through sendEmptyMessage, so it runs on the handler's looper
	 * thread. The outer try turns any failure into RESULT_OTHER_ERROR and onFail, including a
	 * failed Activity cast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String strRet;
				if (msg.what == SHOW_PLUGIN_NOT_INSTALLED_TOAST) {
					Toast.makeText(context, "安装支付宝快捷支付插件失败",
							Toast.LENGTH_LONG).show();
				} else if (msg.what == SHOW_PAYING_MSG) {
					closeProgress();
					// The returned dialog is kept in mProgress so the RQF_PAY branch can close it
					// later.
					mProgress = BaseHelper.a(context, null, "正在支付",
							false);
				} else if (msg.what == RQF_PAY) {
					strRet = (String) msg.obj;
					Log.e(TotalPayUtils.getLogName(), strRet);

					closeProgress();
					TotalPayUtils.getLogName();
					BaseHelper.t();

					try {

						// 获取交易状态码
						String tradeStatus = "resultStatus={";
						// Cuts the status out from between the two markers. For
						// "resultStatus={9000};memo={}", the start is 0 + 14 = 14 and the end is
						// 18, giving "9000". If "};memo=" is missing, indexOf gives -1, substring
						// throws, and the catch below reports RESULT_OTHER_ERROR.
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);

						// 先验签通知
						ResultChecker resultChecker = new ResultChecker(strRet);
						// A return of 1 takes the failure branch; any other value leaves the
						// decision to the status code.
						int retVal = resultChecker
								.D(paymentDetail.getParam("rsa_public"));

						// 1: 验签失败
						if (retVal == 1) {
							BaseHelper.a(
									(Activity) context,
									"提示",
									context.getString(TotalPayUtils.getStringIdentifier(context, "check_sign_failed")),
									android.R.drawable.ic_dialog_alert);
							processEscrowBillingTransaction(RESULT_SIGN_BILLING_FAIL);
							listener.onFail("Check sign Fail", paymentDetail);
						} else {
							// 验签通过(判断通知中返回的支付状态信息)
							if (tradeStatus.equals("9000")) {
								processEscrowBillingTransaction(RESULT_SUCCESS);
								if (listener != null) {
									listener.onSuccess(paymentDetail);
								}
							} else {
								processEscrowBillingTransaction(RESULT_PAY_FAIL);
								TotalPayUtils.getLogName();
								listener.onFail("Finish billing Fail",
										paymentDetail);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						processEscrowBillingTransaction(RESULT_OTHER_ERROR);
						TotalPayUtils.getLogName();
						listener.onFail("Pay billing Error", paymentDetail);
					}
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				processEscrowBillingTransaction(RESULT_OTHER_ERROR);
				TotalPayUtils.getLogName();
				listener.onFail("Pay billing Error", paymentDetail);
			}
		}
	};

	private MobileSecurePayHelper mspHelper;

	private static final int RQF_PAY = 1;

	private static final int SHOW_PAYING_MSG = 65317;

	/**
	 * One above SHOW_PAYING_MSG, so the two UI messages differ from each other and from RQF_PAY.
	 */
	private static final int SHOW_PLUGIN_NOT_INSTALLED_TOAST = SHOW_PAYING_MSG + 1;

	private PayDetail paymentDetail;

	/**
	 * Set by InstallCallback.startInstall and cleared by the next onResume, so the install check
	 * runs once, on the first resume after an install starts.
	 */
	private boolean startInstallPlugin;

	private ProgressDialog mProgress = null;

	/**
	 * Order number from the server's create response. requestBillingComplete must set it before
	 * getOrderInfo runs.
	 */
	private String outTradeNo;

	private Context context;

	// 服务器异步通知页面路径
	private String getCallbackURL() {
		// TotalPaySdk.isTestMode picks the test or live host, which TotalPaySdk.atServer then
		// maps, the same way EscrowBilling picks its order host.
		return TotalPaySdk.atServer((TotalPaySdk.isTestMode() ? "http://test.billing.example"
				: "http://api.billing.example")
				+ "/totalpayserver/escrow/5/order/result");
	}

	final String getCharset() {
		return "charset=\"utf-8\"";
	}

	@Override
	public int getEscrowPaymentType() {
		return ALIPAYWS;
	}

	/**
	 * create the order info. 创建订单信息
	 */
	final String getOrderInfo() {
		// Joins key="value" pairs with & in a fixed order, and the product name fills both subject
		// and body. The price is held in cents and divided by 100f, so 1250 gives "12.5" and 100
		// gives "1.0".
		String orderInfo = "partner=" + "\"" + paymentDetail.getParam("partner")
				+ "\"";

		orderInfo += "&";
		orderInfo += "seller=" + "\"" + paymentDetail.getParam("seller") + "\"";

		orderInfo += "&";
		orderInfo += "out_trade_no=" + "\"" + outTradeNo + "\"";

		orderInfo += "&";
		orderInfo += "subject=" + "\"" + paymentDetail.getProductName() + "\""; // 商品名称

		orderInfo += "&";
		orderInfo += "body=" + "\"" + paymentDetail.getProductName() + "\""; // 商品详情

		orderInfo += "&";
		orderInfo += "total_fee=" + "\"" + paymentDetail.getPrice() / 100f
				+ "\""; // 商品金额
		orderInfo += "&";
		orderInfo += "notify_url=" + "\"" + getCallbackURL() + "\"";

		return orderInfo;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param signType
	 *            签名方式
	 * @param content
	 *            待签名订单信息
	 */
	final String sign(String signType, String content) {
		// Uses the rsa_private param of the current order, so pay() must have stored paymentDetail
		// first.
		return Rsa.sign(content, paymentDetail.getParam("rsa_private"));
	}

	@Override
	public boolean onBack() {
		return false;
	}

	@Override
	public void onResult(Intent data) {

	}

	@Override
	public void onResume() {
		// The flag is cleared first, so later resumes do nothing. The result of mspHelper.u() then
		// chooses between starting the order request and showing the failure toast with a cancel.
		if (startInstallPlugin) {

			startInstallPlugin = false;
			if (mspHelper != null) {
				if (mspHelper.u()) {
					// start the pay.

					requestBillingId(paymentDetail, context);
				} // 未成功安装
				else {
					mHandler.sendEmptyMessage(SHOW_PLUGIN_NOT_INSTALLED_TOAST);
					listener.onCancel();
				}
			}
		}
	}

	@Override
	public void pay(Context context, PayDetail paymentDetail,
			PaymentListener listener) {

		this.context = context;
		this.listener = listener;
		this.paymentDetail = paymentDetail;

		// A new helper for each payment, kept in mspHelper so onResume can check again after an
		// install.
		mspHelper = new MobileSecurePayHelper(context);

		mspHelper.a(new InstallCallback() {
			@Override
			public void installed() {
				// start the pay.
				requestBillingId(paymentDetail, context);
			}

			@Override
			public void startInstall() {
				startInstallPlugin = true;
			}

			@Override
			public void cancel() {
				mHandler.sendEmptyMessage(SHOW_PLUGIN_NOT_INSTALLED_TOAST);
				listener.onCancel();
			}
		});

	}

	@Override
	public void requestBillingComplete(JSONObject resp) throws JSONException {
		// The id is set first because processEscrowBillingTransaction throws without it, and the
		// failure paths below call it.
		outTradeNo = resp.getString("orderid");
		setBillingId(resp.getString("id"));
		try {
			String orderInfo = getOrderInfo();
			// 对订单做RSA 签名
			String sign = sign(getSignType(), orderInfo);
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign);
			// Only the signature is URL-encoded. The final string is the order info, then
			// sign="…", then sign_type="RSA", each pair joined by &.
			orderInfo += "&sign=" + "\"" + sign + "\"" + "&"
					+ getSignType();

			// mHandler and RQF_PAY go to the payer so its reply can reach the RQF_PAY branch. The
			// boolean only decides between showing the paying dialog now and reporting a start
			// failure at once.
			if (new MobileSecurePayer().a(orderInfo, mHandler, RQF_PAY,
					(Activity) context)) {
				mHandler.sendEmptyMessage(SHOW_PAYING_MSG);
			} else {
				processEscrowBillingTransaction(RESULT_SIGN_BILLING_FAIL);
				Log.w(TotalPayUtils.getLogName(), "Fail to start billing.");
				listener.onFail("Start Billing Error", paymentDetail);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			processEscrowBillingTransaction(RESULT_SIGN_BILLING_FAIL);
			Log.w(TotalPayUtils.getLogName(), "Fail to call plugin.");
			listener.onFail("Call plugin Error", paymentDetail);
		}
	}

	@Override
	public void requestBillingError(Exception e) {
		Log.w(TotalPayUtils.getLogName(), "Fail to create billing." + e);
		listener.onFail("Create Billing Error", paymentDetail);
	}

	final String getSignType() {
		return "sign_type=\"RSA\"";
	}

}
