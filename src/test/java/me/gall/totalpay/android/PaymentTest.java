package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayRun.SplitSms.class)
public class PaymentTest extends PayRun {

    @Test
    public void initReadsChannelAndCarrierThenFetchesFromServer() throws Exception {
        assertEquals("1001", TotalPaySdk.getChannelId());
        assertEquals(TotalPaySdk.CARRIER_CMCC, TotalPaySdk.getCarrier());
        assertTrue(server.requests.containsAll(Arrays.asList("GET /", "GET /totalpayserver/channel/1001",
                "GET /totalpayserver/payments/1001/@all?carrier=1&uid=13800000000&since=0",
                "GET /totalpayserver/escrow/1001?carrier=1", "GET /totalpayserver/blacklist?since=0")));
        assertEquals(4, TotalPaySdk.getAvailablePayments().size());
        assertEquals(TotalPaySdk.ENABLE, host.getSharedPreferences("TP_PAYMENT_RECORD", 0).getInt("TP_CHANNEL_RECORD1001", 0));
    }

    @Test
    public void smsChargePaysOnlyWhenTheMessageIsSent() throws Exception {
        Activity screen = pay(TotalPaySdk.TYPE_CHARGES);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10658000", sms.getDestinationAddress());
        assertEquals("TP1001", sms.getText());
        assertTrue(heard.isEmpty());
        sms.getSentIntent().send(Activity.RESULT_OK);
        drain();
        assertEquals(Arrays.asList("success:sms100", "complete"), heard);
        assertEquals("计费成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(server.results.get(0).contains("\"tpFid\":\"sms100\""));
        assertTrue(host.getSharedPreferences("TP_PAYMENT_RECORD", 0).getBoolean("sms100", false));
    }
}
