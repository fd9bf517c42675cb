package com.renratro.android.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain access by key to the program's settings (the same store as AppSettings).
 */
public final class SettingsKeys
{
    private final SharedPreferences prefs;

    private SettingsKeys(Context context)
    {
        prefs = context.getApplicationContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static SettingsKeys getInstance(Context context)
    {
        return new SettingsKeys(context);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value)
    {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue)
    {
        return prefs.getString(key, defaultValue);
    }

    /** The key under which the support phone number is kept. */
    public static String getSupportNumberKey()
    {
        return "support_number";
    }
}
