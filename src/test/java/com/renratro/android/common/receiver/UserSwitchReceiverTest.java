package com.renratro.android.common.receiver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.service.UserMultiProfileMointorService;
import com.renratro.android.verizon.vmsp.service.MessageProcessorService;
import com.renratro.android.verizon.vmsp.service.PropertyExchangeSyncService;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UserSwitchReceiverTest
{
    /**
     * While the profile monitor runs, a registered device brought to the foreground starts its
     * property exchange; in emergency (lost) mode with a factory wipe pending it asks the server
     * nothing, but the wipe is planned.
     */
    @Test
    public void aForegroundSwitchStartsTheServerWorkOrTheOfflineWipe()
    {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        settings.setRegistered(true);
        Robolectric.buildService(UserMultiProfileMointorService.class).create();

        shadowOf(app).clearStartedServices();
        foreground(app);
        assertNotNull(StartedServices.next(app, PropertyExchangeSyncService.class));

        settings.setActionFlag(0x1000);
        settings.setString("pending_wipe_command", "wipefactoryonly");
        shadowOf(app).clearStartedServices();
        foreground(app);
        assertNull(StartedServices.next(app, PropertyExchangeSyncService.class, MessageProcessorService.class));
        boolean wipe = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
        {
            wipe |= Actions.ACTION_WIPE.equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(wipe);
    }

    private static void foreground(Application app)
    {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND).putExtra(Intent.EXTRA_USER_HANDLE, 10));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
