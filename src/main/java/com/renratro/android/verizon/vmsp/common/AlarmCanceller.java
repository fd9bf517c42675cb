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

    public static void cancel(Context context, String... actions)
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

    /** The periodic checks (VerizonAppPrefs.getNextCheckTime) and their alarms. */
    public static final String CHECK_ELIGIBILITY = "eligibility";
    public static final String CHECK_ACCOUNT = "account";
    public static final String CHECK_DEFINITIONS = "definitions";
    private static final String SETUP_PROMPT_ALARM = "com.renratro.android.alarm.setup.prompt.notification";
    private static final String ELIGIBILITY_SERVICE = "com.renratro.android.verizon.vmsp.service.CheckEligibilityService";

    /**
     * The setup prompt alarm: cancelled, or set for the next prompt time (the schedule's first
     * delay from now when none is planned yet).
     */
    public static void updateSetupPromptAlarm(Context context, boolean cancel)
    {
        if (cancel)
        {
            cancel(context, SETUP_PROMPT_ALARM);
            return;
        }
        VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(context);
        long at = prefs.getSetupPromptTime();
        long now = System.currentTimeMillis();
        com.renratro.android.common.util.SessionUtil.scheduleAlarm(context, SETUP_PROMPT_ALARM,
                at == -1 ? prefs.getSetupPromptSchedule()[0] : Math.max(0, at - now));
    }

    public static void cancelEligibilityAlarm(Context context)
    {
        PendingIntent pending = eligibilityService(context, PendingIntent.FLAG_NO_CREATE);
        if (pending != null)
        {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
    }

    /** The account check is the property exchange (its alarm action). */
    public static void cancelAccountAlarm(Context context)
    {
        cancel(context, com.renratro.android.app.constants.Actions.ACTION_PROPERTY_EXCHANGE);
    }

    /** The eligibility check service runs at the next eligibility check. */
    public static void scheduleEligibilityAlarm(Context context, VerizonAppPrefs prefs)
    {
        setService(context, eligibilityService(context, PendingIntent.FLAG_UPDATE_CURRENT), nextCheck(prefs, CHECK_ELIGIBILITY));
    }

    public static void scheduleDefinitionsAlarm(Context context, VerizonAppPrefs prefs)
    {
        scheduleAt(context, DEFINITION_ALARMS[0], nextCheck(prefs, CHECK_DEFINITIONS));
    }

    public static void scheduleAccountAlarm(Context context, VerizonAppPrefs prefs)
    {
        scheduleAt(context, com.renratro.android.app.constants.Actions.ACTION_PROPERTY_EXCHANGE, nextCheck(prefs, CHECK_ACCOUNT));
    }

    /**
     * Plans one run of the eligibility check service: now, a minute after a boot (for the network
     * to come up), else a day from now.
     */
    public static void scheduleEligibilityService(Context context, boolean immediately, boolean bootCompleted)
    {
        long delay = immediately ? 0 : bootCompleted ? 60000L : AlarmManager.INTERVAL_DAY;
        setService(context, eligibilityService(context, PendingIntent.FLAG_UPDATE_CURRENT), System.currentTimeMillis() + delay);
        ((VerizonAppPrefs) VerizonAppPrefs.getInstance(context)).setEligibilityScheduled(true);
    }

    /** The scheduled scan alarm, one scan period (AppCatalogPrefs scan frequency) from now; none when NEVER. */
    public static void rescheduleScanAlarm(Context context)
    {
        com.renratro.android.util.enums.AutoSyncFrequency frequency = com.renratro.android.app.settings.AppCatalogPrefs
                .getInstance(context).getScanFrequency();
        int days = frequency == null ? 0 : new int[] { 0, 1, 7, 14, 30 }[frequency.ordinal()];
        if (days == 0)
        {
            cancel(context, SCAN_ALARMS[0]);
            return;
        }
        com.renratro.android.common.util.SessionUtil.scheduleAlarm(context, SCAN_ALARMS[0], days * AlarmManager.INTERVAL_DAY);
    }

    /** The definitions alarm, a day from now. */
    public static void rescheduleUpdateAlarm(Context context)
    {
        VerizonAppPrefs prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(context);
        prefs.setNextCheckTime(CHECK_DEFINITIONS, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        scheduleDefinitionsAlarm(context, prefs);
    }

    /** The check's planned time; a day from now (kept) when none is planned. */
    private static long nextCheck(VerizonAppPrefs prefs, String check)
    {
        long next = prefs.getNextCheckTime(check);
        if (next <= 0)
        {
            next = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
            prefs.setNextCheckTime(check, next);
        }
        return next;
    }

    private static void scheduleAt(Context context, String action, long at)
    {
        com.renratro.android.common.util.SessionUtil.scheduleAlarm(context, action, Math.max(0, at - System.currentTimeMillis()));
    }

    private static PendingIntent eligibilityService(Context context, int flag)
    {
        return PendingIntent.getService(context, 0, new Intent().setClassName(context, ELIGIBILITY_SERVICE),
                flag | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setService(Context context, PendingIntent pending, long at)
    {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, pending);
    }

    private static final String UPGRADE_PROMPT_ALARM = "com.renratro.android.alarm.upgrade.prompt.notification";

    /** The upgrade prompt alarm: cancelled, or set a day on (the uninstall prompt is not planned by it). */
    public static void updateUpgradePromptAlarm(Context context, boolean cancel, boolean cancelUninstallPrompt)
    {
        if (cancel)
        {
            cancel(context, UPGRADE_PROMPT_ALARM);
            return;
        }
        com.renratro.android.common.util.SessionUtil.scheduleAlarm(context, UPGRADE_PROMPT_ALARM,
                android.app.AlarmManager.INTERVAL_DAY);
    }
}
