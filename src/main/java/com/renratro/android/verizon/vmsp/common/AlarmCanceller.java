package com.renratro.android.verizon.vmsp.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Cancels the program's alarms (set through SessionUtil.scheduleAlarm), by group: the scheduled
 * scans, the definition update, the setup and upgrade prompts. The overloads with the settings
 * keep a group's alarms once setup is complete.
 */
public final class AlarmCanceller
{
    private static final String[] SCAN_ALARMS = {
        "com.renratro.android.alarm.scheduled.scan", "com.renratro.android.alarm.scheduled.privacyscan" };
    private static final String[] DEFINITION_ALARMS = { "com.renratro.android.alarm.scheduled.update" };
    private static final String[] SUBSCRIPTION_ALARMS = {
        "com.renratro.android.alarm.setup.prompt.notification", "com.renratro.android.alarm.upgrade.prompt.notification" };

    private AlarmCanceller()
    {
    }

    public static void cancelAlarms(Context context)
    {
        cancel(context, SCAN_ALARMS);
    }

    public static void cancelAlarms(Context context, VerizonAppPrefs prefs)
    {
        if (!prefs.isSetupComplete())
        {
            cancelAlarms(context);
        }
    }

    public static void cancelDefinitionAlarms(Context context)
    {
        cancel(context, DEFINITION_ALARMS);
    }

    public static void cancelDefinitionAlarms(Context context, VerizonAppPrefs prefs)
    {
        if (!prefs.isSetupComplete())
        {
            cancelDefinitionAlarms(context);
        }
    }

    /** The user gave up setup: with "don't ask again", the setup and upgrade prompts stop. */
    public static void setAppSetupCancelled(Context context, boolean cancelled)
    {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("app_setup_cancelled", cancelled).apply();
        if (cancelled)
        {
            cancelSubscriptionAlarms(context);
        }
    }

    public static void cancelSubscriptionAlarms(Context context)
    {
        cancel(context, SUBSCRIPTION_ALARMS);
    }

    public static void cancelSubscriptionAlarms(Context context, VerizonAppPrefs prefs)
    {
        if (!prefs.isSetupComplete())
        {
            cancelSubscriptionAlarms(context);
        }
    }

    private static void cancel(Context context, String... actions)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String action : actions)
        {
            PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                    new Intent(action).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pending != null)
            {
                alarmManager.cancel(pending);
                pending.cancel();
            }
        }
    }

    /**
     * A paid plan needs no setup or upgrade prompt: those alarms are cancelled, and the scan and
     * definition update alarms as well when asked.
     */
    public static void cancelAlarms(Context context, boolean scanAlarms, boolean definitionAlarms)
    {
        cancelSubscriptionAlarms(context);
        if (scanAlarms)
        {
            cancelAlarms(context);
        }
        if (definitionAlarms)
        {
            cancelDefinitionAlarms(context);
        }
    }
}
