/*
 * Marks the upgrade grace period as started, then checks that scheduling the migration EULA
 * reminders posts the notification at once, records day 1 and registers tasks for days 29 and 30.
 * The expiry check is then fired directly; it must report completion through its callback and mark
 * the period expired, after which scheduling the reminders posts nothing.
 */
package com.zenrivio.verizon.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.verizon.notifications.MigrationEULANotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GracePeriodTest {

    @Test
    public void remindersRunUntilTheGracePeriodExpires() {
        Context app = RuntimeEnvironment.getApplication();
        // The framework is initialised before any storage is registered or read.
        AppFramework.getInstance(app).ensureInitialized();
        // The cast on the next line relies on this registration supplying the grace-period storage
        // by name.
        ConfigStorage.registerAgent(app, new UpgradeStorageAgent(app, null));
        GracePeriodConfig config = (GracePeriodConfig) new ConfigStorage(app).getStorage(GracePeriodConfig.NAME);
        // commit() writes synchronously, so the reminder scheduling below already sees the started
        // flag.
        config.edit().putBoolean("grace_period_started", true).commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder's notification id comes from an integer resource, not from a job id.
        int reminder = app.getResources().getInteger(com.quavevex.suite.R.integer.migration_eula_notification);

        // day 1 at once, days 29 and 30 as reminders
        new MigrationEULANotificationManager(app).scheduleEulaReminders();
        assertNotNull(shadowOf(nm).getNotification(reminder));
        // The default of -1 tells an unwritten day apart from day 1.
        assertEquals(1, config.getInt("grace_notification_cur_day", -1));
        // Each reminder day is a named task in TaskScheduler, with the day number at the end of
        // the name.
        assertNotNull(new TaskScheduler(app).getSchedule("mfe.verizon.upgrade.grace.eula.29"));
        assertNotNull(new TaskScheduler(app).getSchedule("mfe.verizon.upgrade.grace.eula.30"));

        // the end of the period: expired, and no reminder is shown any more
        final boolean[] finished = {false};
        new GracePeriodExpiredCheckReminder().onFire(app, 1, new ScheduleCallback() {
            @Override
            public void onFinish() {
                finished[0] = true;
            }

            @Override
            public void onPostpone(long delay) {
            }
        });
        // onFinish has already run when onFire returns, so completion is reported synchronously.
        assertTrue(finished[0]);
        assertTrue(config.getBoolean("grace_period_expired", false));
        // Clears the day-1 notification so the null check below reflects only the second
        // scheduling call.
        nm.cancelAll();
        new MigrationEULANotificationManager(app).scheduleEulaReminders();
        assertNull(shadowOf(nm).getNotification(reminder));
    }
}
