package com.renratro.android.util.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renratro.psscore.utils.ConfigurationManager;

/**
 * Schedules an intent for later: to a service when the intent names one, else as a broadcast.
 */
public final class AlarmScheduler
{
    private AlarmScheduler()
    {
    }

    /** After the report interval of the configuration ("Mobile_ReportFrequency", milliseconds). */
    public static void schedule(Context context, Intent intent)
    {
        long interval = ConfigurationManager.getInstance().get("Mobile_ReportFrequency", Long.class, AlarmManager.INTERVAL_HALF_DAY);
        schedule(context, intent, System.currentTimeMillis() + interval);
    }

    public static void schedule(Context context, Intent intent, long atMillis)
    {
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent(context, intent));
    }

    /** Repeats every interval from the first time (waking the device or not). */
    public static void schedule(Context context, Intent intent, long atMillis, long intervalMillis, boolean wakeup)
    {
        alarmManager(context).setRepeating(wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, atMillis, intervalMillis,
                pendingIntent(context, intent));
    }

    private static AlarmManager alarmManager(Context context)
    {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(Context context, Intent intent)
    {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        boolean toService = !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
        return toService ? PendingIntent.getService(context, 0, intent, flags) : PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /** Turns the alarm receiver back on (the lock turns it off while the device is locked). */
    public static void enableAlarmReceiver(Context context, Class<?> receiver)
    {
        if (receiver != null)
        {
            com.renratro.android.app.util.ActionCounter.enableComponent(context, receiver.getName());
        }
    }
}
