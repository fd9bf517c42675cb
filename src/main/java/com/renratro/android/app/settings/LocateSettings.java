package com.renratro.android.app.settings;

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

    /** Whether the location is sent when the battery runs low. */
    public boolean isSendLocationOnLowBattery()
    {
        return prefs.getBoolean("send_location_on_low_battery", false);
    }

    public void setSendLocationOnLowBattery(boolean send)
    {
        prefs.edit().putBoolean("send_location_on_low_battery", send).apply();
    }

    /** The lowest battery level (percent) for a locate: the server's GPS battery level; -1 unset. */
    public int getBatteryThreshold()
    {
        return getGpsBatteryLevel();
    }

    /** The lowest battery level (percent) for a locate when the server set none. */
    public int getDefaultBatteryThreshold()
    {
        return 15;
    }

    public void setLastBatteryLevel(int level)
    {
        prefs.edit().putInt("last_battery_level", level).apply();
    }

    /** The cell the device was in at the last periodic locate; -1 none. */
    public int getLastCellId()
    {
        return prefs.getInt("last_cell_id", -1);
    }

    public void setLastCellId(int cellId)
    {
        prefs.edit().putInt("last_cell_id", cellId).apply();
    }

    /** When the last cell id was taken (ms); -1 unknown. */
    public long getLastCellIdTime()
    {
        return prefs.getLong("last_cell_id_time", -1);
    }

    /** After this long (ms) a periodic locate runs even in the same cell. */
    public long getCellIdBackOffTime()
    {
        return prefs.getLong("cell_id_back_off_time", 30 * 60 * 1000L);
    }

    /** How long (ms) a locate waits for a good enough fix. */
    public long getLocateTimeout()
    {
        return prefs.getLong("locate_timeout", 2 * 60 * 1000L);
    }

    /** Within this distance (metres) of the last position the device has not moved. */
    public float getMovementRadius()
    {
        return prefs.getFloat("movement_radius", 100f);
    }

    /** A fix this accurate (metres) or better ends the locate. */
    public int getGoalAccuracy()
    {
        return prefs.getInt("goal_accuracy", 50);
    }

    /** Whether the better fixes of a text-message locate are sent as they come. */
    public boolean isSendMultipleLocationsEnabled()
    {
        return prefs.getBoolean("send_multiple_locations", false);
    }

    /** How many fixes are kept for the server at most. */
    public int getMaxStoredLocations()
    {
        return prefs.getInt("max_stored_locations", 10);
    }

    /** The last position reported; -1 none. */
    public double getLastLatitude()
    {
        return Double.longBitsToDouble(prefs.getLong("last_latitude", Double.doubleToLongBits(-1)));
    }

    public void setLastLatitude(double latitude)
    {
        prefs.edit().putLong("last_latitude", Double.doubleToLongBits(latitude)).apply();
    }

    public double getLastLongitude()
    {
        return Double.longBitsToDouble(prefs.getLong("last_longitude", Double.doubleToLongBits(-1)));
    }

    public void setLastLongitude(double longitude)
    {
        prefs.edit().putLong("last_longitude", Double.doubleToLongBits(longitude)).apply();
    }

    public void setLastLocationTime(long time)
    {
        prefs.edit().putLong("last_location_time", time).apply();
    }

    /** The locates left before the cycle starts again from the first position. */
    public int getLocateCount()
    {
        return prefs.getInt("locate_count", 0);
    }

    public void setLocateCount(int count)
    {
        prefs.edit().putInt("locate_count", count).apply();
    }

    /** What a locate asks the location providers for: a fine fix. */
    public android.location.Criteria getLocateParameters()
    {
        android.location.Criteria criteria = new android.location.Criteria();
        criteria.setAccuracy(android.location.Criteria.ACCURACY_FINE);
        return criteria;
    }

    /** Forgets the locate state: the last position, cell and the cycle's count. */
    public void clearLocateState()
    {
        prefs.edit().remove("last_latitude").remove("last_longitude").remove("last_location_time")
                .remove("last_cell_id").remove("last_cell_id_time").remove("locate_count")
                .remove("last_battery_level").apply();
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
