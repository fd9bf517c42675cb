/*
 * Base for periodic jobs driven by AlarmManager. The constructor reads the "name" value and the
 * "intervalMinutes" value of the "schedule" section, converts minutes to milliseconds, and
 * registers a one-shot RTC_WAKEUP broadcast of the subclass's intent. It skips registration when a
 * matching alarm already exists. Subclasses supply the intent and performOperation; beat only
 * delegates and cannot be overridden. Every configuration problem is reported as an
 * InitializationException.
 */
package com.elmetor.analytics.framework.beatbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.utility.LogUtils;

public abstract class Beat implements IBeat {
    protected Context context;
    protected IConfiguration configuration;

    /**
     * Creates the beat and schedules its alarm.
     *
     * @throws InitializationException
     */
    public Beat(Context context, IConfiguration configuration) throws InitializationException {
        this.context = context;
        this.configuration = configuration;
        //Invoke the schedule process & in case of existing alarm do not perform any operation.
        scheduleAlarm();
    }

    /**
     * Find existing schedule alarm.
     */
    private PendingIntent findExistingAlarm(Intent i, int requestCode) {
        // With FLAG_NO_CREATE the call returns null instead of creating a PendingIntent, so a
        // non-null result means a matching broadcast (same request code and equal intent) is
        // already registered.
        return PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_NO_CREATE);
    }

    /**
     * Scheduler setting.
     *
     * @throws InitializationException
     */
    private void scheduleAlarm() throws InitializationException {
        String schedulerName = configuration.getValue("name");
        IConfiguration scheduler = configuration.getConfiguration("schedule");
        long interval = 0;
        try {
            if (scheduler != null) {
                if (scheduler.getValue("intervalMinutes") == null) {
                    throw new InitializationException("Invalid configuration - <schedule> intervalMinutes key is missing.");
                }
                // For example "15" becomes 15 * 60 * 1000 = 900000 ms; non-numeric text throws
                // NumberFormatException, handled below.
                interval = Long.parseLong(scheduler.getValue("intervalMinutes")) * 60 * 1000;
            } else {
                throw new InitializationException("Invalid configuration - <scheduler> schedule key is missing.");
            }
            // Zero or negative minutes are rejected as invalid.
            if (isValidInterval(interval)) {
                Intent intent = getIntent();
                if (intent != null) {
                    intent.putExtra("schedulerName", schedulerName);
                    intent.putExtra("intervalMinutes", String.valueOf(interval));
                    // The request code comes from the scheduler name's hashCode, so "name" must be
                    // set and one alarm is kept per name.
                    if (findExistingAlarm(intent, schedulerName.hashCode()) == null) {
                        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, schedulerName.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarm = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
                        // From API 23 the alarm may fire during Doze; either way it is a single
                        // shot, not a repeating alarm.
                        if (Build.VERSION.SDK_INT >= 23) {
                            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmPendingIntent);
                        } else {
                            alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmPendingIntent);
                        }
                        if (AnalyticsContext.getContext().isDebug()) {
                            LogUtils.D("Scheduler", "BeatBox has been initialized with the "
                                    + scheduler.getValue("intervalMinutes") + " interval scheduler name " + schedulerName);
                        }
                    }
                } else
                    throw new InitializationException("In BeatBox, BroadcastReceiver is not defined.");
            } else {
                throw new InitializationException("Invalid configuration - <schedule> intervalMinutes<" + scheduler.getValue("intervalMinutes") + "> is invalid!");
            }

        } catch (NumberFormatException ex) {
            // A malformed number is reported with the same message as a non-positive interval.
            throw new InitializationException("Invalid configuration - <schedule> intervalMinutes<" + scheduler.getValue("intervalMinutes") + "> is invalid!");
        }
    }

    @Override
    public final boolean beat() {
        // Final so every beat goes through the subclass's performOperation without other wrapping.
        return performOperation();
    }

    /**
     * Returns whether given interval value is valid or not.
     */
    private boolean isValidInterval(long interval) {
        return interval > 0;
    }

    /**
     * Perform the requested operation.
     */
    protected abstract boolean performOperation();

    /**
     * Intent for corresponding beat.
     */
    protected abstract Intent getIntent();
}
