/*
 * Runs one payment session inside an activity. It shows an intro screen built from the intent
 * extras, and on confirm it tests connectivity. It then picks payment options from the server or,
 * when offline, from a local list. Options fall into two shared lists: charges (mode 0, paid one
 * after another) and escrow (mode 1, one chosen item). pickComplete reads those lists to decide
 * whether to finish, pay at once or show a selection list. Background runnables only post
 * messages, and handleMessage does all view work on the handler's thread. Outcomes go to the SDK's
 * global listener before the activity finishes.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.yeepay.AlipayEscrowBilling;
import com.a.a.yeepay.PaymentChannel;
import com.a.a.yeepay.SmsChannel;
import com.a.a.yeepay.UnionPayChannel;
import com.a.a.yeepay.YeepayPayment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the Callback of its own handler, so every message sent through handler lands in
 * handleMessage on the thread that created the handler in onCreate.
 */
public class PaymentActivity extends Activity implements Handler.Callback {
    /**
     * Compared with PayDetail.getType() to choose a channel class. payChargesMode accepts only
     * TYPE_SMS; payBillingMode accepts the other three.
     */
    private static final String TYPE_SMS = "sms";
    private static final String TYPE_YEEPAYCP = "yeepaycp";
    private static final String TYPE_LTHJ = "lthj";
    private static final String TYPE_ALIPAYWS = "alipayws";

    /**
     * Message codes for handler, each handled by one case in handleMessage. SHOW_PROCESSING_DIALOG
     * may carry a String in obj, SHOW_INTRO_UI carries the intro text and SHOW_CONNECT_DIALOG
     * carries the NetworkListener to resume.
     */
    private static final int SHOW_PROCESSING_DIALOG = 1;
    private static final int HIDE_PROCESSING_DIALOG = 2;
    private static final int SHOW_MULTIPAY_UI = 3;
    private static final int PAY_SUCCESS_TOAST = 4;
    private static final int PAY_FAIL_TOAST = 5;
    private static final int PAY_CANCEL_TOAST = 6;
    private static final int PAY_DISABLE_TOAST = 7;
    private static final int SHOW_INTRO_UI = 8;
    private static final int SHOW_CONNECT_DIALOG = 9;

    /**
     * Outcome of a connectivity check. connected follows a passing test, disconnected follows a
     * failing retest in onResume, and cancel follows the exit button of the no-network dialog.
     */
    interface NetworkListener {
        void connected();

        void disconnected();

        void cancel();
    }

    /**
     * Filled from the TEXT, PRICE, TYPE and PRODUCT intent extras in onCreate. Type is matched
     * against "charges", "escrow" and "all" when picking, and a price of 0 leaves the price
     * parameter out of the online request.
     */
    private String text;
    private int price;
    private String type;
    private String product;

    private ProgressDialog progressDialog;
    private Handler handler;

    /**
     * Written by the pick methods, possibly on a worker thread, and read by pickComplete and the
     * list UI. payChargesMode consumes chargesPayments from the front.
     */
    private ArrayList<PayDetail> chargesPayments = new ArrayList<PayDetail>();
    private ArrayList<PayDetail> escrowPayments = new ArrayList<PayDetail>();

    /**
     * Last result of TotalPayUtils.testConnection. It is written on worker threads and read by
     * checkNetwork and payBillingMode without a fresh test.
     */
    private boolean connected = false;

    /**
     * Listener parked by checkNetwork while offline. onResume takes it once and retests the
     * network.
     */
    private NetworkListener listener;

    private PaymentChannel currentPaymentAdapter;
    /**
     * Static, so one value is shared by all instances of this activity. It is set by
     * payChargesMode or payBillingMode and handed to the channel's pay.
     */
    private static PayDetail currentPayment;

    /**
     * Reset to false before a charges chain starts and set true on each success. A later failure
     * is then reported as completion instead of failure.
     */
    private boolean hasAnySuccessPaid;

    /**
     * True when row 0 of the selection list stands for all charges payments, which shifts the
     * escrow rows down by one.
     */
    private boolean containChargesPayment;

    /**
     * Goes through the handler because pickComplete may call it from the online pick worker
     * thread.
     */
    private void changeToMultipaySelectView() {
        handler.sendEmptyMessage(SHOW_MULTIPAY_UI);
    }

