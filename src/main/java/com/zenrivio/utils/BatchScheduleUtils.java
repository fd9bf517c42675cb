package com.zenrivio.utils;

import android.content.Context;

import java.util.Calendar;

/**
 * When the next daily batch runs: the coming midnight, local time.
 */
public final class BatchScheduleUtils {
    private BatchScheduleUtils() {
    }

    public static long getNextBatchTime(Context context) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        next.add(Calendar.DAY_OF_MONTH, 1);
        return next.getTimeInMillis();
    }
}
