package com.renratro.android.verizon.vmsp.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gaborcselle.persistent.PersistentQueue;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.service.ServerAction;
import com.renratro.android.common.util.ServerActionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest
{
    /** A text message carrying the keyword is queued as a server action; any other text is not. */
    @Test
    public void queuesTheCommandOfAKeywordMessage() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).setString("sms_keyword", "KEY");

        app.sendBroadcast(sms("Hello:42:lock"));
        app.sendBroadcast(sms("KEY:42:lock:1234"));
        shadowOf(Looper.getMainLooper()).idle();

        PersistentQueue<ServerAction> queue = ServerActionUtil.getQueue(app);
        assertEquals(1, queue.size());
        ServerAction action = queue.peek();
        assertEquals("42", action.getQueueId());
        assertEquals("lock", action.getCommand());
    }

    /** An SMS_RECEIVED broadcast with one GSM SMS-DELIVER PDU (7-bit text) from +15550100. */
    private static Intent sms(String text)
    {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                  // no service centre
        pdu.write(0x04);                                  // SMS-DELIVER
        pdu.write(0x0B);                                  // 11 address digits
        pdu.write(0x91);                                  // international
        byte[] address = {0x51, 0x55, 0x05, 0x01, 0x00, (byte) 0xF0}; // 15550100000 swapped
        pdu.write(address, 0, address.length);
        pdu.write(0x00);                                  // protocol
        pdu.write(0x00);                                  // GSM 7-bit
        byte[] stamp = {0x62, 0x21, 0x51, 0x70, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length);
        pdu.write(text.length());
        int bits = 0;
        int carry = 0;
        for (char c : text.toCharArray())
        {
            carry |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8)
            {
                pdu.write(carry & 0xFF);
                carry >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0)
        {
            pdu.write(carry & 0xFF);
        }
        return new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }
}
