/*
 * Runs a prepaid-card payment inside the caller's Activity: pay stores the context, listener and
 * order details and posts a message that swaps in the card entry screen. Confirming the form
 * checks the card, fills the request fields and starts a billing request. requestBillingComplete
 * then submits the card on a background task and parses a result code out of the plain-text reply.
 * An accepted card hands over to requestBillingResult, which polls the escrow host until the
 * server reports success or failure or the retries run out. All screen changes and the progress
 * dialog go through the single handler, so the background tasks never touch views directly.
 */
package com.a.a.yeepay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import me.gall.totalpay.android.PayDetail;
import me.gall.totalpay.android.TotalPaySdk;
import me.gall.totalpay.android.TotalPaySdk.PaymentListener;
import me.gall.totalpay.android.TotalPayUtils;

public final class YeepayPayment extends EscrowBilling 
{
	/**
	 * Name of the private preferences file that maps a device id to the registration time first
	 * recorded for it.
	 */
	private static final String TP_YEEPAY_USERS = "TP_YEEPAY_USERS";
	
	/**
	 * Display names for the card spinner, index for index with YEEPAY_CARD_TYPES_CODE, so adding
	 * or reordering a type must change both arrays together.
	 */
	private static final String[] YEEPAY_CARD_TYPES = new String[] { "神州行", "联通卡", "电信卡", "Q币卡", "骏网一卡通", "盛大卡", "征途卡", "久游卡", "易宝e卡通", "网易卡", "完美卡", "搜狐卡", "纵游一卡通", "天下一卡通", "天宏一卡通" };

	private static final String[] YEEPAY_CARD_TYPES_CODE = new String[] { "SZX", "UNICOM", "TELECOM", "QQCARD", "JUNNET", "SNDACARD", "ZHENGTU", "JIUYOU", "YPCARD", "NETEASE", "WANMEI", "SOHU", "ZONGYOU", "TIANXIA", "TIANHONG" };

	/**
	 * Set by pay and cast to Activity whenever a screen is built, so callers must pass an
	 * Activity.
	 */
	private Context context;

	private PayDetail paymentDetail;

	private PaymentListener listener;

	/**
	 * Holds the what code of the last message the handler processed, dialog and toast codes
	 * included; onBack reads it.
	 */
	private int state;

	/**
	 * Created on the first SHOW_PROCESSING_DIALOG and then reused, so later messages only change
	 * its text.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Message codes for handler; codes 3 to 6 choose which screen replaces the Activity content.
	 */
	private static final int SHOW_PROCESSING_DIALOG = 1;

	private static final int HIDE_PROCESSING_DIALOG = 2;

	private static final int SHOW_YEEPAYINFO = 3;

	private static final int SHOW_YEEPAYMAIN = 4;

	private static final int SHOW_YEEPAYFAIL = 5;

	private static final int SHOW_YEEPAYSUCCESS = 6;

	private static final int SHOW_ERROR_TOAST = 7;

	/*
	 * 商户编号
	 */
	private String p1_MerId;

	/*
	 * 商户订单号
	 */
	private String p2_Order;

	/*
	 * 支付金额
	 */
	private String p3_Amt;

	/*
	 * 是否校验订单金额 TRUE
	 */
	private String p4_verifyAmt;

	/*
	 * 商品名称
	 */
	private String p5_Pid;

	/*
	 * 商品种类
	 */
	private String p6_Pcat;

	/*
	 * 商品描述
	 */
	private String p7_Pdesc;

	/*
	 * 商户接收支付成功数据的地址
	 */
	private String p8_Url;

	/*
	 * 充值卡面额
	 */
	private String pa7_cardAmt;

	/*
	 * 卡号
	 */
	private String pa8_cardNo;

	/*
	 * 卡密
	 */
	private String pa9_cardPwd;

	/*
	 * 支付通道编码
	 */
	private String pd_FrpId;

	/*
	 * 用户编号
	 */
	private String pz_userId;

	/*
	 * 用户注册时间
	 */
	private String pz1_userRegTime;

