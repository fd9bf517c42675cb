package com.renratro.android.verizon.vmsp.receiver;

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
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.service.BootService;
import com.renratro.android.verizon.vmsp.service.DefinitionUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest
{
    /**
     * On boot the boot service plans the checks again: a set-up device whose product is unknown
     * and whose definitions were never fetched gets the definition update now, the eligibility
     * check a minute later and the next definitions check a day later; a device not set up gets
     * only its first setup prompt, an hour later.
     */
    @Test
    public void plansTheChecksAgainOnBoot() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        VerizonAppPrefs prefs = (VerizonAppPrefs) AppSettings.getInstance(app);

        runBootService(app);
        assertNotNull(alarm(app, "com.renratro.android.alarm.setup.prompt.notification"));
        assertNull(alarm(app, "com.renratro.android.alarm.scheduled.update"));

        prefs.setSetupComplete(true);
        runBootService(app);
        assertTrue(prefs.isEligibilityScheduled());
        ShadowAlarmManager.ScheduledAlarm eligibility = alarm(app, null);
        assertNotNull(eligibility);
        assertTrue(eligibility.getTriggerAtMs() - System.currentTimeMillis() <= 60000L);
        ShadowAlarmManager.ScheduledAlarm definitions = alarm(app, "com.renratro.android.alarm.scheduled.update");
        assertTrue(definitions.getTriggerAtMs() - System.currentTimeMillis() > AlarmManager.INTERVAL_DAY - 60000L);
        assertNull(alarm(app, Actions.ACTION_PROPERTY_EXCHANGE));
        boolean update = false;
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
        {
            update |= service.getComponent() != null && DefinitionUpdateService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(update);
    }

    /**
     * A registered device (set up or not) with a factory-only wipe pending and no device
     * administrator still gets the wipe planned five seconds on.
     */
    @Test
    public void plansAPendingWipeEvenWhenTheLockStepIsSkipped()
    {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        settings.setRegistered(true);
        settings.setString("pending_wipe_command", "wipefactoryonly");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm wipe = alarm(app, Actions.ACTION_WIPE);
        assertNotNull(wipe);
        assertTrue(wipe.getTriggerAtMs() - System.currentTimeMillis() <= 5000L);
    }

    /** Sends the boot broadcast, then runs the boot service it starts until the service stops itself. */
    private static void runBootService(Application app) throws InterruptedException
    {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
        {
            if (service.getComponent() != null && BootService.class.getName().equals(service.getComponent().getClassName()))
            {
                started = service;
            }
        }
        assertNotNull(started);
        ServiceController<BootService> controller = Robolectric.buildService(BootService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 1200 && !shadowOf(controller.get()).isStoppedBySelf(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** The alarm of that broadcast action, or (null) the alarm that starts a service by class name. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(Application app, String action)
    {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
        {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action == null ? alarm.operation != null && shadowOf(alarm.operation).isServiceIntent()
                    : action.equals(intent.getAction()))
            {
                return alarm;
            }
        }
        return null;
    }
}
