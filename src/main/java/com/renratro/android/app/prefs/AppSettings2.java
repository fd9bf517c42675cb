/*
 * Keeps the automatic sync settings in the app_settings2 shared preferences file, one enum per
 * setting stored by its constant name, along with the account e-mail, the next sync date and two
 * flags. Callers get one instance per application context through getInstance and read or write
 * single keys; each setter uses apply, so a getter called right after it already sees the new
 * value.
 */
package com.renratro.android.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.renratro.android.util.enums.AutoSyncBatteryLevel;
import com.renratro.android.util.enums.AutoSyncConnectionTypes;
import com.renratro.android.util.enums.AutoSyncDayOfMonth;
import com.renratro.android.util.enums.AutoSyncDayOfWeek;
import com.renratro.android.util.enums.AutoSyncFileTypes;
import com.renratro.android.util.enums.AutoSyncFrequency;
import com.renratro.android.util.enums.AutoSyncTimeOfDay;

import java.util.Date;

/**
 * The automatic backup's settings and the backed-up account, kept apart from AppSettings.
 */
public class AppSettings2
{
    private static AppSettings2 instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private AppSettings2(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("app_settings2", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings2 getInstance(Context context)
    {
        // Any context of the same application reuses the instance, because the test compares the
        // application context objects by reference.
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new AppSettings2(context);
        }
        return instance;
    }

    public String getAccountEmail()
    {
        // No method in this class writes account_email, so it reads null until something else
        // stores it.
        return prefs.getString("account_email", null);
    }

    public AutoSyncFrequency getAutoSyncFrequency()
    {
        // valueOf turns the stored name back into the constant; a stored name that is no longer a
        // constant, say after a rename, throws IllegalArgumentException, so constants must keep
        // their names once saved. Unset reads as NEVER.
        return AutoSyncFrequency.valueOf(prefs.getString("auto_sync_frequency", AutoSyncFrequency.NEVER.name()));
    }

    public void setAutoSyncFrequency(AutoSyncFrequency frequency)
    {
        prefs.edit().putString("auto_sync_frequency", frequency.name()).apply();
    }

    public AutoSyncDayOfWeek getAutoSyncDayOfWeek()
    {
        // The remaining enum getters work the same way but default to NONE.
        return AutoSyncDayOfWeek.valueOf(prefs.getString("auto_sync_day_of_week", AutoSyncDayOfWeek.NONE.name()));
    }

    public void setAutoSyncDayOfWeek(AutoSyncDayOfWeek day)
    {
        prefs.edit().putString("auto_sync_day_of_week", day.name()).apply();
    }

    public AutoSyncDayOfMonth getAutoSyncDayOfMonth()
    {
        return AutoSyncDayOfMonth.valueOf(prefs.getString("auto_sync_day_of_month", AutoSyncDayOfMonth.NONE.name()));
    }

    public void setAutoSyncDayOfMonth(AutoSyncDayOfMonth day)
    {
        prefs.edit().putString("auto_sync_day_of_month", day.name()).apply();
    }

    public AutoSyncTimeOfDay getAutoSyncTimeOfDay()
    {
        return AutoSyncTimeOfDay.valueOf(prefs.getString("auto_sync_time_of_day", AutoSyncTimeOfDay.NONE.name()));
    }

    public void setAutoSyncTimeOfDay(AutoSyncTimeOfDay time)
    {
        prefs.edit().putString("auto_sync_time_of_day", time.name()).apply();
    }

    public AutoSyncBatteryLevel getAutoSyncBatteryLevel()
    {
        return AutoSyncBatteryLevel.valueOf(prefs.getString("auto_sync_battery_level", AutoSyncBatteryLevel.NONE.name()));
    }

    public void setAutoSyncBatteryLevel(AutoSyncBatteryLevel level)
    {
        prefs.edit().putString("auto_sync_battery_level", level.name()).apply();
    }

    public AutoSyncFileTypes getAutoSyncFileTypes()
    {
        return AutoSyncFileTypes.valueOf(prefs.getString("auto_sync_file_types", AutoSyncFileTypes.NONE.name()));
    }

    public void setAutoSyncFileTypes(AutoSyncFileTypes types)
    {
        prefs.edit().putString("auto_sync_file_types", types.name()).apply();
    }

    /**
     * The networks of the backup of that secondary type; a null type (or one never set) reads the
     * default setting.
     */
    public AutoSyncConnectionTypes getAutoSyncConnectionTypes(String secondaryType)
    {
        // For a type T the per-type key is auto_sync_connection_types_T, and the base value is its
        // default: with only the base key set, that base value comes back; with neither key set,
        // the result is NONE; a null type skips the per-type lookup.
        String standard = prefs.getString("auto_sync_connection_types", AutoSyncConnectionTypes.NONE.name());
        String value = secondaryType == null ? standard
                : prefs.getString("auto_sync_connection_types_" + secondaryType, standard);
        return AutoSyncConnectionTypes.valueOf(value);
    }

    public void setAutoSyncConnectionTypes(AutoSyncConnectionTypes types)
    {
        // Writes only the base key, so per-type values are never set or cleared here.
        prefs.edit().putString("auto_sync_connection_types", types.name()).apply();
    }

    /** The next automatic backup; null when none is planned. */
    public void setNextAutoSyncDate(Date date)
    {
        // A null date is stored as 0, so 0 in this key marks that no sync is planned.
        prefs.edit().putLong("next_auto_sync_date", date == null ? 0L : date.getTime()).apply();
    }

    /** An automatic sync is to run once the device is unlocked after a wipe. */
    public void setAutoSyncScheduled(boolean scheduled)
    {
        prefs.edit().putBoolean("auto_sync_scheduled", scheduled).apply();
    }

    /** The automatic sync is on (the wipe turns it off). */
    public boolean isAutoSyncEnabled()
    {
        // Defaults to false when never written.
        return prefs.getBoolean("auto_sync_enabled", false);
    }

    public void setAutoSyncEnabled(boolean enabled)
    {
        prefs.edit().putBoolean("auto_sync_enabled", enabled).apply();
    }
}
