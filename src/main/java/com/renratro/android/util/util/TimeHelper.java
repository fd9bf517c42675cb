package com.renratro.android.util.util;

/**
 * The time a report is made at; its id is that time.
 */
public final class TimeHelper
{
    private static final TimeHelper instance = new TimeHelper();
    private long time = System.currentTimeMillis();

    public static TimeHelper getInstance()
    {
        return instance;
    }

    public synchronized void refresh()
    {
        time = System.currentTimeMillis();
    }

    public synchronized String getReportId()
    {
        return String.valueOf(time);
    }
}
