/*
 * Keeps one boolean, "configured", in the private preferences file "secondary_app_settings" and
 * shares one instance per Application through getInstance. isConfigured returns false until
 * setConfigured has written the key.
 */
package com.renratro.android.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the current run, kept apart from AppSettings.
 */
public class SecondaryAppSettings
{
    private static SecondaryAppSettings instance;
    private Context appContext;
    private final SharedPreferences prefs;

    private SecondaryAppSettings(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("secondary_app_settings", Context.MODE_PRIVATE);
    }

    public static synchronized SecondaryAppSettings getInstance(Context context)
    {
        // The check compares by identity. A different Application object gets a fresh instance, so
        // the old context is not held.
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new SecondaryAppSettings(context);
        }
        return instance;
    }

    public boolean isConfigured()
    {
        return prefs.getBoolean("configured", false);
    }

    public void setConfigured(boolean configured)
    {
        // apply writes to disk in the background, but later reads through prefs see the new value
        // at once.
        prefs.edit().putBoolean("configured", configured).apply();
    }
}
