/*
 * Shared fixture for the TotalPay tests. startRun gives the phone a subscriber id and line number,
 * grants phone-state and SMS permissions, resets the static fields of MobileSecurePayHelper,
 * MobileSecurePayer and PluginHelper, starts a PayServer for channel 1001, points the SDK at it,
 * and runs init on a host activity. The helpers then walk the pay UI: pay builds the payment
 * screen from the intent the host started, choose, click and type act on views found by resource
 * name, and each step ends in drain so background and posted UI work have settled. stopRun
 * destroys the SDK and closes the server.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.MobileSecurePayHelper;
import com.alipay.android.MobileSecurePayer;
import com.unionpay.upomp.lthj.util.PluginHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.gall.totalpay.server.PayServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * One pay run under Robolectric: a CMCC phone, the local PayServer, a host Activity that has
 * called TotalPaySdk.init, and a listener that writes down what it hears. Shared by the tests and
 * PayExample; the stand-ins start from their unpaid defaults each time.
 */
public abstract class PayRun {
    /** Robolectric's SmsManager can't split text; this splits it as one part per 70 chars. */
    @Implements(SmsManager.class)
    public static class SplitSms extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<String>();
            // Example: a 150-character text gives three parts (0-70, 70-140, 140-150); an empty
            // text gives an empty list.
            for (int i = 0; i < text.length(); i += 70) {
                parts.add(text.substring(i, Math.min(text.length(), i + 70)));
            }
            return parts;
        }
    }

    protected PayServer server;
    protected Activity host;
    protected ActivityController<PaymentActivity> screen;
    /**
     * Listener events in the order they arrive, for example "success:sms100" then "complete";
     * tests compare the whole list.
     */
    protected final List<String> heard = new ArrayList<String>();

    protected final TotalPaySdk.PaymentListener listener = new TotalPaySdk.PaymentListener() {
        public void onComplete() {
            heard.add("complete");
        }

        public void onCancel() {
            heard.add("cancel");
        }

        public void onFail(String errMsg, PayDetail payment) {
            // The message is kept so that tests can check the exact failure reason, such as "Sent
            // ResultCode:4".
            heard.add("fail:" + errMsg);
        }

        public void onSuccess(PayDetail payment) {
            heard.add("success:" + payment.getId());
        }
    };

    @Before
    public void startRun() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The line number set here is what later appears as uid in the server requests the tests
        // check.
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setLine1Number("13800000000");
        // These static fields outlive a test, so each run starts again from the values that make
        // those paths end unpaid.
        MobileSecurePayHelper.installed = false;
        MobileSecurePayer.resultStatus = "6001";
        MobileSecurePayer.signKey = null;
        PluginHelper.respCode = "9999";
        server = new PayServer("1001");
        // The address must be set before init, because init's fetches go straight to this server.
        TotalPaySdk.setServer(server.address());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TotalPaySdk.init(host);
        // Without this, tests could check channel, carrier or request logs before init's server
        // calls have finished.
        drain();
    }

    @After
    public void stopRun() throws Exception {
        TotalPaySdk.destroy();
        TotalPaySdk.setServer(null);
        server.close();
    }

    /** Waits for the SDK's worker and the main looper until both have run what they were given. */
    protected void drain() throws Exception {
        // Each round queues a marker task on the SDK's worker, waits for it, then runs the main
        // looper until it is idle; six rounds allow work that passes between the worker and the
        // looper several times to settle.
        for (int i = 0; i < 6; i++) {
            CountDownLatch done = new CountDownLatch(1);
            TotalPaySdk.execute(done::countDown);
            // The test fails if the worker has not reached the marker within 20 seconds.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** TotalPaySdk.pay, then the pay screen it starts, past its intro. */
    protected PaymentActivity pay(String type) throws Exception {
        TotalPaySdk.pay(100, "金币", type, null, listener);
        // Robolectric only records the started intent, so the payment screen is built here from
        // that intent and set up by hand.
        screen = Robolectric.buildActivity(PaymentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        drain();
        // Passes the intro screen so the caller lands on the chooser or on the charge view.
        click("tp_view_confirm");
        return screen.get();
    }

    /** Picks a row of the chooser by its label. */
    protected void choose(String row) throws Exception {
        ListView list = (ListView) view("tp_list_content");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the adapter's items against the label, so the items must be the label
            // strings; no match clicks nothing, and every matching row is clicked.
            if (row.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        drain();
    }

    protected View view(String name) {
        // Looks the view up by resource name under the screen's decor view; a name that is not on
        // screen makes click and type fail when they use the result.
        return TotalPayUtils.findViewByName(screen.get(), screen.get().getWindow().getDecorView(), name);
    }

    protected void click(String name) throws Exception {
        view(name).performClick();
        drain();
    }

    /**
     * Only sets the text and does not drain; the form is read when a later click runs.
     */
    protected void type(String name, String text) {
        ((TextView) view(name)).setText(text);
    }
}
