/*
 * Formatting and elapsed-time helpers built on the platform's date formats; the relative and
 * since-now methods read the clock at each call.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Dates in the user's format and whole days or hours since a time.
 */
public class DateFormatUtils {
    public static String formatDate(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time));
    }

    public static String formatDateTime(Context context, long time) {
        // Date and time are joined by one space, each in the user's locale and 12/24-hour setting.
        return formatDate(context, time) + " " + DateFormat.getTimeFormat(context).format(new Date(time));
    }

    public static String formatDateHourMinute(Context context, long time) {
        return formatDateTime(context, time);
    }

    /**
     * "Today", "Yesterday", "3 days ago" ...
     */
    public static String formatRelativeDate(Context context, long time) {
        // DAY_IN_MILLIS is the smallest unit, so times within the same day come out as today
        // rather than minutes or hours.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
    }

    /**
     * The date in the device's medium format.
     */
    public static String format(long time) {
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date(time));
    }

    /** Whole hours, e.g. 5.7 gives "5". */
    public static String formatHours(double hours) {
        return String.valueOf((long) hours);
    }

    public static int getDaysSince(long time) {
        return daysBetween(time, System.currentTimeMillis());
    }

    public static int getHoursSince(long time) {
        return (int) ((System.currentTimeMillis() - time) / DateUtils.HOUR_IN_MILLIS);
    }

    public static int daysBetween(long from, long to) {
        // Integer division truncates toward zero over 24-hour spans, not calendar days: 47 hours
        // apart gives 1 day, and a later from gives zero or a negative count.
        return (int) ((to - from) / DateUtils.DAY_IN_MILLIS);
    }
}
