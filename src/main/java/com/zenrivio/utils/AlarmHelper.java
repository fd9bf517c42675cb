package com.zenrivio.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * Sets an alarm at the exact time asked.
 */
public final class AlarmHelper {
    private AlarmHelper() {
    }

    public static void setAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        alarmManager.setExact(type, triggerAtMillis, operation);
    }
}
