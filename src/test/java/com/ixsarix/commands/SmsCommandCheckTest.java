package com.ixsarix.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zenrivio.encryptionv1.HashUtils;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.comm.SmsParser;
import com.ixsarix.dataStorage.DataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * A text command read from a received PDU is checked before it runs: activation, the licence's
 * feature, the PIN and its attempts.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandCheckTest {

    @Test
    public void commandSmsIsCheckedForActivationLicencePinAndAttempts() {
        Context context = RuntimeEnvironment.getApplication();
        SmsParser sms = SmsParser.parse(deliverPdu("+15551234567", "lock 111111 Please call me"));
        assertEquals("+15551234567", sms.getOriginatingAddress());
        String body = sms.getMessageBody();
        assertEquals(true, WSCommandParser.isCommand(context, body));
        assertEquals(false, WSCommandParser.isCommand(context, "see you at lunch"));

        assertRefused(context, body, 0, 0);                  // not activated
        DataStorage.getInstance(context).setActivated(true);
        assertRefused(context, body, 5, 0);                  // no licence: feature unavailable
        ConfigManager.getInstance(context).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        SettingsStore.getInstance(context).putString("pin_hash", HashUtils.hash("123456"));

        for (int attempt = 1; attempt <= 5; attempt++) {
            assertRefused(context, body, 1, 0);              // wrong PIN
            assertEquals(attempt, DataStorage.getInstance(context).getWrongPinAttempts());
        }
        assertRefused(context, "lock 123456", 7, 0);         // locked out, even with the right PIN
    }

    private static void assertRefused(Context context, String body, int type, int feature) {
        try {
            WSCommandParser.parseCommands(context, body, "+15551234567", true);
            fail("accepted: " + body);
        } catch (SMSCommandException e) {
            assertEquals(type, e.getExceptionType());
            assertEquals(feature, e.getFeature());
        }
    }

    /** An SMS-DELIVER PDU (3GPP, GSM 7-bit) from an international number. */
    public static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                     // no SMSC
        pdu.write(0x04);                                     // SMS-DELIVER
        String digits = from.substring(1);
        pdu.write(digits.length());
        pdu.write(0x91);                                     // international
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0f;
            pdu.write((hi << 4) | lo);
        }
        pdu.write(0x00);                                     // protocol
        pdu.write(0x00);                                     // GSM 7-bit
        byte[] time = { 0x52, 0x21, 0x51, 0x10, 0x00, 0x00, 0x00 };
        pdu.write(time, 0, time.length);
        pdu.write(text.length());
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < text.length(); i++) {
            acc |= (text.charAt(i) & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(acc & 0xff);
        }
        return pdu.toByteArray();
    }
}
