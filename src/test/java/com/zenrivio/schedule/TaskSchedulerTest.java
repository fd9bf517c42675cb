package com.zenrivio.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.zenrivio.android.framework.Framework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskSchedulerTest {
    static CountDownLatch fired;

    /** Due a second and a half after the last firing (or the setting). */
    static class ShortTrigger implements ScheduleTrigger {
        private static final long serialVersionUID = 1L;

        @Override
        public long getNextTime(long base) {
            return base + 1500;
        }
    }

    public static class CountingReminder implements ScheduleReminder {
        private static final long serialVersionUID = 1L;

        @Override
        public void onFire(Context context, int taskId, ScheduleCallback callback) {
            callback.onFinish();
            fired.countDown();
        }
    }

    private static ShadowAlarmManager.ScheduledAlarm nextAlarm(ShadowAlarmManager alarms) throws Exception {
        for (int i = 0; i < 3000 && alarms.getScheduledAlarms().isEmpty(); i++) {
            Thread.sleep(20);
        }
        return alarms.getNextScheduledAlarm();
    }

    private long wall0;
    private long elapsed0;

    /** Moves the elapsed-realtime clock on as far as the wall clock went, as on a device. */
    private void keepClocksInStep() {
        long behind = (System.currentTimeMillis() - wall0) - (SystemClock.elapsedRealtime() - elapsed0);
        if (behind > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        }
    }

    @Test
    public void reminderFiresThroughTheAlarmAndIsSetAgain() throws Exception {
        wall0 = System.currentTimeMillis();
        elapsed0 = SystemClock.elapsedRealtime();
        Context context = RuntimeEnvironment.getApplication();
        Framework.getInstance(context).ensureInitialized();
        keepClocksInStep();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        fired = new CountDownLatch(1);
        TaskScheduler scheduler = new TaskScheduler(context);

        scheduler.schedule("test.short", new ShortTrigger(), new CountingReminder());
        Schedule first = scheduler.getSchedule("test.short");
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(alarms);
        assertNotNull("the due time is set as an alarm", alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(1, fired.getCount());

        Thread.sleep(1600);
        // The alarm goes off again while the check that it starts finds nothing due yet (on a
        // loaded machine the paused test clock can fall behind, which moves the due time on).
        for (int i = 0; i < 600 && fired.getCount() > 0; i++) {
            keepClocksInStep();
            alarm.operation.send();
            ShadowLooper.idleMainLooper();
            fired.await(100, TimeUnit.MILLISECONDS);
        }

        assertTrue(fired.await(5, TimeUnit.SECONDS));
        ShadowAlarmManager.ScheduledAlarm again = nextAlarm(alarms);
        assertNotNull("the trigger's next time is set as the next alarm", again);
        assertTrue(again.triggerAtTime > SystemClock.elapsedRealtime());
        Schedule next = scheduler.getSchedule("test.short");
        assertTrue(next.lastFireTime > 0);
        assertTrue(next.dueTime > first.dueTime);

        scheduler.cancel("test.short");
        assertNull(scheduler.getSchedule("test.short"));
    }
}