	/*
	 * 密钥
	 */
	private String MerKey;

	/**
	 * Builds the HTML text for the fail screen when polling ends without a result, embedding
	 * p2_Order so the user can quote it; p2_Order is only set once requestBillingComplete has run.
	 */
	private String getMissingErrorHint()
	{
		return "支付未完成，您的订单号码为：<b>" + p2_Order + "</b>"
				+ "，请牢记订单号码，致电客服解决问题，客服电话：<a href=\"tel:010-55501234\">010-55501234</a>。";
	}

	/**
	 * Created without an explicit Looper, so it runs on the looper of the thread that constructs
	 * this object; the background tasks below post here instead of touching views.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Recorded before the switch, so even a progress or toast message overwrites the
			// screen code.
			state = msg.what;

			switch (msg.what)
			{
			case SHOW_YEEPAYINFO:
				showInfoView();
				break;

			case SHOW_YEEPAYMAIN:
				showMainView();
				break;

			case SHOW_YEEPAYFAIL:
				showFailView((String) msg.obj);
				break;

			case SHOW_YEEPAYSUCCESS:
				showSuccessView((String) msg.obj);
				break;

			case SHOW_PROCESSING_DIALOG:
			{
				if (progressDialog == null)
				{
					progressDialog = new ProgressDialog(context);
					{
						progressDialog.setMessage("请稍候");
						progressDialog.setCancelable(false);
					}
				}

				// A null obj keeps whatever text the dialog already shows, which is "请稍候" when it
				// is first created.
				if (msg.obj != null)
				{
					progressDialog.setMessage((String) msg.obj);
				}
				
				progressDialog.show();

				TotalPayUtils.getLogName();
				
				break;
			}

			case SHOW_ERROR_TOAST:
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT);
				break;

			case HIDE_PROCESSING_DIALOG:
				// Guarded because hide requests come from the success and fail screens as well as
				// from the polling task, so a second hide finds the dialog already closed.
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
					TotalPayUtils.getLogName();
				}
				break;
			}
		}
	};

	/**
	 * Checks the fields the confirm button has just read, in the order card type, amount, card
	 * number, password. A toast shows only the first problem found, and the method returns true
	 * only when every check passes.
	 */
	private boolean localCheckParams()
	{
		if (pd_FrpId == null)
		{
			Toast.makeText(context, "充值卡类型未选择", Toast.LENGTH_SHORT).show();
		}
		else if (pa7_cardAmt.length() > 0)
		{
			try
			{
				// The amount must parse as an integer from 0 to 1000 inclusive; "abc" and "1500"
				// both end in the catch below and return false.
				int ci_cardAmt = Integer.parseInt(pa7_cardAmt);

				if (ci_cardAmt < 0 || ci_cardAmt > 1000)
					throw new NumberFormatException();
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace();
				Toast.makeText(context, "非法的充值卡面额" + pa7_cardAmt, Toast.LENGTH_SHORT).show();
				return false;
			}

			// The card number must be 1 to 20 characters and the password 1 to 19; only lengths
			// are checked, not content.
			if (pa8_cardNo.length() <= 0)
			{
				Toast.makeText(context, "卡号未填写", Toast.LENGTH_SHORT).show();
			}
			else if (pa8_cardNo.length() > 20)
			{
				Toast.makeText(context, "卡号非法", Toast.LENGTH_SHORT).show();
			}
			else if (pa9_cardPwd.length() <= 0)
			{
				Toast.makeText(context, "卡密未填写", Toast.LENGTH_SHORT).show();
			}
			else if (pa9_cardPwd.length() > 19)
			{
				Toast.makeText(context, "卡密非法", Toast.LENGTH_SHORT).show();
			}
			else return true;
		}
		else
		{
			Toast.makeText(context, "面额未填写", Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * Splits the URL and rebuilds it through the multi-argument URI constructor, which quotes
	 * characters that are not legal in a URI, such as spaces in the query from
	 * constructBillingParams.
	 */
	private final URL parseUrl(String url) throws MalformedURLException, URISyntaxException
	{
		URL parsed = new URL(url);
		URI encoded = new URI(parsed.getProtocol(), parsed.getAuthority(), parsed.getPath(), parsed.getQuery(), parsed.getRef());
		return encoded.toURL();
	}

	/**
	 * Joins the request fields into a query string that starts with "?", so it is appended
	 * straight to getBillingAddress. Values go in without escaping, and any field that is still
	 * null appears as the text "null".
	 */
	private String constructBillingParams()
	{
		return "?p1_MerId=" + p1_MerId + "&p2_Order=" + p2_Order + "&p3_Amt=" + p3_Amt + "&p4_verifyAmt=" + p4_verifyAmt
				+ "&p5_Pid=" + p5_Pid + "&p6_Pcat=" + p6_Pcat + "&p7_Pdesc=" + p7_Pdesc + "&p8_Url=" + p8_Url
				+ "&pa_MP=&pa7_cardAmt=" + pa7_cardAmt + "&pa8_cardNo=" + pa8_cardNo + "&pa9_cardPwd=" + pa9_cardPwd
				+ "&pd_FrpId=" + pd_FrpId + "&pz_userId=" + pz_userId + "&pz1_userRegTime=" + pz1_userRegTime
				+ "&MerKey=" + MerKey;
	}

	/**
	 * Returns the registration time saved for this device id, or null on first use; paired with
	 * saveUserReg so the same time is sent on every later payment.
	 */
	private String getUserReg(Context context, String deviceId)
	{
		SharedPreferences sp = context.getSharedPreferences(TP_YEEPAY_USERS, Context.MODE_PRIVATE);
		return sp.getString(deviceId, null);
	}

	private void saveUserReg(Context context, String deviceId, String userRegTime)
	{
		SharedPreferences sp = context.getSharedPreferences(TP_YEEPAY_USERS, Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is stored before the billing request starts.
		sp.edit().putString(deviceId, userRegTime).commit();
	}

	/**
	 * These helpers only post messages, so the background tasks may call them as well as the UI
	 * thread.
	 */
	private void dismissPayingProgress()
	{
		handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
	}

	private void showRunningProgress()
	{
		showRunningProgress(null);
	}

	private void showRunningProgress(String text)
	{
		handler.sendMessage(handler.obtainMessage(SHOW_PROCESSING_DIALOG, text));
	}

	private final String getBillingAddress()
	{
		// The host depends on test mode; the path is the card submission endpoint that
		// requestBillingComplete calls.
		return TotalPaySdk.atServer(new StringBuilder(TotalPaySdk.isTestMode() ? "http://test.billing.example" : "http://api.billing.example").append("/cardpro/req.jsp").toString());
	}

	private final String getCallbackURL()
	{
		// The result path embeds getEscrowPaymentType, which is 4 here; it is sent as p8_Url.
		return TotalPaySdk.atServer(new StringBuilder(TotalPaySdk.isTestMode() ? "http://test.billing.example" : "http://api.billing.example").append("/totalpayserver/escrow/").append(getEscrowPaymentType()).append("/order/result").toString());
	}

	/**
	 * Builds the card entry screen. The spinner sets pd_FrpId, the confirm button collects every
	 * field and starts billing, and the info link switches to the info screen.
	 */
	private final void showMainView()
	{
		try
		{
			final Activity activity = (Activity) context;
			final ViewGroup view = (ViewGroup) TotalPayUtils.inflateView(activity, "tp_yeepaycp_main");
			Spinner typeSpinner = (Spinner) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_cardtype");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, TotalPayUtils.getLayoutIdentifier(context, "tp_layout_spinner"),
					YEEPAY_CARD_TYPES);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(adapter);
			typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// Example: picking the third entry, position 2, sets pd_FrpId to "TELECOM".
					pd_FrpId = YEEPAY_CARD_TYPES_CODE[position];
				}

				public void onNothingSelected(AdapterView<?> parent)
				{
					pd_FrpId = null;
				}
			});

			activity.setContentView(view);

			Button confirmButton = (Button) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_confirm_button");
			confirmButton.setOnClickListener(new View.OnClickListener()
			{
				public final void onClick(View v)
				{
					p1_MerId = paymentDetail.getParam("MerId");
					MerKey = paymentDetail.getParam("MerKey");

					// The price is raised to at least 10 and divided by 100 as a float, so 5
					// becomes "0.1" and 250 becomes "2.5".
					int price = paymentDetail.getPrice();

					if (price < 10)
					{
						price = 10;
					}

					p3_Amt = String.valueOf(price / 100f);
					p4_verifyAmt = "true";

					p5_Pid = paymentDetail.getProductName();

					p6_Pcat = "手机游戏";

					p7_Pdesc = new StringBuilder(String.valueOf(Build.MANUFACTURER)).append(" ").append(Build.MODEL).toString();

					p8_Url = getCallbackURL();

					pa7_cardAmt = ((EditText) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_cardamt")).getText().toString();
					pa8_cardNo = ((EditText) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_cardno")).getText().toString();
					pa9_cardPwd = ((EditText) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_cardpwd")).getText().toString();

					// The device id serves as both the user id and the key for the saved
					// registration time. The first confirm on a device stores the current time in
					// yyyy-MM-dd HH:mm:ss form.
					pz_userId = TotalPayUtils.getDeviceUniqueID(context);

					pz1_userRegTime = getUserReg(activity, pz_userId);

					if (pz1_userRegTime == null)
					{
						pz1_userRegTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
						saveUserReg(context, pz_userId, pz1_userRegTime);
					}

					// Fields are assigned before the check, so a failed check leaves them filled
					// but sends nothing; the user can correct the form and press confirm again.
					if (localCheckParams())
					{
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (activity.getCurrentFocus() != null)
						{
							imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}

						// The dialog stays up through submission and polling until a result screen
						// or the polling task hides it.
						showRunningProgress();
						
						addBillingProperty("orderid", p1_MerId);
						// Starts the inherited billing request; requestBillingComplete and
						// requestBillingError below are the overrides that take its JSON result or
						// its error.
						requestBillingId(paymentDetail, context);
					}
				}
			});

			TextView infoLink = (TextView) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_info");
			infoLink.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					handler.sendEmptyMessage(SHOW_YEEPAYINFO);
				}
			});
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows help text from a string resource. Its back button posts SHOW_YEEPAYMAIN, which builds
	 * a fresh main screen, so values entered earlier are not kept.
	 */
	private final void showInfoView()
	{
		final Activity activity = (Activity) context;
		try
		{

			ViewGroup view = (ViewGroup) TotalPayUtils.inflateView(activity, "tp_yeepaycp_info");

			activity.setContentView(view);

			Button backButton = (Button) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_back_button");
			backButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					handler.sendEmptyMessage(SHOW_YEEPAYMAIN);
				}
			});

			TextView info = (TextView) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_info_text");
			info.setText(Html.fromHtml(context.getString(TotalPayUtils.getStringIdentifier(context, "tp_yeepaycp_info_detail"))));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the content with the given text rendered as HTML; the listener learns of success
	 * only when the user taps back, not when this screen appears.
	 */
	private final void showSuccessView(String text)
	{
		dismissPayingProgress();

		final Activity activity = (Activity) context;
		try
		{
			ViewGroup view = (ViewGroup) TotalPayUtils.inflateView(activity, "tp_yeepaycp_success");

			activity.setContentView(view);

			TextView successInfo = (TextView) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_success_info");
			successInfo.setText(Html.fromHtml(text));
			Button backButton = (Button) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_back_button");
			backButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if (listener != null)
					{
						listener.onSuccess(paymentDetail);
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as the success screen; tapping back reports onFail with the fixed reason "Billing
	 * fail", whatever text was shown.
	 */
	private final void showFailView(String text)
	{
		dismissPayingProgress();

		final Activity activity = (Activity) context;
		try
		{
			ViewGroup view = (ViewGroup) TotalPayUtils.inflateView(activity, "tp_yeepaycp_fail");

			activity.setContentView(view);

			TextView failReason = (TextView) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_fail_reason");
			failReason.setText(Html.fromHtml(text));
			Button backButton = (Button) TotalPayUtils.findViewByName(activity, view, "tp_yeepaycp_back_button");
			backButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if (listener != null)
					{
						listener.onFail("Billing fail", paymentDetail);
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final boolean forceNetwork()
	{
		return true;
	}

	/**
	 * Only stores its arguments and posts SHOW_YEEPAYMAIN, so the screen appears on the handler's
	 * thread after this returns.
	 */
	@Override
	public final void pay(Context context, PayDetail paymentDetail, PaymentListener listener)
	{
		this.context = context;
		this.listener = listener;
		this.paymentDetail = paymentDetail;
		handler.sendEmptyMessage(SHOW_YEEPAYMAIN);
	}

	@Override
	public final void onResult(Intent data)
	{
		
	}

	/**
	 * Returns false only while state is SHOW_YEEPAYMAIN, and true after any other message, dialog
	 * ones included.
	 */
	@Override
	public final boolean onBack()
	{
		if (state == SHOW_YEEPAYMAIN)
			return false;
		else return true;
	}

	@Override
	public final int getEscrowPaymentType()
	{
		return 4;
	}

	/**
	 * Takes the order number and billing id from the JSON, then submits the card on a background
	 * task; constructBillingParams and requestBillingResult both rely on these two values.
	 */
	@Override
	public final void requestBillingComplete(JSONObject json) throws JSONException
	{
		p2_Order = json.getString("orderid");
		
		setBillingId(json.getString("id"));

		TotalPaySdk.execute(new Runnable()
		{
			public final void run()
			{
				HttpURLConnection urlConnection = null;
				try
				{
					URL url = parseUrl(new StringBuilder(getBillingAddress()).append(constructBillingParams()).toString());
					TotalPayUtils.getLogName();
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(10000);
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					int responseCode = urlConnection.getResponseCode();

					TotalPayUtils.getLogName();

					if (responseCode == HttpURLConnection.HTTP_OK)
					{
						String data = TotalPayUtils.consumeStream(urlConnection.getInputStream());

						TotalPayUtils.getLogName();

						// 订单后台返回结果
						String prefix = "订单的提交状态[r1_Code：";

						// The code is the number between the prefix and "]", or, in the error
						// form, between "errorCode:" and ";". Example: "...errorCode:11;" yields
						// 11, which ends in the duplicate-order message.
						int index = data.indexOf(prefix);

						int endIndex;

						if (index == -1)
						{
							// 错误
							prefix = "errorCode:";

							index = data.indexOf(prefix);

							if (index == -1)
								throw new Exception("非法订单");

							endIndex = data.indexOf(";", index);
						}
						else
						{
							endIndex = data.indexOf("]", index);
						}

						if (endIndex == -1)
							throw new Exception("未知错误" + data);

						// A non-numeric code makes parseInt throw, which lands in the catch like
						// every other failure here.
						final int resultCode = Integer.parseInt(data.substring(index + prefix.length(), endIndex));

						// Every code except 1 throws, and the exception's message becomes the fail
						// screen text through the catch below.
						switch (resultCode)
						{
						case -1:
							throw new Exception("签名较验失败或未知错误");

						case 1:
						{
							// For code 1 the task waits before the first poll, then
							// requestBillingResult(0) starts polling; the return skips the
							// exception after the if.
							showRunningProgress("正在获取支付结果，该过程可能需要2分钟，请耐心等待");
							
							SystemClock.sleep(12000);

							requestBillingResult(0);

							return;
						}

						case 2:
							throw new Exception("卡密成功处理过或者提交卡号过于频繁");

						case 5:
							throw new Exception("卡数量过多，目前最多支持10张卡");

						case 11:
							throw new Exception("订单号重复");

						case 66:
							throw new Exception("支付金额有误");

						case 95:
							throw new Exception("支付方式未开通");

						case 112:
							throw new Exception("业务状态不可用，未开通此类卡业务");

						case 8001:
							throw new Exception("卡面额组填写错误");

						case 8002:
							throw new Exception("卡号密码为空或者数量不相等（使用组合支付时）");

						default:
							throw new Exception("未知错误" + data);
						}
					}
					// Reached only when the response code is not 200.
					throw new Exception("响应码错误:" + responseCode);
				}
				catch (Exception e)
				{
					// The exception message is shown as HTML on the fail screen.
					handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL, e.getMessage()));
					Log.w(TotalPayUtils.getLogName(), "Validate Billing Error" + e.getMessage());
				}
				finally
				{
					if (urlConnection != null)
					{
						urlConnection.disconnect();
					}
				}
			}
		});
	}

	@Override
	public final void requestBillingError(Exception exception)
	{
		Log.w(TotalPayUtils.getLogName(), "Fail to create billing." + exception);
		listener.onFail("Create Billing Error", paymentDetail);
	}

	/**
	 * Polls the billing status at getEscrowBillingHost()/id; time counts the attempts already
	 * made, starting at 0.
	 */
	private final void requestBillingResult(final int time)
	{
		TotalPaySdk.execute(new Runnable()
		{
			public final void run()
			{
				HttpURLConnection urlConnection = null;
				// serState stays 0 when the request or the parsing fails, so network errors count
				// as "no result yet" rather than as failure.
				int serState = 0;
				String succMessage = "0";
				String failMessage = "网络错误";
				try
				{
					URL url = parseUrl(new StringBuilder(String.valueOf(getEscrowBillingHost())).append("/").append(getBillingId()).toString());
					TotalPayUtils.getLogName();
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setConnectTimeout(10000);
					urlConnection.connect();
					int responseCode = urlConnection.getResponseCode();

					TotalPayUtils.getLogName();

					if (responseCode == HttpURLConnection.HTTP_OK)
					{
						String data = TotalPayUtils.consumeStream(urlConnection.getInputStream());

						TotalPayUtils.getLogName();

						// 1 成功; 大于1 失败
						JSONObject json = new JSONObject(data);
						// serState arrives as a string and is parsed; 1 selects balanceamt and any
						// larger value selects failRemark.
						serState = Integer.parseInt(json.getString("serState"));

						if (serState == 1)
						{
							succMessage = json.getString("balanceamt");
						}
						else
						{
							failMessage = json.getString("failRemark");
						}
					}
					else
					{
						throw new Exception("ResponseCode:" + responseCode);
					}
				}
				catch (Exception e)
				{
					Log.w(TotalPayUtils.getLogName(), e.getMessage());
				}
				finally
				{
					// The outcome is decided in finally, so it runs whether the try succeeded or
					// threw. Attempts are numbered 0 to 3: the first poll comes 12 seconds after
					// submission and later ones 30 seconds apart, so with no result by attempt 3
					// it gives up after about 102 seconds plus request time.
					if (urlConnection != null)
					{
						urlConnection.disconnect();
					}

					// 未得到结果时每30秒重试，最多重试3次
					if (serState == 1)
					{
						dismissPayingProgress();

						TotalPayUtils.getLogName();

						// processEscrowBillingTransaction gets 1 on success, 4 on a reported
						// failure and 5 when polling gives up.
						processEscrowBillingTransaction(1);

						handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYSUCCESS, "支付成功，本次支付金额为" + p3_Amt + "元，卡内余额" + succMessage
								+ "元<br />您可以多次使用直至余额为0，谢谢"));
					}
					else if (serState > 1)
					{
						dismissPayingProgress();

						processEscrowBillingTransaction(4);

						handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL, "很遗憾，本次支付失败，您可以返回重新进行支付。<br />失败原因："
								+ failMessage));
					}
					else if (time > 2)
					{
						dismissPayingProgress();

						processEscrowBillingTransaction(5);
						handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL, getMissingErrorHint()));
					}
					else
					{
						// Each retry sleeps on the current background task and then schedules a
						// new task with time + 1.
						SystemClock.sleep(30000);

						requestBillingResult(time + 1);
					}
				}
			}
		});
	}
}
