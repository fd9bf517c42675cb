/*
 * Checks the reminder behind the privacy scheduled scan. While licensed, the scheduler holds that
 * schedule with a ScheduleScanReminder. Firing the reminder either postpones or finishes,
 * depending on time since boot and whether the screen is on. The fire helper resets both result
 * fields before each call, so each assertion sees only that call's callback. Removing the license
 * at the end makes the schedule disappear.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;
import com.zenrivio.ap.data.APComponent;
import com.zenrivio.schedule.Schedule;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScheduleScanReminderTest {
    private long postponed;
    private boolean finished;

    private void fire(Context ctx, ScheduleScanReminder reminder) {
        // A value of -1 means onPostpone was not called by this fire.
        postponed = -1;
        finished = false;
        reminder.onFire(ctx, 0, new ScheduleCallback() {
            @Override
            public void onFinish() {
                finished = true;
            }

            @Override
            public void onPostpone(long delay) {
                postponed = delay;
            }
        });
    }

    @Test
    public void theScheduledScanIsSetWhileLicensedAndWaitsForBootAndTheScreenToGoOff() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(ctx).setLicenseInfo(1, Long.MAX_VALUE, 1000L, false);
        APComponent component = new APComponent(ctx, null);
        component.initialize();
        ShadowLooper.idleMainLooper();
        Schedule schedule = new TaskScheduler(ctx).getSchedule(FullScanManager.OSS_SCHEDULE);
        assertTrue(schedule.reminder instanceof ScheduleScanReminder);
        ScheduleScanReminder reminder = (ScheduleScanReminder) schedule.reminder;

        // Too soon after boot: put off.
        fire(ctx, reminder);
        // 1,080,000 ms is eighteen minutes, so advancing the clock by twenty minutes puts the next
        // fire past that wait.
        assertEquals(1080000, postponed);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        // Screen on: missed, not scanned.
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        shadowOf(pm).setIsInteractive(true);
        fire(ctx, reminder);
        assertTrue(finished);
        AppPrivacyConfig config = AppPrivacyConfig.getInstance(ctx);
        // Finishing with the screen on marks the scan as missed instead of running it.
        assertTrue(config.isMissed());
        // Screen off: checked again in five minutes, and that check clears the flags.
        shadowOf(pm).setIsInteractive(false);
        fire(ctx, reminder);
        assertEquals(5 * 60 * 1000, postponed);
        assertTrue(config.isPreTriggered());
        // The off-screen fire clears the missed flag set by the previous fire.
        assertFalse(config.isMissed());
        fire(ctx, reminder);
        assertTrue(finished);
        assertFalse(config.isPreTriggered());

        // Unlicensed: no scheduled scan.
        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 2000L, true);
        ShadowLooper.idleMainLooper();
        // A new scheduler reads the stored schedules, so null shows the license change removed
        // this one.
        assertNull(new TaskScheduler(ctx).getSchedule(FullScanManager.OSS_SCHEDULE));
        component.reset();
    }
}
