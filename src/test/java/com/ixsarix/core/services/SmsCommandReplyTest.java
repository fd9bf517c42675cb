package com.ixsarix.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.WorkerParameters;

import com.zenrivio.encryptionv1.HashUtils;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.command.CommandManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.WSCommandFactory;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.comm.SmsParser;
import com.ixsarix.commands.SmsCommandCheckTest;
import com.ixsarix.core.QuaveVexSystemIntentReceiver;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * A received command SMS (a real PDU, as the system delivers it) is checked, run and answered by
 * SMS to its sender; one that fails its checks is answered with the reason.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandReplyTest {
    private static final String SENDER = "+15551234567";

    /** The command factory as the framework's list makes it, for this test's application. */
    @Before
    public void registerCommands() {
        CommandManager.registerFactory(new WSCommandFactory(RuntimeEnvironment.getApplication(), null));
    }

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

    /** The activation records the one flag that the command checks read, and a boot keeps it. */
    @Test
    public void aPhoneActivatedByTheActivationStaysActivatedForCommandsAfterABoot() {
        Application app = RuntimeEnvironment.getApplication();
        RegistrationStorage.getInstance(app).setActivated(true);
        assertTrue(DataStorage.getInstance(app).isActivated());

        new QuaveVexSystemIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(RegistrationStorage.getInstance(app).isActivated());
    }

    @Test
    public void lockCommandSmsLocksThePhoneAndIsAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        activatedPhoneWithPin(app);

        // The SMS arrives as the system delivers it; the receiver hands its parts to the SMS job.
        Intent sms = new Intent(QuaveVexIntents.SYS_SMS_RECEIVED.toString())
                .putExtra("pdus", new Object[] { SmsCommandCheckTest.deliverPdu(SENDER, "lock 123456 Please call 5550100") });
        new QuaveVexSystemIntentReceiver().onReceive(app, sms);
        WorkManagerImpl work = WorkManagerImpl.getInstance(app);
        WorkInfo job = work.getWorkInfosForUniqueWork("job-" + QuaveVexJob.SYS_SMS_RECEIVED.getId()).get().get(0);
        Data input = Executors.newSingleThreadExecutor().submit(
                () -> work.getWorkDatabase().workSpecDao().getWorkSpec(job.getId().toString()).input).get();

        assertEquals("Your phone is locked.", runSmsJob(input, app));

        Intent lock = shadowOf(app).getNextStartedService();
        while (lock != null && !QuaveVexIntents.LOCK.toString().equals(lock.getAction())) {
            lock = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(LockPhoneService.class, lock).create().startCommand(0, 1);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        View lockScreen = windows.get(windows.size() - 1);
        assertEquals("Please call 5550100", ((TextView) lockScreen.findViewById(
                com.zenrivio.ixsarix.resources.R.id.lock_msg)).getText().toString());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> QuaveVexIntents.PHONE_LOCKED.toString().equals(i.getAction())));
    }

    @Test
    public void alarmCommandSmsOnALockedPhoneSoundsTheAlarmThroughTheLockScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        activatedPhoneWithPin(app);
        DataStorage.getInstance(app).setLockFlags(true, true);
        com.ixsarix.commands.CommandExecutor.lockPhone(app, false);
        Intent lock = shadowOf(app).getNextStartedService();
        while (!QuaveVexIntents.LOCK.toString().equals(lock.getAction())) {
            lock = shadowOf(app).getNextStartedService();
        }
        LockPhoneService service = Robolectric.buildService(LockPhoneService.class, lock).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, LockPhoneService.class), service.onBind(lock));
        assertEquals(0L, DataStorage.getInstance(app).getLockTime());

        assertEquals("Your phone is locked and the alarm is sounding.", replyTo("alarm 123456", app));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The alarm's first sounding on the lock screen records the lock time.
        assertTrue(DataStorage.getInstance(app).getLockTime() > 0L);
    }

    /** An SMS-capable phone past the EULA, activated, licensed for a day, with the PIN 123456. */
    private static void activatedPhoneWithPin(Context context) {
        shadowOf(context.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        RegistrationStorage.getInstance(context).setEulaAccepted(true);
        DataStorage.getInstance(context).setActivated(true);
        ConfigManager.getInstance(context).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        SettingsStore.getInstance(context).putString("pin_hash", HashUtils.hash("123456"));
    }

    /** Runs the SMS job on the parts of the PDU, as the SMS receiver schedules it; the SMS sent back. */
    private static String replyTo(String text, Context context) throws Exception {
        SmsParser sms = SmsParser.parse(com.ixsarix.commands.SmsCommandCheckTest.deliverPdu(SENDER, text));
        return runSmsJob(new Data.Builder().putInt("JOB_ID", QuaveVexJob.SYS_SMS_RECEIVED.getId())
                .putStringArray("ADDRESSES", new String[] { sms.getOriginatingAddress() })
                .putStringArray("MESSAGE_BODIES", new String[] { sms.getMessageBody() }).build(), context);
    }

    /** Runs the SMS job on its input; the SMS it sent back to the sender. */
    private static String runSmsJob(Data input, Context context) throws Exception {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null, null, null, null);
        ShadowSmsManager shadow = shadowOf(context.getSystemService(SmsManager.class));
        shadow.clearLastSentTextMessageParams();
        new SMSAndConnectionWorker(context, params).doWork();
        for (int i = 0; i < 1200 && shadow.getLastSentTextMessageParams() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(SENDER, shadow.getLastSentTextMessageParams().getDestinationAddress());
        return shadow.getLastSentTextMessageParams().getText();
    }
}
