/*
 * Keeps one flag, reporting_initialized, in the pss_settings shared preferences file, behind a
 * single instance per application context.
 */
package com.renratro.android.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The support reports' settings: whether their reporting has been set up once.
 */
public class PssSettings
{
    private static PssSettings instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private PssSettings(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("pss_settings", Context.MODE_PRIVATE);
    }

    public static synchronized PssSettings getInstance(Context context)
    {
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new PssSettings(context);
        }
        return instance;
    }

    public boolean isReportingInitialized()
    {
        // Reads false until setReportingInitialized has run.
        return prefs.getBoolean("reporting_initialized", false);
    }

    /**
     * The flag only moves one way: this class offers no call that sets it back to false, so once
     * written it stays true for as long as the file holds it.
     */
    public void setReportingInitialized()
    {
        prefs.edit().putBoolean("reporting_initialized", true).apply();
    }
}
