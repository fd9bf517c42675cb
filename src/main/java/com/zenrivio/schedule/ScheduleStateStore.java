/*
 * Saves and reads the clock offset and time zone offset in the "mfe.schedule.state" preferences;
 * each reads as 0 until it has been saved.
 */
package com.zenrivio.schedule;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The clock and time zone offsets the schedules were computed with.
 */
final class ScheduleStateStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mfe.schedule.state", Context.MODE_PRIVATE);
    }

    static void save(Context context, long clockOffset, int timeZoneOffset) {
        // Both values are written by a single commit.
        prefs(context).edit().putLong("clock_offset", clockOffset).putInt("tz_offset", timeZoneOffset).commit();
    }

    static long getClockOffset(Context context) {
        return prefs(context).getLong("clock_offset", 0);
    }

    static int getTimeZoneOffset(Context context) {
        return prefs(context).getInt("tz_offset", 0);
    }
}
