/*
 * Drives one pay run for the channel named by -Dchannel through PayRun's helpers, then prints what
 * the listener heard and the requests that PayServer logged. The SMS path fires the sent intent by
 * hand; the escrow paths pick a chooser row and act on that form or on the returned intent.
 */
package me.gall.totalpay.android;

import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example: a host Activity calls TotalPaySdk.init and pay against the local stand-ins, and the
 * listener's words are printed. -Dchannel=sms|yeepaycp|alipayws|lthj picks the channel; with the
 * stand-ins' defaults every one ends unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayRun.SplitSms.class)
public class PayExample extends PayRun {

    @Test
    public void run() throws Exception {
        String channel = System.getProperty("channel", "sms");
        if (channel.equals("sms")) {
            // A charge payment sends a text through SmsManager, and nothing happens until the test
            // fires that text's sent intent.
            pay(TotalPaySdk.TYPE_CHARGES);
            // No phone service here: the message is reported as not sent.
            shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                    .send(SmsManager.RESULT_ERROR_NO_SERVICE);
        } else {
            pay(TotalPaySdk.TYPE_ESCROW);
            // Any name other than yeepaycp or alipayws falls through to the third label, so a
            // misspelt channel behaves as lthj.
            choose(channel.equals("yeepaycp") ? "充值卡支付" : channel.equals("alipayws") ? "支付宝" : "银联支付");
            if (channel.equals("yeepaycp")) {
                // Fills the card form, confirms it, then leaves through the back button, which is
                // the point where the tests see the result reach the listener.
                type("tp_yeepaycp_cardamt", "10");
                type("tp_yeepaycp_cardno", "12345678");
                type("tp_yeepaycp_cardpwd", "87654321");
                click("tp_yeepaycp_confirm_button");
                click("tp_yeepaycp_back_button");
            } else if (channel.equals("lthj")) {
                // The pay screen started another activity; its intent is handed back to the pay
                // screen as a new intent, as the plugin's reply would be.
                screen.newIntent(shadowOf(host).getNextStartedActivity());
            }
        }
        // Lets the worker and the main looper finish before the printout, so that heard and
        // server.requests are complete.
        drain();
        System.out.println("channel " + channel + ": the listener heard " + heard);
        System.out.println("server requests: " + server.requests);
    }
}
