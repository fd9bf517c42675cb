/*
 * Sends the boot broadcast twice, first with default settings and then with setup complete and
 * action flag 1. For the second boot it checks the lock screen start, the retry alarm and the lock
 * service start.
 */
package com.renratro.android.lock.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.lock.service.LockService;
import com.renratro.android.verizon.vmsp.activity.PhoneLockedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootLockReceiverTest
{
    /** A device locked before the reboot gets its lock screen back on boot and its lock service with the retry alarm; an unlocked one does not. */
    @Test
    public void locksALockedDeviceAgainOnBoot()
    {
        Application app = RuntimeEnvironment.getApplication();

        // With default settings the boot must start no activity.
        boot(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        AppSettings.getInstance(app).setSetupComplete(true);
        // Setup complete plus action flag 1 is the state the Javadoc calls locked before the
        // reboot.
        AppSettings.getInstance(app).setActionFlag(1);
        boot(app);
        assertEquals(PhoneLockedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The lock comes back with the retry alarm the boot planned for the alarm receiver.
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        Intent retry = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(com.renratro.android.app.constants.Actions.ACTION_RETRY, retry.getAction());
        // Robolectric alarms never fire, so the saved intent is broadcast by hand; handling the
        // retry must then start LockService.
        app.sendBroadcast(retry);
        shadowOf(Looper.getMainLooper()).idle();
        boolean lockService = false;
        // Drains every recorded service start; one naming LockService is enough, and any other
        // start is ignored.
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService())
        {
            lockService |= service.getComponent() != null && LockService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(lockService);
    }

    private static void boot(Application app)
    {
        // setPackage limits the broadcast to this app's receivers; idling the main looper runs
        // them before the caller asserts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
