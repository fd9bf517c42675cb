/*
 * Holds the deviceprefs shared preferences file behind a lazily created instance, one per
 * application context. It has no getters or setters, so code in this package reads the protected
 * prefs field itself.
 */
package com.renratro.android.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in their own shared preferences file.
 */
public class DevicePrefs
{
    private static DevicePrefs instance;
    private Context appContext;
    protected final SharedPreferences prefs;

    private DevicePrefs(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("deviceprefs", Context.MODE_PRIVATE);
    }

    public static synchronized DevicePrefs getInstance(Context context)
    {
        // Compares the application contexts by identity before reusing the instance.
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new DevicePrefs(context);
        }
        return instance;
    }
}
