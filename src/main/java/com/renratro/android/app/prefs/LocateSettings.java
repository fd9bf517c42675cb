package com.renratro.android.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The location check settings the server sets: on or off, the GPS interval (seconds) and the
 * lowest battery level for GPS.
 */
public class LocateSettings
{
    private static LocateSettings instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private LocateSettings(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("locate_settings", Context.MODE_PRIVATE);
    }

    public static synchronized LocateSettings getInstance(Context context)
    {
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new LocateSettings(context);
        }
        return instance;
    }

    public boolean isLocationCheckEnabled()
    {
        return prefs.getBoolean("location_check_enabled", false);
    }

    public void setLocationCheckEnabled(boolean enabled)
    {
        prefs.edit().putBoolean("location_check_enabled", enabled).apply();
    }

    /** How often the location is checked: the GPS interval. */
    public int getCheckInterval()
    {
        return getGpsInterval();
    }

    public int getGpsInterval()
    {
        return prefs.getInt("gps_interval", -1);
    }

    public void setGpsInterval(int seconds)
    {
        prefs.edit().putInt("gps_interval", seconds).apply();
    }

    public int getGpsBatteryLevel()
    {
        return prefs.getInt("gps_battery_level", -1);
    }

    public void setGpsBatteryLevel(int level)
    {
        prefs.edit().putInt("gps_battery_level", level).apply();
    }

    /** The report interval (ms) of the location wake-up alarm: the check interval (seconds). */
    public long getReportInterval()
    {
        return getCheckInterval() * 1000L;
    }

    /** When the location wake-up alarm fires next. */
    public void setNextReportTime(long time)
    {
        prefs.edit().putLong("next_report_time", time).apply();
    }
}
