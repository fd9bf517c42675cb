package com.renratro.android.sync.util;

import android.content.Context;

import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.settings.AppSettings;

/**
 * The automatic backup's alarm, as the settings screen plans it anew.
 */
public final class SyncAlarmHelper
{
    private SyncAlarmHelper()
    {
    }

    public static void cancelAlarms(Context context, Class<?> alarmReceiver)
    {
        AlarmScheduler.cancelAlarm(context, alarmReceiver);
    }

    /** The next backup one period of the set frequency from now. */
    public static void scheduleAlarms(Context context, AppSettings settings, Class<?> alarmReceiver)
    {
        AppSettings2 sync = AppSettings2.getInstance(context);
        AlarmScheduler.scheduleAutoSyncAlarm(context, sync.getAutoSyncFrequency(), sync.getAutoSyncDayOfWeek(),
                sync.getAutoSyncDayOfMonth(), sync.getAutoSyncTimeOfDay(), 0, false, alarmReceiver);
    }
}
