/*
 * Sets and cancels a one-shot RTC_WAKEUP alarm that starts whichever class is registered as the
 * location service. Each PendingIntent uses the same request code and intent with
 * FLAG_UPDATE_CURRENT, so a new schedule replaces the pending alarm and cancel removes it. When no
 * service class is registered, both methods do nothing.
 */
package com.renratro.android.locate.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.LocateSettings;
import com.renratro.android.locate.service.LocationService;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * The alarm that starts the next periodic locate.
 */
public final class LocateAlarmUtil
{
    private LocateAlarmUtil()
    {
    }

    /**
     * Plans the next locate at the given time (ms), or with -1 one GPS interval from now (none
     * when the server set no interval).
     */
    public static void scheduleAlarm(Context context, long time)
    {
        PendingIntent pending = getPendingIntent(context);
        if (pending == null)
        {
            return;
        }
        if (time == -1)
        {
            int interval = LocateSettings.getInstance(context).getGpsInterval();
            // A zero or negative interval means no periodic locate: nothing is set, and an alarm
            // already pending is left as it is.
            if (interval <= 0)
            {
                return;
            }
            // The interval is in seconds, so 300 gives now plus 300 000 ms. The long factor keeps
            // large intervals from overflowing int arithmetic.
            time = System.currentTimeMillis() + interval * 1000L;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
    }

    public static void cancelAlarm(Context context)
    {
        PendingIntent pending = getPendingIntent(context);
        if (pending != null)
        {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
        }
    }

    private static PendingIntent getPendingIntent(Context context)
    {
        Class<?> service = ServiceLocator.getInstance().getServiceClass(LocationService.class);
        return service == null ? null : PendingIntent.getService(context, 0, new Intent(context, service),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
