package com.renratro.android.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the reports carry them: UTC, to the millisecond.
 */
public final class DateUtil
{
    private DateUtil()
    {
    }

    public static String formatDate(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The date of a text in the form formatDate writes; null when it is not in that form. */
    public static Date parse(String text)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            return format.parse(text);
        }
        catch (java.text.ParseException e)
        {
            return null;
        }
    }
}
