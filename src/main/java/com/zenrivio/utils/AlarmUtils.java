package com.zenrivio.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;

public class AlarmUtils {
    /**
     * Sets an alarm that also fires while the device idles.
     */
    public static void set(AlarmManager am, int type, long time, PendingIntent operation) {
        am.setAndAllowWhileIdle(type, time, operation);
    }
}
