package com.ixsarix.core.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.zenrivio.encryptionv1.HashUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.comm.SmsParser;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * A received command SMS (a real PDU) that fails its checks is answered by SMS to its sender.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandReplyTest {
    private static final String SENDER = "+15551234567";

    @Test
    public void refusedCommandSmsIsAnsweredBySms() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);

        DataStorage.getInstance(context).putString("owner_number", "+15550001111");
        assertEquals("This phone is not activated. Contact +15550001111.", replyTo("lock 111111", context));

        DataStorage.getInstance(context).setActivated(true);
        ConfigManager.getInstance(context).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        SettingsStore.getInstance(context).putString("pin_hash", HashUtils.hash("123456"));
        assertEquals("Wrong PIN or command. 4 attempts left.", replyTo("lock 111111", context));
    }

    /** Runs the SMS job on the parts of the PDU, as the SMS receiver schedules it; the SMS sent back. */
    private static String replyTo(String text, Context context) throws Exception {
        SmsParser sms = SmsParser.parse(com.ixsarix.commands.SmsCommandCheckTest.deliverPdu(SENDER, text));
        Data input = new Data.Builder().putInt("JOB_ID", QuaveVexJob.SYS_SMS_RECEIVED.getId())
                .putStringArray("ADDRESSES", new String[] { sms.getOriginatingAddress() })
                .putStringArray("MESSAGE_BODIES", new String[] { sms.getMessageBody() }).build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null, null, null, null);
        ShadowSmsManager shadow = shadowOf(context.getSystemService(SmsManager.class));
        shadow.clearLastSentTextMessageParams();
        new SMSAndConnectionWorker(context, params).doWork();
        for (int i = 0; i < 100 && shadow.getLastSentTextMessageParams() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(SENDER, shadow.getLastSentTextMessageParams().getDestinationAddress());
        return shadow.getLastSentTextMessageParams().getText();
    }
}
