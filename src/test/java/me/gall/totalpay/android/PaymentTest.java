/*
 * Exercises TotalPaySdk end to end against PayServer and the helper classes its pay kits call. It
 * covers init's fetches, SMS charges whose outcome follows the sent intent the test fires, card,
 * secure-pay and plugin escrow payments, and the offline paths that keep results until a later
 * init. Each test starts from PayRun's initialised SDK and shapes the server's charges, cards or
 * channel id, or the kits' static fields, before pay. It then drives the screen and checks heard,
 * toasts, dialogs and the server's requests, results and orders.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.alipay.android.MobileSecurePayHelper;
import com.alipay.android.MobileSecurePayer;
import com.unionpay.upomp.lthj.util.PluginHelper;

import java.util.Arrays;
import java.util.Collections;

import me.gall.totalpay.server.PayServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayRun.SplitSms.class)
public class PaymentTest extends PayRun {

    @Test
    public void initReadsChannelAndCarrierThenFetchesFromServer() throws Exception {
        assertEquals("1001", TotalPaySdk.getChannelId());
        assertEquals(TotalPaySdk.CARRIER_CMCC, TotalPaySdk.getCarrier());
        // containsAll ignores order; carrier=1 and uid come from the phone set up in PayRun, and
        // since=0 is expected on a fresh run.
        assertTrue(server.requests.containsAll(Arrays.asList("GET /", "GET /totalpayserver/channel/1001",
                "GET /totalpayserver/payments/1001/@all?carrier=1&uid=13800000000&since=0",
                "GET /totalpayserver/escrow/1001?carrier=1", "GET /totalpayserver/blacklist?since=0")));
        assertEquals(4, TotalPaySdk.getAvailablePayments().size());
        // The record key is the fixed prefix followed by the channel id, 1001, and it holds ENABLE
        // after init has talked to this server.
        assertEquals(TotalPaySdk.ENABLE, host.getSharedPreferences("TP_PAYMENT_RECORD", 0).getInt("TP_CHANNEL_RECORD1001", 0));
    }

    @Test
    public void missingChannelStopsPay() throws Exception {
        // After the server's channel id is changed away from 1001 and init is run again, pay
        // throws PayException instead of reporting to the listener.
        server.channelId = "9";
        TotalPaySdk.init(host);
        drain();
        try {
            TotalPaySdk.pay(100, listener);
            fail();
        } catch (PayException expected) {
        }
    }

    @Test
    public void smsChargePaysOnlyWhenTheMessageIsSent() throws Exception {
        Activity screen = pay(TotalPaySdk.TYPE_CHARGES);
        assertEquals("支付$1.00，开启全部关卡。", ((TextView) view("tp_view_content")).getText().toString());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10658000", sms.getDestinationAddress());
        assertEquals("TP1001", sms.getText());
        // Nothing is reported yet: the charge only counts once the sent intent comes back.
        assertTrue(heard.isEmpty());
        // RESULT_OK marks the text as sent, which leads to success, complete, a toast, the screen
        // finishing and a result upload.
        sms.getSentIntent().send(Activity.RESULT_OK);
        drain();
        assertEquals(Arrays.asList("success:sms100", "complete"), heard);
        assertEquals("计费成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(server.results.get(0).contains("\"tpFid\":\"sms100\""));
        // The paid entry's fid is also recorded in the TP_PAYMENT_RECORD preferences as true.
        assertTrue(host.getSharedPreferences("TP_PAYMENT_RECORD", 0).getBoolean("sms100", false));
    }

    @Test
    public void smsNotSentFails() throws Exception {
        pay(TotalPaySdk.TYPE_CHARGES);
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(SmsManager.RESULT_ERROR_NO_SERVICE);
        drain();
        // SmsManager.RESULT_ERROR_NO_SERVICE is 4, and the failure message carries that raw code;
        // a failed charge uploads no result.
        assertEquals(Collections.singletonList("fail:Sent ResultCode:4"), heard);
        assertTrue(server.results.isEmpty());
    }

    @Test
    public void smsChainPaysEachEntryAndAPartialRunCompletes() throws Exception {
        // Replaces the default entry with two entries whose prices, taken from the fid digits (a60
        // gives 60, b40 gives 40), add up to the price of 100.
        server.charges.remove(0);
        for (String fid : new String[] { "a60", "b40" }) {
            server.charges.put(new JSONObject().put("TP_fid", fid).put("TP_carrier", "1")
                    .put("TP_price", fid.substring(1)).put("TP_type", "sms").put("address", "1").put("content", fid));
        }
        pay(TotalPaySdk.TYPE_CHARGES);
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        drain();
        ShadowSmsManager.TextSmsParams second = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("b40", second.getText());
        // The second text fails, yet the listener hears only the first entry's success and
        // complete, with no fail entry: part of a chain counts as paid.
        second.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        drain();
        assertEquals(Arrays.asList("success:a60", "complete"), heard);
    }

    @Test
    public void chargesRefusedByServerCancel() throws Exception {
        // With no charge entry on the server, the listener hears cancel and the toast asks for
        // another payment method.
        server.charges.remove(0);
        pay(TotalPaySdk.TYPE_CHARGES);
        assertEquals(Collections.singletonList("cancel"), heard);
        assertEquals("暂不支持话费支付，请使用其他支付方式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineWithNothingToPayAsksToConnectUntilTheServerIsBack() throws Exception {
        // The server is closed before pay, so confirming shows the connect dialog; the price is 50
        // here so that the later pick request can be identified.
        server.close();
        TotalPaySdk.pay(50, "金币", TotalPaySdk.TYPE_CHARGES, null, listener);
        screen = Robolectric.buildActivity(PaymentActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        drain();
        click("tp_view_confirm");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无法连接网络，请检查您的网络设置", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each pause and resume of the screen checks again; while offline it puts up a new dialog,
        // shown by the object being different.
        screen.pause().resume();
        drain();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        // A new PayServer has its own address, so the SDK has to be pointed at it again before the
        // next resume can reach it.
        server = new PayServer("1001");
        TotalPaySdk.setServer(server.address());
        screen.pause().resume();
        drain();
        // Once online, the resume sends the pick request with price=50 and network=null, and the
        // run still ends in cancel.
        assertTrue(server.requests.contains("GET /totalpayserver/payments/1001/@pick?carrier=1&uid=13800000000&price=50&network=null"));
        assertEquals(Collections.singletonList("cancel"), heard);
    }

    @Test
    public void offlinePickStopsAtTheEntryThatMeetsThePrice() throws Exception {
        // Adds a 40 entry behind the default one and runs init again so the SDK holds both, then
        // closes the server: the offline pick takes the first entry, sms100, which already meets
        // the price of 100, so only one text is sent.
        server.charges.put(new JSONObject().put("TP_fid", "b40").put("TP_carrier", "1").put("TP_price", "40")
                .put("TP_type", "sms").put("address", "1").put("content", "b40"));
        TotalPaySdk.init(host);
        drain();
        server.close();
        pay(TotalPaySdk.TYPE_CHARGES);
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        drain();
        assertEquals(Arrays.asList("success:sms100", "complete"), heard);
    }

    @Test
    public void rowsFollowTheNewPickAfterBackToTheIntro() throws Exception {
        // TYPE_ALL shows both kinds of rows; after going back to the intro and removing the charge
        // entry, a second confirm rebuilds the rows, and the card row must still open the card
        // form.
        pay(TotalPaySdk.TYPE_ALL);
        choose("充值卡支付");
        screen.get().onBackPressed();
        drain();
        server.charges.remove(0);
        click("tp_view_confirm");
        choose("充值卡支付");
        assertTrue(view("tp_yeepaycp_cardno") != null);
    }

    /**
     * Opens the card form and submits amount 10, the given number and password 456, which the
     * server looks up as "number/456".
     */
    private void fillCard(String number) throws Exception {
        pay(TotalPaySdk.TYPE_ESCROW);
        choose("充值卡支付");
        type("tp_yeepaycp_cardamt", "10");
        type("tp_yeepaycp_cardno", number);
        type("tp_yeepaycp_cardpwd", "456");
        click("tp_yeepaycp_confirm_button");
    }

    @Test
    public void yeepayCardNeedsNumberAndUnknownCardFails() throws Exception {
        fillCard("");
        // An empty card number stops at a toast, and no order is created.
        assertEquals("卡号未填写", ShadowToast.getTextOfLatestToast());
        assertTrue(server.orders.isEmpty());
        type("tp_yeepaycp_cardno", "123");
        click("tp_yeepaycp_confirm_button");
        assertTrue(((TextView) view("tp_yeepaycp_fail_reason")).getText().toString().contains("卡号或卡密错误"));
        click("tp_yeepaycp_back_button");
        assertEquals(Collections.singletonList("fail:Billing fail"), heard);
        // Order "1" is the first order the server created; its cli_state 4 is PAY_FAIL.
        assertEquals(EscrowResult.PAY_FAIL, server.orders.get("1").getInt("cli_state"));
    }

    @Test
    public void yeepayKnownCardPays() throws Exception {
        // Cards are keyed "number/password" with a balance; the test expects 50 to drop to 49
        // after paying a price of 100, which the charge screen shows as $1.00.
        server.cards.put("123/456", 50f);
        fillCard("123");
        click("tp_yeepaycp_back_button");
        assertEquals(Arrays.asList("success:e4", "complete"), heard);
        JSONObject order = server.orders.get("1");
        assertEquals(EscrowResult.SUCCESS, order.getInt("cli_state"));
        assertEquals(100, order.getInt("paymentamt"));
        assertEquals(49f, server.cards.get("123/456"), 0.001f);
    }

    @Test
    public void alipayWithoutPluginCancels() throws Exception {
        // With the plug-in marked as not installed, MobileSecurePayHelper answers cancel before
        // any order exists.
        pay(TotalPaySdk.TYPE_ESCROW);
        choose("支付宝");
        assertEquals(Collections.singletonList("cancel"), heard);
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void alipayPaysOnlyWithAResultSignedByThePayee() throws Exception {
        MobileSecurePayHelper.installed = true;
        MobileSecurePayer.resultStatus = "9000";
        // The result is signed with the server's own private key, so ResultChecker's check passes
        // and order 1 is SUCCESS.
        MobileSecurePayer.signKey = android.util.Base64.encodeToString(server.alipayKeys.getPrivate().getEncoded(), 0);
        pay(TotalPaySdk.TYPE_ESCROW);
        choose("支付宝");
        assertEquals(Arrays.asList("success:e5", "complete"), heard);
        assertEquals(EscrowResult.SUCCESS, server.orders.get("1").getInt("cli_state"));

        heard.clear();
        // The second round signs with the escrow entry's rsa_private key instead, which fails the
        // check: order 2 gets SIGN_FAIL and a dialog shows check_sign_failed.
        MobileSecurePayer.signKey = server.escrow.getJSONObject(1).getString("rsa_private");
        pay(TotalPaySdk.TYPE_ESCROW);
        choose("支付宝");
        assertEquals(Collections.singletonList("fail:Check sign Fail"), heard);
        assertEquals(EscrowResult.SIGN_FAIL, server.orders.get("2").getInt("cli_state"));
        assertEquals(host.getString(org.meteoroid.R.string.check_sign_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void escrowOrderNotCreatedFails() throws Exception {
        MobileSecurePayHelper.installed = true;
        pay(TotalPaySdk.TYPE_ESCROW);
        // Closing the server after the screen is up but before the row is chosen makes order
        // creation fail.
        server.close();
        choose("支付宝");
        assertEquals(Collections.singletonList("fail:Create Billing Error"), heard);
    }

    @Test
    public void unionPaySignsThenThePluginAnswers() throws Exception {
        pay(TotalPaySdk.TYPE_ESCROW);
        choose("银联支付");
        // The server logs a SIGN entry for the order before the plugin is started.
        assertTrue(server.requests.contains("SIGN 1001000001"));
        // The plugin's start intent is kept, the screen gets a canceled result, and the intent is
        // then handed back; PluginHelper's code from PayRun, 9999, ends in fail and PAY_FAIL.
        Intent back = shadowOf(host).getNextStartedActivity();
        screen.get().onActivityResult(0, Activity.RESULT_CANCELED, null);
        screen.newIntent(back);
        drain();
        assertEquals(Collections.singletonList("fail:Finish billing Fail"), heard);
        assertEquals(EscrowResult.PAY_FAIL, server.orders.get("1").getInt("cli_state"));
    }

    @Test
    public void unionPayPaysWhenThePluginSaysSo() throws Exception {
        // With code 0000 the plugin's reply counts as paid, so order 1 becomes SUCCESS.
        PluginHelper.respCode = "0000";
        pay(TotalPaySdk.TYPE_ESCROW);
        choose("银联支付");
        screen.newIntent(shadowOf(host).getNextStartedActivity());
        drain();
        assertEquals(Arrays.asList("success:e1", "complete"), heard);
        assertEquals(EscrowResult.SUCCESS, server.orders.get("1").getInt("cli_state"));
    }

    @Test
    public void offlineSmsChargeIsKeptAndReportedAtNextInit() throws Exception {
        server.close();
        pay(TotalPaySdk.TYPE_CHARGES);
        // Offline, a sent text still pays locally, and its result is kept in TP_RESULTS until a
        // later init can reach a server.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        drain();
        assertEquals(Arrays.asList("success:sms100", "complete"), heard);
        assertEquals(1, host.getSharedPreferences("TP_RESULTS", 0).getAll().size());
        server = new PayServer("1001");
        TotalPaySdk.setServer(server.address());
        TotalPaySdk.init(host);
        drain();
        // The next init with a server uploads the kept result and empties TP_RESULTS.
        assertTrue(server.results.get(0).contains("\"tpFid\":\"sms100\""));
        assertTrue(host.getSharedPreferences("TP_RESULTS", 0).getAll().isEmpty());
        assertFalse(TotalPaySdk.getAvailablePayments().get(0).getMode() == 0);
    }

    /** EscrowBilling's result codes as the server receives them. */
    private interface EscrowResult {
        int SUCCESS = 1, SIGN_FAIL = 3, PAY_FAIL = 4;
    }
}
