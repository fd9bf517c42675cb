package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.vsmandroid.ScanTimeHelper;

/**
 * The scan feature's schedules.
 */
public final class ScheduleUtils {

    private ScheduleUtils() {
    }

    /** Sets the scheduled scan and update again from the current settings. */
    public static void reschedule(Context context) {
        ScanTimeHelper.getInstance(context).reschedule();
    }
}
