package com.renratro.android.lock.alarm;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.util.alarm.AlarmScheduler;

/**
 * The repeating alarm that re-checks a locked device after a reboot (the retry action, sent to the alarm receiver).
 */
public final class LockAlarmHelper
{
    private LockAlarmHelper()
    {
    }

    /** Schedules it; false when there is no receiver to send it to. */
    public static boolean scheduleAlarm(Context context, long intervalMillis, Class<?> receiver)
    {
        if (receiver == null || intervalMillis <= 0)
        {
            return false;
        }
        Intent intent = new Intent(com.renratro.android.app.constants.Actions.ACTION_RETRY, null, context, receiver);
        AlarmScheduler.schedule(context, intent, System.currentTimeMillis() + intervalMillis, intervalMillis, true);
        return true;
    }
}