    /**
     * Hides progress, reports onCancel if a global listener is set, and ends the activity. The
     * back button, the intro cancel button and unknown payment types all end here.
     */
    private void cancelPayment() {
        dismissRunningProgress();
        if (TotalPaySdk.getTotalPayListener() != null)
            TotalPaySdk.getTotalPayListener().onCancel();
        finish();
    }

    /**
     * Needs currentPaymentAdapter and currentPayment already set by payBillingMode. An escrow
     * payment is a single step, so success reports onSuccess and onComplete together.
     */
    private void continuePayBillingMode() {
        TotalPaySdk.PaymentListener billingPaymentListener = new TotalPaySdk.PaymentListener() {
            @Override
            public final void onSuccess(PayDetail pd) {
                handler.sendEmptyMessage(PAY_SUCCESS_TOAST);
                dismissRunningProgress();
                TotalPayUtils.getLogName();
                String logMessage = "billingPaymentListener onSuccess:" + pd.getId();
                if (TotalPaySdk.getTotalPayListener() != null) {
                    TotalPaySdk.getTotalPayListener().onSuccess(pd);
                    TotalPaySdk.getTotalPayListener().onComplete();
                }
                finish();
            }

            @Override
            public final void onFail(String errorMessage, PayDetail pd) {
                handler.sendEmptyMessage(PAY_FAIL_TOAST);
                dismissRunningProgress();
                TotalPayUtils.getLogName();
                String logMessage = "billingPaymentListener onFail:" + pd.getId();
                if (TotalPaySdk.getTotalPayListener() != null)
                    TotalPaySdk.getTotalPayListener().onFail(errorMessage, pd);
                finish();
            }

            @Override
            public final void onCancel() {
                // Shows the cancel toast first; cancelPayment then hides progress, reports
                // onCancel and finishes.
                handler.sendEmptyMessage(PAY_CANCEL_TOAST);
                TotalPayUtils.getLogName();
                cancelPayment();
            }

            @Override
            public final void onComplete() {
                // Completion is reported by this activity's own listeners, so a channel calling
                // this only produces an error log.
                Log.e(TotalPayUtils.getLogName(),
                       "Should not call onComplete directly!");
            }
        };
        currentPaymentAdapter.pay(this, currentPayment,
                                   billingPaymentListener);
    }

    /**
     * Uses a message instead of hiding the dialog directly, so worker threads can call it.
     */
    private void dismissRunningProgress() {
        handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
    }

    /**
     * Greedy local pick. Mode-0 items are taken while their price fits the remaining amount, and
     * every mode-1 item is kept. For example, price 10 with charges priced 6, 5, 4: 6 is added
     * (left 4), 5 is skipped, and 4 hits exactly (left 0). The charges list is kept even if
     * remaining never reaches zero; with prices 4 and 3 both are added and 3 is left.
     */
    private void offlinePickPayments(final String type, final int price,
                                     final List<PayDetail> pdlist) {
        chargesPayments.clear();
        escrowPayments.clear();
        int remaining = price;
        for (PayDetail pd : pdlist) {
            // Mode 0 marks a charges item and mode 1 an escrow item; items with other modes are
            // dropped.
            if (pd.getMode() == 0) {
                if (pd.getPrice() == remaining) {
                    chargesPayments.add(pd);
                    remaining = 0;
                    TotalPayUtils.getLogName();
                    String logMessage = "LocalPick HIT:" + pd.getId() + " "
                                        + pd.getPrice();
                    continue;
                }
                if (pd.getPrice() < remaining) {
                    chargesPayments.add(pd);
                    remaining -= pd.getPrice();
                    TotalPayUtils.getLogName();
                    String logMessage = "LocalPick ADD:" + pd.getId() + " "
                                        + pd.getPrice();
                    TotalPayUtils.getLogName();
                    String leftMessage = "LocalPick LEFT:" + remaining;
                    continue;
                }
                TotalPayUtils.getLogName();
                String logMessage = "LocalPick SKIP:" + pd.getId() + " "
                                    + pd.getPrice();
            } else if (pd.getMode() == 1) {
                TotalPayUtils.getLogName();
                String logMessage = "LocalPick ADD:" + pd.getId();
                escrowPayments.add(pd);
            }
        }
        // Filtering by type happens after collection; "all" or any other value keeps both lists.
        if (type.equals("charges")) {
            escrowPayments.clear();
        }
        if (type.equals("escrow")) {
            chargesPayments.clear();
        }
        // This path runs only after a failed test in startPickPayments, so connected is false.
        // checkNetwork therefore parks the listener and shows the no-network dialog. A retest that
        // fails in onResume calls disconnected, which shows the dialog again.
        if (chargesPayments.isEmpty() && escrowPayments.isEmpty()) {
            final int localPrice = price;
            checkNetwork(new PaymentActivity.NetworkListener() {

                @Override
                public void connected() {
                    onlinePickPayments(type, localPrice);
                }

                @Override
                public void disconnected() {
                    checkNetwork(this);

                }

                @Override
                public void cancel() {
                    cancelPayment();
                }
            });
            return;
        }
        pickComplete();
    }

