package com.renratro.android.common.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the program's alarms (delivered to its alarm receiver by action).
 */
public final class SessionUtil
{
    private SessionUtil()
    {
    }

    /** Clears the session data (the session settings) of the last user. */
    public static void clearSession(Context context)
    {
        context.getApplicationContext().getSharedPreferences("sessionprefs", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void scheduleAlarm(Context context, String action, long delayMillis)
    {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pending);
    }
    /** Starts the session: its start time kept in the session settings. */
    public static void startSession(Context context)
    {
        context.getApplicationContext().getSharedPreferences("sessionprefs", Context.MODE_PRIVATE).edit()
                .putLong("session_start", System.currentTimeMillis()).apply();
    }
    /** Plans the next session start, a day from now. */
    public static void scheduleAlarm(Context context)
    {
        scheduleAlarm(context, com.renratro.android.app.constants.Actions.ACTION_SESSION_START,
                java.util.concurrent.TimeUnit.DAYS.toMillis(1));
    }
}
