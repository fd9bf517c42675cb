package com.renratro.android.sync.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.util.enums.AutoSyncDayOfMonth;
import com.renratro.android.util.enums.AutoSyncDayOfWeek;
import com.renratro.android.util.enums.AutoSyncFrequency;
import com.renratro.android.util.enums.AutoSyncTimeOfDay;

import java.util.Date;

/**
 * The backup alarm: the alarm receiver's ACTION_BACKUP at the next automatic backup.
 */
public final class AlarmScheduler
{
    private static final long DAY = 24L * 60 * 60 * 1000;

    private AlarmScheduler()
    {
    }

    public static boolean isAutoSyncEnabled(Context context)
    {
        return AppSettings2.getInstance(context).getAutoSyncFrequency() != AutoSyncFrequency.NEVER;
    }

    public static void cancelAlarm(Context context, Class<?> alarm)
    {
        if (alarm != null)
        {
            getAlarmManager(context).cancel(getIntent(context, alarm));
        }
    }

    /**
     * A pending sync's time when there is one, else one period of the frequency from now.
     */
    public static void scheduleAutoSyncAlarm(Context context, AutoSyncFrequency frequency, AutoSyncDayOfWeek dayOfWeek,
            AutoSyncDayOfMonth dayOfMonth, AutoSyncTimeOfDay timeOfDay, long pendingSyncTime, boolean now, Class<?> alarm)
    {
        long days = frequency == AutoSyncFrequency.DAILY ? 1 : frequency == AutoSyncFrequency.WEEKLY ? 7
                : frequency == AutoSyncFrequency.FORTNIGHTLY ? 14 : 30;
        long time = pendingSyncTime > 0 ? pendingSyncTime : System.currentTimeMillis() + (now ? 0 : days * DAY);
        AppSettings2.getInstance(context).setNextAutoSyncDate(new Date(time));
        scheduleAlarm(context, time, alarm);
    }

    public static void scheduleAlarm(Context context, long time, Class<?> alarm)
    {
        if (alarm != null)
        {
            getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, time, getIntent(context, alarm));
        }
    }

    private static AlarmManager getAlarmManager(Context context)
    {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent getIntent(Context context, Class<?> alarm)
    {
        Intent intent = new Intent(context, alarm).setAction(Actions.ACTION_BACKUP)
                .putExtra("com.renratro.android.extra.auto.sync", true);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