    /**
     * Runs on the SDK executor. Charges are fetched first and escrow second, each only when type
     * allows it, and pickComplete then runs on the same worker thread.
     */
    private void onlinePickPayments(final String type, final int price) {
        showRunningProgress("正在获取支付信息");
        TotalPaySdk.execute(new Thread() {
            @Override
            public void run() {
                // ---------------------CHARGES-------------------------
                chargesPayments.clear();
                // The query adds price only when it is positive and the network info only when a
                // data connection exists. A 10-second connect timeout is set, with no read timeout
                // on this request.
                if (type.equals("charges") || type.equals("all")) {
                    HttpURLConnection httpConn = null;
                    try {
                        String s = TotalPaySdk.getHost() + "payments/"
                                   + TotalPaySdk.getChannelId() + "/@pick"
                                   + "?carrier="
                                   + TotalPaySdk.getCarrier()
                                   + "&uid="
                                   + TotalPayUtils.getDeviceUniqueID(PaymentActivity.this)
                                   + (price > 0 ? "&price=" + price : "")
                                   + (TotalPayUtils
                                      .isDataConnect(PaymentActivity.this) ?
                                       "&network="
                                       + TotalPayUtils
                                       .getDataConnectionNetworkInfo(PaymentActivity.this)
                                       : "");
                        URL finalUrl = new URL(s);
                        TotalPayUtils.getLogName();
                        String pickMessage = "PICK:" + finalUrl.toString();
                        httpConn = (HttpURLConnection) finalUrl.openConnection();
                        httpConn.setRequestMethod("GET");
                        httpConn.setConnectTimeout(10000);
                        httpConn.connect();
                        int code = httpConn.getResponseCode();
                        TotalPayUtils.getLogName();
                        String codeMessage = "ResponseCode:" + code;
                        // A 200 response is parsed as a JSON array, and each element becomes a
                        // mode-0 PayDetail. Any other code except 403 is thrown into the catch,
                        // which logs it and keeps whatever was added before the failure.
                        if (code == 200) {
                            JSONArray result = new JSONArray(
                                TotalPayUtils.consumeStream(httpConn.getInputStream()));
                            TotalPayUtils.getLogName();
                            String countMessage = "There are " + result.length()
                                                  + " payments in all.";
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject json = result.getJSONObject(i);
                                chargesPayments.add(new PayDetail(json, 0));
                            }
                        } else if (code == 403) {
                            TotalPayUtils.getLogName();
                            // Charges payments only: give up the whole payment
                            if (type.equals("charges")) {
                                handler.sendEmptyMessage(PAY_DISABLE_TOAST);
                                if (TotalPaySdk.getTotalPayListener() != null) {
                                    TotalPaySdk.getTotalPayListener()
                                    .onCancel();
                                }
                                finish();
                                return;
                            }
                        } else {
                            throw new Exception("responseCode:" + code);
                        }
                    } catch (Exception e) {
                        Log.w(TotalPayUtils.getLogName(), "Network problem:" + e
                               + ". Will try it next launch.");
                    } finally {
                        if (httpConn != null)
                            httpConn.disconnect();
                    }
                }
                // ---------------------End CHARGES-------------------------

                // ---------------------ESCROW-------------------------
                escrowPayments.clear();
                // Same request pattern for escrow items, built as mode 1, with a 2-second read
                // timeout. A 403 just leaves the escrow list empty.
                if (type.equals("escrow") || type.equals("all")) {
                    HttpURLConnection httpConn = null;
                    try {
                        String str = TotalPaySdk.getHost() + "escrow/"
                                     + TotalPaySdk.getChannelId() + "?carrier="
                                     + TotalPaySdk.getCarrier();
                        URL finalUrl = new URL(str);
                        TotalPayUtils.getLogName();
                        String pickMessage = "PICK:" + finalUrl.toString();
                        httpConn = (HttpURLConnection) finalUrl.openConnection();
                        httpConn.setRequestMethod("GET");
                        httpConn.setConnectTimeout(10000);
                        httpConn.setReadTimeout(2000);
                        httpConn.connect();
                        int code = httpConn.getResponseCode();
                        TotalPayUtils.getLogName();
                        String codeMessage = "ResponseCode:" + code;
                        if (code == 200) {
                            JSONArray result = new JSONArray(
                                TotalPayUtils.consumeStream(httpConn.getInputStream()));

                            TotalPayUtils.getLogName();
                            String countMessage = "There are " + result.length()
                                                  + " payments in all.";
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject json = result.getJSONObject(i);
                                escrowPayments.add(new PayDetail(json, 1));
                            }
                        } else if (code == 403) {
                            TotalPayUtils.getLogName();
                        } else {
                            throw new Exception("responseCode:" + code);
                        }
                    } catch (Exception e) {
                        Log.w(TotalPayUtils.getLogName(), "Network problem:" + e
                               + ". Will try it next launch.");
                    } finally {
                        if (httpConn != null)
                            httpConn.disconnect();
                    }
                }
                // Called on the worker thread; pickComplete passes UI and payment start to the
                // handler.
                pickComplete();
            }
        });
    }

    /**
     * Chooses by list sizes. Both empty: cancel and finish. No charges and exactly one escrow: pay
     * it directly. Charges with no escrow: start the charges chain. Anything else, such as no
     * charges and three escrow items, shows the selection list.
     */
    private void pickComplete() {
        dismissRunningProgress();
        // Pick Complete
        if (chargesPayments.isEmpty() && escrowPayments.isEmpty()) {
            if (TotalPaySdk.getTotalPayListener() != null) {
                TotalPaySdk.getTotalPayListener().onCancel();
            }
            finish();
        } else if (chargesPayments.isEmpty() && escrowPayments.size() == 1) {
            TotalPayUtils.getLogName();
            // Posted so the channel's pay starts on the handler's thread rather than the pick
            // worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    payBillingMode(0);
                }
            });
        } else if (!chargesPayments.isEmpty() && escrowPayments.isEmpty()) {
            TotalPayUtils.getLogName();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hasAnySuccessPaid = false;
                    payChargesMode();
                }
            });
        } else {
            // Show list mode
            changeToMultipaySelectView();
        }
    }

    private void showRunningProgress() {
        this.showRunningProgress(null);
    }

    /**
     * A null text makes handleMessage show its default waiting message.
     */
    private void showRunningProgress(final String str) {
        handler.sendMessage(handler.obtainMessage(SHOW_PROCESSING_DIALOG, str));
    }

    /**
     * Started from the intro confirm button. The connectivity test runs off the main thread, and
     * its result decides between the server pick and the local pick.
     */
    private void startPickPayments(final int price, final String type) {

        showRunningProgress("正在检查网络");
        TotalPaySdk.execute(new Runnable() {

            @Override
            public void run() {
                connected = TotalPayUtils
                            .testConnection(PaymentActivity.this);
                dismissRunningProgress();
                if (connected) {
                    onlinePickPayments(type, price);
                } else {
                    offlinePickPayments(type, price,
                                        TotalPaySdk.getAvailablePayments());
                }
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SHOW_PROCESSING_DIALOG:
                // One non-cancelable dialog is created lazily and reused. HIDE only hides it, and
                // onDestroy dismisses it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                }
                progressDialog.setMessage(msg.obj == null ? "请稍候" : (String) msg.obj);
                progressDialog.show();
                TotalPayUtils.getLogName();
                break;
            case HIDE_PROCESSING_DIALOG:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.hide();
                    TotalPayUtils.getLogName();
                }
                break;
            case SHOW_MULTIPAY_UI:
                TotalPayUtils.getLogName();
                try {
                    // Layout and views are found by resource name through TotalPayUtils. Any
                    // exception is printed and leaves the current screen unchanged.
                    ViewGroup contentView = (ViewGroup) TotalPayUtils.inflateView(PaymentActivity.this, "tp_layout_multipay");
                    setContentView(contentView);
                    ListView list = (ListView) TotalPayUtils.findViewByName(PaymentActivity.this, contentView, "tp_list_content");
                    List<String> names = new ArrayList<String>();
                    containChargesPayment = false;
                    // All charges items share a single row 0, since they are paid as one chain.
                    // Each escrow item gets its own row after it, in list order.
                    if (!chargesPayments.isEmpty()) {
                        names.add("话费支付");
                        containChargesPayment = true;
                    }
                    for (PayDetail pd : escrowPayments) {
                        names.add(pd.getName());
                    }
                    TotalPayUtils.getLogName();
                    String logMessage = "All showing payment " + names.size();
                    list.setAdapter(new ArrayAdapter<String>(this, TotalPayUtils.getLayoutIdentifier(this, "tp_layout_listitem"), names));
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long id) {
                            // For example, with charges present and escrow items A and B the rows
                            // are charges, A, B. Tapping row 2 calls payBillingMode(1), which pays
                            // B.
                            if (containChargesPayment) {
                                if (itemIndex == 0) {
                                    hasAnySuccessPaid = false;
                                    payChargesMode();
                                } else {
                                    payBillingMode(itemIndex - 1);
                                }
                            } else {
                                payBillingMode(itemIndex);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case SHOW_INTRO_UI:
                try {
                    ViewGroup contentView = (ViewGroup) TotalPayUtils.inflateView(PaymentActivity.this, "tp_layout_main");
                    setContentView(contentView);
                    String txt = (String) msg.obj;
                    TotalPayUtils.getLogName();
                    TextView view = (TextView) TotalPayUtils.findViewByName(PaymentActivity.this, contentView, "tp_view_content");
                    TotalPayUtils.getLogName();
                    String logMessage = "TEXT:" + txt;
                    view.setText(txt);
                    Button confirm = (Button) TotalPayUtils.findViewByName(PaymentActivity.this, contentView, "tp_view_confirm");
                    confirm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Uses the price and type read in onCreate. This screen is shown again
                            // by onBackPressed, so confirm may start a new pick.
                            startPickPayments(price, type);
                        }
                    });
                    Button cancel = (Button) TotalPayUtils.findViewByName(PaymentActivity.this,
                            contentView, "tp_view_cancel");
                    cancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cancelPayment();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PAY_SUCCESS_TOAST:
                Toast.makeText(this, "计费成功", Toast.LENGTH_LONG).show();
                break;
            case PAY_CANCEL_TOAST:
                Toast.makeText(this, "计费取消", Toast.LENGTH_LONG).show();
                break;
            case PAY_FAIL_TOAST:
                Toast.makeText(this, "计费失败", Toast.LENGTH_LONG).show();
                break;
            case PAY_DISABLE_TOAST:
                Toast.makeText(this, "暂不支持话费支付，请使用其他支付方式", Toast.LENGTH_LONG).show();
                break;
            case SHOW_CONNECT_DIALOG:
                // The listener stays parked in this.listener by checkNetwork, so returning from
                // the Wi-Fi settings screen triggers a retest in onResume.
                final NetworkListener l = (NetworkListener) msg.obj;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("无法连接网络，请检查您的网络设置");
                builder.setPositiveButton("设置网络",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        Intent settings = new Intent(
                            android.provider.Settings.ACTION_WIFI_SETTINGS);
                        startActivity(settings);
                    }
                });
                // Exit hands control to the listener's cancel, which cancels the payment for every
                // listener created in this activity.
                builder.setNegativeButton("退出",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        TotalPayUtils.getLogName();
                        if (l != null) {
                            l.cancel();
                        }
                    }
                });
                // Not cancelable, so the dialog can only be left through one of its two buttons.
                builder.setCancelable(false);
                builder.show();
                break;
        }
        // Returning false lets the Handler's own handleMessage run after this one.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TotalPayUtils.getLogName();
        String logMessage = "onActivityResult:" + (data == null ? null : data.getAction());
        if (currentPaymentAdapter != null) {
            currentPaymentAdapter.onResult(data);
        }
    }

    @Override
    public void onBackPressed() {
        // With no channel active the session is cancelled. A channel whose onBack returns false
        // sends the user back to the intro screen, and the channel stays set.
        if (currentPaymentAdapter == null) {
            cancelPayment();
        } else if (!currentPaymentAdapter.onBack()) {
            handler.sendMessage(handler.obtainMessage(SHOW_INTRO_UI, text));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        text = null;
        price = 0;
        type = null;
        // The handler must exist before any message is sent below.
        handler = new Handler(this);
        if (intent.hasExtra("TEXT")) {
            text = intent.getStringExtra("TEXT");
        }
        price = intent.getIntExtra("PRICE", 0);
        type = intent.getStringExtra("TYPE");
        product = intent.getStringExtra("PRODUCT");
        // Must come before setContentView, which runs only later, when the SHOW_INTRO_UI message
        // is handled after onCreate returns.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        handler.sendMessage(handler.obtainMessage(SHOW_INTRO_UI, text));
    }

    @Override
    public void onDestroy() {
        // Dismissing here, not hiding, lets the dialog go away together with the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();

    }

    @Override
    public void onNewIntent(Intent intent) {
        TotalPayUtils.getLogName();
        String logMessage = "onNewIntent:" + intent.getAction();
        // A new intent delivered to this activity is treated as a result of the current channel.
        if (currentPaymentAdapter != null) {
            currentPaymentAdapter.onResult(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentPaymentAdapter != null) {
            currentPaymentAdapter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            // Cleared before the check, so the listener is used at most once by it, and a
            // disconnected() that stores it again keeps it for the next return.
            final NetworkListener l = listener;
            listener = null;
            showRunningProgress("正在检查网络");
            // The retest runs off the main thread and also refreshes connected, which later
            // payBillingMode calls read.
            TotalPaySdk.execute(new Runnable() {

                @Override
                public void run() {
                    connected = TotalPayUtils.testConnection(PaymentActivity.this);
                    dismissRunningProgress();
                    if (connected) {
                        l.connected();
                    } else {
                        l.disconnected();
                    }
                }
            });
        }
        // The channel is notified on every resume, whether or not a network retest was started.
        if (currentPaymentAdapter != null) {
            currentPaymentAdapter.onResume();
        }
    }

    /**
     * Removes and pays the first charges item, so chargesPayments must not be empty. With A priced
     * 6 and B priced 4, A succeeds, onSuccess(A) is reported and B is started. When B also
     * succeeds, the list is empty, so the success toast is shown, onComplete is reported and the
     * activity finishes.
     */
    public void payChargesMode() {
        currentPayment = chargesPayments.remove(0);
        showRunningProgress(null);
        TotalPaySdk.PaymentListener chargesPaymentListener = new TotalPaySdk.PaymentListener() {
            @Override
            public final void onSuccess(PayDetail pd) {
                TotalPayUtils.getLogName();
                String logMessage = "chargesPaymentListener onSuccess:"
                                    + pd.getId();
                hasAnySuccessPaid = true;
                if (TotalPaySdk.getTotalPayListener() != null)
                    TotalPaySdk.getTotalPayListener().onSuccess(pd);
                // Only a mode-0 success continues or closes the chain; for other modes only
                // onSuccess is reported.
                if (pd.getMode() == 0) {
                    if (chargesPayments.isEmpty()) {
                        dismissRunningProgress();
                        handler.sendEmptyMessage(PAY_SUCCESS_TOAST);
                        if (TotalPaySdk.getTotalPayListener() != null) {
                            TotalPaySdk.getTotalPayListener().onComplete();
                        }
                        finish();
                    } else {
                        TotalPayUtils.getLogName();
                        String nextMessage = "chargesPaymentListener start next payment:"
                                             + chargesPayments.get(0).getRemark();
                        payChargesMode();
                    }
                }
            }

            @Override
            public final void onFail(String errorMessage, PayDetail pd) {
                dismissRunningProgress();

                TotalPayUtils.getLogName();
                String logMessage = "chargesPaymentListener onFail:"
                                    + pd.getId();
                // In the chain above, if B fails after A succeeded, the session ends with a
                // success toast and onComplete instead of onFail.
                if (hasAnySuccessPaid && pd.getMode() == 0) {
                    handler.sendEmptyMessage(PAY_SUCCESS_TOAST);
                    TotalPayUtils.getLogName();
                    if (TotalPaySdk.getTotalPayListener() != null) {
                        TotalPaySdk.getTotalPayListener().onComplete();
                    }
                } else {
                    handler.sendEmptyMessage(PAY_FAIL_TOAST);
                    if (TotalPaySdk.getTotalPayListener() != null)
                        TotalPaySdk.getTotalPayListener().onFail(errorMessage, pd);
                }
                finish();
            }

            @Override
            public final void onCancel() {
                handler.sendEmptyMessage(PAY_CANCEL_TOAST);
                TotalPayUtils.getLogName();
                cancelPayment();
            }

            @Override
            public final void onComplete() {
                Log.e(TotalPayUtils.getLogName(),
                       "Should not call onComplete directly!");
            }

        };
        String type = currentPayment.getType();
        currentPaymentAdapter = null;
        TotalPayUtils.getLogName();
        String typeMessage = "Type:" + type;
        // Only the sms type has a charges channel; any other type cancels the whole session.
        if (type.equals(TYPE_SMS)) {
            currentPaymentAdapter = new SmsChannel();
        }

        if (currentPaymentAdapter != null) {
            currentPaymentAdapter.pay(PaymentActivity.this, currentPayment,
                                       chargesPaymentListener);
        } else {
            TotalPayUtils.getLogName();
            String unknownMessage = "Unkown payment type:" + type;
            cancelPayment();
        }
    }

    public void payBillingMode(int escrowIndex) {
        // An index out of range, such as -1 or the list size, falls back to 0, so the list must
        // not be empty.
        if (escrowIndex < 0 || escrowIndex >= escrowPayments.size())
            escrowIndex = 0;
        currentPayment = escrowPayments.get(escrowIndex);
        // Escrow items take their product name and price from the intent extras, replacing the
        // values the picked item holds.
        if (currentPayment.getMode() == 1) {
            currentPayment.setProductName(product);
            currentPayment.setPrice(price);
        }
        String type = currentPayment.getType();
        currentPaymentAdapter = null;
        TotalPayUtils.getLogName();
        String typeMessage = "Type:" + type;
        if (type.equals(TYPE_LTHJ)) {
            currentPaymentAdapter = new UnionPayChannel();
        }else if(type.equals(TYPE_YEEPAYCP)){
        	currentPaymentAdapter = new YeepayPayment();
         } else if (type.equals(TYPE_ALIPAYWS)) {
            currentPaymentAdapter = new AlipayEscrowBilling();
        }

        // A channel that needs the network while the last test failed waits for checkNetwork. The
        // listener continues the payment once connected and keeps prompting while still offline.
        if (currentPaymentAdapter != null) {
            if (currentPaymentAdapter.forceNetwork() && !connected) {
                PaymentActivity.NetworkListener l = new PaymentActivity.NetworkListener() {
                    @Override
                    public void connected() {
                        continuePayBillingMode();
                    }

                    @Override
                    public void disconnected() {
                        checkNetwork(this);
                    }

                    @Override
                    public void cancel() {
                        cancelPayment();
                    }
                };
                checkNetwork(l);
                return;
            }
            continuePayBillingMode();
        } else {
            TotalPayUtils.getLogName();
            String unknownMessage = "Unkown payment type:" + type;
            cancelPayment();
        }
    }

    /**
     * Relies on the cached connected flag, not a fresh test. When offline it parks the listener
     * for onResume and shows the no-network dialog through the handler.
     */
    public void checkNetwork(NetworkListener l) {
        dismissRunningProgress();
        if (connected) {
            l.connected();
            return;
        } else {
            this.listener = l;
            handler.sendMessage(handler.obtainMessage(SHOW_CONNECT_DIALOG, l));
        }
    }
}
