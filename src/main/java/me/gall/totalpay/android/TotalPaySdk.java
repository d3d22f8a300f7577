/*
 * A static payment layer for an Android app, kept in static fields and several SharedPreferences
 * files. init stores the activity, reads the channel id and server override from manifest
 * meta-data, works out the carrier from the SIM's subscriber id, and loads payment entries from
 * two config files, preferring a downloaded copy over the bundled asset. A single-thread executor
 * then runs a connection test and, if it passes, checks the channel's status, refreshes the config
 * and blacklist files, and re-posts charge results saved after earlier failed uploads. pay opens
 * PaymentActivity with price, type, product and text extras and keeps the listener, and
 * processPaymentTransaction records and reports a finished charge. init must run first, because
 * nearly every other method reads the stored context.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TotalPaySdk {

    /**
     * Callback handed to pay. The shown code only stores it in a static field, where
     * getTotalPayListener returns it. The problem strings sit alongside the callbacks.
     */
    public static interface PaymentListener {
        static final String APN_PROBLEM = " APN problem.";
        static final String PERMISSION_PROBLEM = "Permission problem.";
        static final String NETWORK_PROBLEM = "Network problem.";
        static final String OTHER_PROBLEM = "Other problem.";

        void onComplete();

        void onCancel();

        void onFail(String errMsg, PayDetail payment);

        void onSuccess(PayDetail payment);
    }

    /**
     * Charge entries are read from app-private storage first and from assets when that fails.
     * FileUpdateThread overwrites the private copy.
     */
    private static final String PAY_CONF_FILE = "totalpay.conf";

    /**
     * Escrow entries are loaded with mode 1 and skip the consumed and carrier filters.
     */
    private static final String ESCROW_CONF_FILE = "escrow.conf";

    /**
     * Refreshed by updateBlacklist, which sends the file's last update time as "since".
     */
    static final String BLACKLIST_FILE = "blacklist.conf";

    private static final String HOST_TEST = "https://test.payserver.example/totalpayserver/";

    private static final String HOST_PRODUCTION = "https://api.payserver.example/totalpayserver/";
    
    private static final String TP_LAST_BLACKLIST_UPDATE = "TP_LAST_BLACKLIST_UPDATE";
    
    /**
     * Key prefix with the channel id appended; it lives in the TP_PAYMENT_RECORD file beside the
     * fid flags.
     */
    private static final String TP_CHANNEL_RECORD = "TP_CHANNEL_RECORD";

    /**
     * One preferences file holds both the boolean flags for consumed fids and the int channel
     * statuses.
     */
    private static final String TP_PAYMENT_RECORD = "TP_PAYMENT_RECORD";

    /**
     * Preferences file of results still to upload: key is the millisecond timestamp as a string,
     * value is the JSON body.
     */
    private static final String TOTALPAY_RESULTS = "TP_RESULTS";

    /**
     * Both keys live in TP_SETTING and are written by detectCIdStatus.
     */
    private static final String NOTIFICATION_ENABLE = "NOTIFICATION_ENABLE";

    private static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";

    /**
     * Values for the TYPE extra; pay sends TYPE_ALL when no type is given.
     */
    public static final String TYPE_ESCROW = "escrow";

    public static final String TYPE_CHARGES = "charges";

    public static final String TYPE_ALL = "all";

    public static final String CID = "TP_CHANNEL_ID";

    public static final String TP_SETTING = "TP_SETTING";

    /**
     * getCarrierName uses the carrier as an index into carrierNames, so these values must stay 0
     * to 3 in that order.
     */
    public static final int CARRIER_UNKNOWN = 0;

    public static final int CARRIER_CMCC = 1;

    public static final int CARRIER_UNICOM = 2;

    public static final int CARRIER_TELECOM = 3;

    protected static final String[] carrierNames = new String[]{"未知", "中国移动", "中国联通", "中国电信"};

    /**
     * Set by detectCarrier and matched exactly against each charge entry's carrier.
     */
    protected static int carrier;

    /**
     * Created lazily by execute. destroy nulls it, so the next execute builds a fresh one.
     */
    private static ExecutorService executorService;

    /**
     * Copy-on-write, so a caller iterating the list from getAvailablePayments won't hit a
     * ConcurrentModificationException while the executor thread clears and refills it.
     */
    private static final List<PayDetail> availablePayments = new CopyOnWriteArrayList<PayDetail>();

    private static PaymentListener listener;

    private static PayDetail currentPayment;

    private static String channelId;

    /**
     * Used for preferences, files, assets and starting PaymentActivity. Assigned only by init.
     */
    protected static Activity context;

    /**
     * Set true only after all four reflective dual-SIM calls succeed.
     */
    private static boolean dualsim;

    /**
     * ENABLE when a ready second SIM is used, -1 when neither SIM is ready, otherwise left as it
     * was.
     */
    private static int readysim;

    /**
     * Volatile because detectCIdStatus writes it on the executor thread while pay reads it on the
     * caller's thread.
     */
    private static volatile int channel_valid = TotalPaySdk.INIT;

    private static boolean testMode;

    /**
     * "host:port" that, once set, stands in for every server the SDK names: the pay server, the
     * billing host, the Yeepay gateway, the UnionPay sign socket and the connection probe, all
     * over plain http. Given by setServer, or else by the TP_SERVER meta-data at init. Null keeps
     * the built-in addresses.
     */
    private static String server;

    /**
     * Meta-data key read at init only while server is still null, so a value from setServer before
     * init wins.
     */
    public static final String SERVER = "TP_SERVER";

    /**
     * Channel statuses are also stored as ints in preferences, so these values must not change.
     */
    public static final int INIT = 0;

    public static final int ENABLE = 1;

    public static final int DISABLE = 2;

    public static final int NOT_CONNECTED = 3;

    /**
     * shutdown lets queued tasks finish. The field is then nulled, so later calls to execute start
     * a new executor.
     */
    public static void destroy() {
        if (executorService != null) {
            executorService.shutdown();
        }
        executorService = null;
    }

    /**
     * GETs channel/<id>. A 404 or 503 disables the channel, and a 200 enables it and stores the
     * notification settings. Any other code or exception restores the saved status, which defaults
     * to ENABLE. It is submitted from inside init's network task, so it runs after that task on
     * the single thread.
     */
    private static final void detectCIdStatus() {
        execute(new Runnable() {
            @Override
            public final void run() {
                HttpURLConnection hc = null;
                try {
                    URL url = new URL(getHost() + "channel/" + channelId);
                    hc = (HttpURLConnection) url.openConnection();
                    hc.setConnectTimeout(10000);
                    hc.connect();
                    int responseCode = hc.getResponseCode();

                    if (responseCode == 404 || responseCode == 503) {
                        Log.w(TotalPayUtils.getLogName(), "channelId:" + channelId + " is disable or missing.");
                        channel_valid = DISABLE;
                    } else if (responseCode == 200) {
                        // Set before parsing; if the JSON lacks a field, the catch replaces this
                        // with the saved status.
                        channel_valid = ENABLE;
                        String str = TotalPayUtils.consumeStream(hc.getInputStream());
                        JSONObject json = new JSONObject(str);
                        String channelName = json.getString("channelName");
                        int isPopMsg = json.getInt("isPopMsg");
                        String popMsg = json.getString("popMsg");
                        // An isPopMsg of 0 turns notifications on. The text is saved only when
                        // non-empty, so an empty popMsg keeps the earlier or default text.
                        context.getSharedPreferences(TP_SETTING, 0).edit().putBoolean(NOTIFICATION_ENABLE, (isPopMsg == 0)).commit();
                        if (isPopMsg == 0 && popMsg.length() > 0) {
                            context.getSharedPreferences(TP_SETTING, 0).edit().putString(NOTIFICATION_TEXT, popMsg).commit();
                        }
                    } else {
                        throw new Exception("Not expected response:" + responseCode);
                    }
                    // Reached only for 404, 503 and 200; other codes throw first and are never
                    // saved.
                    saveChannelIdStatus(channelId, channel_valid);
                } catch (Exception ex) {
                    // Fall back to the last known status of the channel.
                    channel_valid = loadChannelIdStatus(channelId);
                } finally {
                    if (hc != null) {
                        hc.disconnect();
                    }
                }
            }
        });
    }

    /**
     * First tries the dual-SIM methods through reflection; on devices without them the lookup
     * throws, and dualsim stays false. If that path leaves the carrier unknown, the standard
     * single-SIM calls are tried.
     */
    private static final void detectCarrier() {
        carrier = CARRIER_UNKNOWN;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method getSimState = TelephonyManager.class.getMethod("getSimStateGemini", new Class[]{int.class});
            Object sim1State = getSimState.invoke(tm, new Integer(0));
            Object sim2State = getSimState.invoke(tm, new Integer(1));

            Method getSubscriberId = TelephonyManager.class.getMethod("getSubscriberIdGemini", new Class[]{int.class});
            Object sim1ID = getSubscriberId.invoke(tm, new Integer(0));
            Object sim2ID = getSubscriberId.invoke(tm, new Integer(1));
            dualsim = true;

            // With both SIMs in state "5", the carrier is set only when the first SIM's id starts
            // with "46001", and it is then read from the second SIM. Otherwise it stays unknown
            // and the single-SIM fallback runs.
            if (sim1State.toString().equals("5") && sim2State.toString().equals("5")) {
                if (sim1ID.toString().startsWith("46001")) {
                    carrier = getCarrierByIMSI(sim2ID.toString());
                    readysim = ENABLE;
                }
            } else if (!sim1State.toString().equals("5") && sim2State.toString().equals("5")) {
                String imsi = sim2ID.toString();
                if (imsi != null) {
                    carrier = getCarrierByIMSI(imsi);
                }
                readysim = ENABLE;
            } else if (sim1State.toString().equals("5") && !sim2State.toString().equals("5")) {
                String imsi = sim1ID.toString();
                if (imsi != null) {
                    carrier = getCarrierByIMSI(imsi);
                }
            } else {
                readysim = -1;
            }
        } catch (Exception ex) {
            // Not a dual sim device.
        }
        // Also reached on single-SIM devices and when the dual-SIM branches left the carrier
        // unknown.
        if (carrier == CARRIER_UNKNOWN) {
            try {
                // Any other SIM state throws into the catch below. A SecurityException from
                // getSubscriberId without phone-state permission also lands there, leaving
                // CARRIER_UNKNOWN.
                if (tm.getSimState() == TelephonyManager.SIM_STATE_READY || tm.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
                    String imsi = tm.getSubscriberId();
                    if (imsi != null) {
                        carrier = getCarrierByIMSI(imsi);
                    }
                } else {
                    throw new Exception("Sim card is not ready yet.");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TotalPayUtils.getLogName(), "Couldn't get the operator.");
            }
        }
    }

    /**
     * A single worker thread runs tasks in submission order, which init's task relies on. A task
     * given to a shut-down executor is dropped with an error log.
     */
    public static void execute(Runnable task) {
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        if (executorService.isShutdown() || executorService.isTerminated()) {
            Log.e(TotalPayUtils.getLogName(), "ExecutorService is stopped.");
        } else {
            executorService.execute(task);
        }
    }

    /**
     * Shares the class lock with initLocalPayments, so a lazy fill and a reload can't interleave.
     * It returns the live list, and reloads on every call while the list stays empty.
     */
    public static synchronized List<PayDetail> getAvailablePayments() {
        if (availablePayments.isEmpty()) {
            initLocalPayments();
        }
        return availablePayments;
    }

    public static int getCarrier() {
        return carrier;
    }

    /**
     * Works by prefix, e.g. "460011234567890" starts with "46001" and gives CARRIER_UNICOM. Ids
     * with no listed prefix give CARRIER_UNKNOWN.
     */
    private static int getCarrierByIMSI(String imsi) {
        int ret = CARRIER_UNKNOWN;
        if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
            ret = CARRIER_CMCC;
        } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
            ret = CARRIER_UNICOM;
        } else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
            ret = CARRIER_TELECOM;
        }
        return ret;
    }

    public static String getCarrierName() {
        return carrierNames[carrier];
    }

    public static String getChannelId() {
        return channelId;
    }

    /**
     * Package name plus version, e.g. "com.app 1.2". A null versionName gives "com.app null", and
     * a failed lookup gives "com.app " with a trailing space.
     */
    private static String getDefaultProductName() {
        String versionName = "";
        try {
            versionName = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return context.getPackageName() + " " + versionName;
    }

    static String getHost() {
        return atServer(isTestMode() ? HOST_TEST : HOST_PRODUCTION);
    }

    /**
     * The given address, or with server set, the same path on http://server. For example
     * "https://api.payserver.example/totalpayserver/" becomes "http://127.0.0.1:8080/totalpayserver/".
     */
    public static String atServer(String address) {
        if (server == null) {
            return address;
        }
        int path = address.indexOf('/', address.indexOf("//") + 2);
        return "http://" + server + (path == -1 ? "/" : address.substring(path));
    }

    /**
     * The context argument is not used; the result is "" while there is no current payment.
     */
    protected static final Object getMetaInfo(Context context, String key) {
        return currentPayment != null ? currentPayment.getParam(key) : "";
    }

    /**
     * The server's saved text, or the built-in text, with "$PRICE" replaced by the converted
     * price.
     */
    private static String getPaymentNotificationText(Context context, int price) {
        return context.getSharedPreferences(TP_SETTING, 0)
                .getString(NOTIFICATION_TEXT, "继续游戏体验更多精彩内容，支付$PRICE元，激活游戏功能。")
                .replace("$PRICE", TotalPayUtils.convertPriceIntoString(price));
    }

    public static int getReadySim() {
        return readysim;
    }

    /**
     * The cast holds because savePaymentResult only ever stores strings in this file.
     */
    private static Map<String, String> getRemainPaymentResults() {
        return (Map<String, String>) context.getSharedPreferences(TOTALPAY_RESULTS, 0)
                .getAll();
    }

    protected static PaymentListener getTotalPayListener() {
        return listener;
    }

    /**
     * The order matters: context must be set before anything reads it. The channel id and server
     * must be known before getHost builds URLs, and the carrier must be known before
     * initLocalPayments filters by it.
     */
    public static void init(Activity context) {
        TotalPaySdk.context = context;
        retrieveRuntimeParams();
        detectCarrier();
        initLocalPayments();
        initByCarrier();
        execute(new Runnable() {
            public void run() {
                // The connection test runs off the caller's thread. Each call below queues its own
                // tasks behind this one, so they run in this order after it ends.
                if (TotalPayUtils.testConnection(TotalPaySdk.context)) {
                    detectCIdStatus();
                    updateLocalPaymentsCache();
                    updateBlacklist();
                    uploadRemainPaymentResults();
                }
            }
        });
    }

    private static void initByCarrier() {
    }

    /**
     * Each file has its own try, so a missing or bad charges file does not stop escrow entries
     * from loading. The list is cleared first, so a failure leaves it without that file's entries.
     */
    private static synchronized void initLocalPayments() {
        availablePayments.clear();
        try {
            InputStream am = null;
            try {
                am = context.openFileInput(PAY_CONF_FILE);
            } catch (Exception ex) {
                am = context.getAssets().open(PAY_CONF_FILE);
            }
            JSONArray jsonArray = new JSONArray(TotalPayUtils.consumeStream(am));
            for (int i = 0; i < jsonArray.length(); i++) {
                // Mode 0: charges
                PayDetail payment = new PayDetail(jsonArray.getJSONObject(i), 0);
                // Consumed entries are dropped before the carrier check.
                if (isPaymentConsumed(payment)) {
                    // Not repeatable and already consumed.
                } else if (!isPaymentAvailable(payment)) {
                    // Not available for the current carrier or network.
                } else {
                    availablePayments.add(payment);
                }
            }
        } catch (Exception ex) {
            Log.e(TotalPayUtils.getLogName(), PAY_CONF_FILE + " is not in the assets or empty." + ex);
        }
        try {
            InputStream am = null;
            try {
                am = context.openFileInput(ESCROW_CONF_FILE);
            } catch (Exception ex) {
                am = context.getAssets().open(ESCROW_CONF_FILE);
            }
            JSONArray jsonArray = new JSONArray(TotalPayUtils.consumeStream(am));
            for (int i = 0; i < jsonArray.length(); i++) {
                // Mode 1: escrow
                PayDetail payment = new PayDetail(jsonArray.getJSONObject(i), 1);
                availablePayments.add(payment);
            }
        } catch (Exception ex) {
            Log.e(TotalPayUtils.getLogName(), ESCROW_CONF_FILE + " is not in the assets or empty." + ex);
        }
    }

    private static boolean isCmwapReadingOk() {
        String result = TotalPayUtils.getDataConnectionNetworkInfo(context);
        // A null connection name gives false. Otherwise any name containing "wap", in any case,
        // gives true.
        return ((result == null) ? false : (result.equalsIgnoreCase("cmwap")
                || (result.toLowerCase().indexOf("wap") != -1)));
    }

    public static boolean isDualSim() {
        return dualsim;
    }

    /**
     * An exact match, so with the carrier unknown only entries whose carrier is 0 are offered.
     */
    private static boolean isPaymentAvailable(PayDetail payment) {
        return carrier == payment.getCarrier();
    }

    /**
     * Repeatable entries are never filtered out, whatever has been recorded.
     */
    private static boolean isPaymentConsumed(PayDetail payment) {
        return !payment.isRepeatable() && isPaymentRecorded(payment.getFId());
    }

    private static boolean isPaymentRecorded(String fid) {
        return context.getSharedPreferences(TP_PAYMENT_RECORD, 0)
                .getBoolean(fid, false);
    }

    public static boolean isTestMode() {
        return testMode;
    }

    /**
     * Defaults to ENABLE, so a channel never checked before is allowed to pay.
     */
    private static int loadChannelIdStatus(String cId) {
        return context.getSharedPreferences(TP_PAYMENT_RECORD, 0)
                .getInt(TP_CHANNEL_RECORD + cId, ENABLE);
    }

    /**
     * A status still at INIT, meaning no detection has finished, is loaded from preferences, and
     * DISABLE throws PayException. The listener is overwritten by each call, and the activity is
     * started from the stored context rather than the caller's. A caller's text wins over the
     * notification text.
     */
    public static synchronized void pay(final int price, final String product, String type, String text,
            final PaymentListener listener) throws PayException {
        if (channel_valid == INIT) {
            channel_valid = loadChannelIdStatus(channelId);
        }
        if (channel_valid == DISABLE) {
            throw new PayException();
        }
        final String notificationText = getPaymentNotificationText(context, price);
        TotalPaySdk.listener = listener;
        Intent dialog = new Intent();
        if (notificationText != null) {
            dialog.putExtra("TEXT", text == null ? notificationText : text);
        }
        dialog.putExtra("PRICE", price);
        dialog.putExtra("TYPE", type == null ? TYPE_ALL : type);
        dialog.putExtra("PRODUCT", product);
        dialog.setClass(context, PaymentActivity.class);
        context.startActivity(dialog);
    }

    public static synchronized void pay(final int price, String type, final PaymentListener listener)
            throws PayException {
        // Uses the package name and version as the product.
        pay(price, getDefaultProductName(), type, null, listener);
    }

    public static synchronized void pay(final int price, final PaymentListener listener) throws PayException {
        // Same as the typed variant, with a null type that becomes TYPE_ALL.
        pay(price, getDefaultProductName(), null, null, listener);
    }

    /**
     * Only mode 0 (charges) is recorded and reported. A non-repeatable entry is flagged in
     * preferences and removed from the live list so it isn't offered again this session. The
     * result is then posted with the current time as its key.
     */
    public static void processPaymentTransaction(PayDetail payment) {
        if (payment.getMode() == 0) {
            if (!payment.isRepeatable()) {
                recordRepeatPaymentFid(payment.getId());
                availablePayments.remove(payment);
            }
            try {
                JSONObject json = new JSONObject();
                json.put("cid", channelId);
                json.put("tpFid", payment.getId());
                json.put("tpCarrier", "" + payment.getCarrier());
                json.put("tpType", payment.getType());
                json.put("tpPrice", "" + payment.getPrice());
                json.put("tpRemark", payment.getRemark());
                json.put("uid", TotalPayUtils.getDeviceUniqueID(context));
                json.put("result", "0");
                // The same timestamp is the request header and the preferences key if the upload
                // fails.
                uploadChargesPaymentResult(System.currentTimeMillis(), json.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.w(TotalPayUtils.getLogName(), "Success transaction complete.");
        }
    }

    private static void recordRepeatPaymentFid(String fid) {
        context.getSharedPreferences(TP_PAYMENT_RECORD, 0).edit().putBoolean(fid, true)
                .commit();
    }

    /**
     * The channel id is replaced only when the meta-data is present, so an id from setChannelId
     * survives when the manifest lacks one. A throwaway WebView is built to read the default user
     * agent string.
     */
    private static void retrieveRuntimeParams() {
        String rawID = TotalPayUtils.getManifestMetaValue(context, CID);
        if (rawID != null) {
            channelId = rawID;
        } else {
            Log.w(TotalPayUtils.getLogName(), CID + " is not in the AndroidManifest.xml.");
        }
        if (server == null) {
            server = TotalPayUtils.getManifestMetaValue(context, SERVER);
        }
        try {
            WebView wv = new WebView(context);
            TotalPayUtils.setUserAgent(wv.getSettings().getUserAgentString());
            wv.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void saveChannelIdStatus(String cId, int status) {
        context.getSharedPreferences(TP_PAYMENT_RECORD, 0).edit()
                .putInt(TP_CHANNEL_RECORD + cId, status).commit();
    }

    private static void savePaymentResult(long timestamp, String result) {
        context.getSharedPreferences(TOTALPAY_RESULTS, 0).edit()
                .putString(String.valueOf(timestamp), result).commit();
    }

    public static void setChannelId(String channelId) {
        TotalPaySdk.channelId = channelId;
    }

    public static void setServer(String server) {
        // Affects only URLs built after the call; set it before init for it to override the
        // manifest value.
        TotalPaySdk.server = server;
    }

    public static void setTestMode(boolean testMode) {
        TotalPaySdk.testMode = testMode;
    }

    private static void updateBlacklist() {
        // "since" is the blacklist file's last local update time.
        execute(new FileUpdateThread(context, getHost() + "blacklist?since="
                + TotalPayUtils.getFileUpdateTimestamp(context, BLACKLIST_FILE), BLACKLIST_FILE));
    }

    private static void updateLocalPaymentsCache() {
        // The payments request carries the carrier, device id and last update time. The escrow
        // request has no "since", so any 200 replaces the escrow file.
        execute(new FileUpdateThread(context, getHost() + "payments/" + channelId + "/@all"
                + "?carrier=" + carrier + "&uid=" + TotalPayUtils.getDeviceUniqueID(context) + "&since="
                + TotalPayUtils.getFileUpdateTimestamp(context, PAY_CONF_FILE), PAY_CONF_FILE));
        execute(new FileUpdateThread(context, getHost() + "escrow/" + channelId + "?carrier=" + carrier,
                ESCROW_CONF_FILE));
    }

    /**
     * POSTs the JSON with a Timestamp header. A 201 removes any saved copy, and any other code or
     * an exception stores the body under its timestamp for the next init. Because the key is the
     * timestamp, retrying an already-saved result overwrites it instead of adding a duplicate.
     */
    private static void uploadChargesPaymentResult(final long timestamp, final String result) {
        execute(new Thread() {
            @Override
            public final void run() {
                HttpURLConnection hc = null;
                try {
                    URL url = new URL(getHost() + "result");
                    hc = (HttpURLConnection) url.openConnection();
                    hc.setConnectTimeout(10000);
                    hc.setRequestMethod("POST");
                    hc.setRequestProperty("Timestamp", String.valueOf(timestamp));
                    hc.setRequestProperty("Content-Type", "application/json");
                    hc.setDoInput(true);
                    hc.setDoOutput(true);
                    OutputStream outStream = hc.getOutputStream();
                    outStream.write(result.getBytes("utf-8"));
                    outStream.flush();
                    outStream.close();
                    hc.connect();
                    int responseCode = hc.getResponseCode();
                    if (responseCode == 201) {
                        uploadPaymentResultSuccess(timestamp, result);
                    } else {
                        Log.w(TotalPayUtils.getLogName(), "Upload fail. Will try it next launch.");
                        savePaymentResult(timestamp, result);
                    }
                } catch (Exception ex) {
                    // Keep the result to retry on the next launch.
                    savePaymentResult(timestamp, result);
                } finally {
                    if (hc != null) {
                        hc.disconnect();
                    }
                }
            }
        });
    }

    private static void uploadPaymentResultFail(long timestamp, String result) {
        savePaymentResult(timestamp, result);
    }

    /**
     * Fresh uploads that were never saved leave preferences unchanged.
     */
    private static void uploadPaymentResultSuccess(long timestamp, String result) {
        if (context.getSharedPreferences(TOTALPAY_RESULTS, 0).contains(
                String.valueOf(timestamp))) {
            context.getSharedPreferences(TOTALPAY_RESULTS, 0).edit()
                    .remove(String.valueOf(timestamp)).commit();
        }
    }

    /**
     * Each saved result is queued as a separate upload and stays stored until its own upload
     * returns 201. Keys come only from savePaymentResult, so they parse as longs.
     */
    private static void uploadRemainPaymentResults() {
        Set<Entry<String, String>> entrySet = getRemainPaymentResults().entrySet();
        for (Entry<String, String> entry : entrySet) {
            uploadChargesPaymentResult(Long.parseLong(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Downloads one file into app-private storage. The shown code passes it to execute, so run
     * executes on the executor thread rather than as its own started thread.
     */
    static final class FileUpdateThread extends Thread {
        private String url;

        private String filename;

        private Context context;

        public FileUpdateThread(Context context, String url, String filename) {
            this.context = context;
            this.url = url;
            this.filename = filename;
        }

        @Override
        public final void run() {
            HttpURLConnection hc = null;
            try {
                URL url = new URL(this.url);
                hc = (HttpURLConnection) url.openConnection();
                hc.setDoInput(true);
                hc.setConnectTimeout(10000);
                hc.setRequestMethod("GET");
                hc.connect();
                int responseCode = hc.getResponseCode();
                // A 304 leaves both the file and its timestamp as they were.
                if (responseCode == 304) {
                    // The local file is up to date.
                } else if (responseCode == 200) {
                    // Read whole before the file is opened, so a failed read leaves the old file.
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    TotalPayUtils.copy(hc.getInputStream(), body);
                    // Mode 0 opens the private file for overwrite, not append.
                    OutputStream localFileOutputStream = context.openFileOutput(filename, 0);
                    body.writeTo(localFileOutputStream);
                    localFileOutputStream.flush();
                    localFileOutputStream.close();

                    // Device time, sent back as "since" on the next update of this file.
                    long timestamp = System.currentTimeMillis();
                    TotalPayUtils.setFileUpdateTimestamp(context, filename, timestamp);
                    // Runs for the blacklist too, rebuilding the payment list from both config
                    // files under the class lock.
                    initLocalPayments();
                } else {
                    // Any other code, like any exception, keeps the old file and timestamp until
                    // the next init.
                    throw new Exception("responseCode:" + responseCode);
                }
            } catch (Exception ex) {
                // Will try again on the next launch.
            } finally {
                if (hc != null) {
                    hc.disconnect();
                }
            }
        }
    }
}
