/*
 * Opens the configprefs shared preferences file and shares one instance per application context.
 * The class defines no accessors; the file is reached through the protected prefs field, which
 * protected access also opens to this package.
 */
package com.renratro.android.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in their own shared preferences file.
 */
public class ConfigPrefs
{
    private static ConfigPrefs instance;
    private Context appContext;
    protected final SharedPreferences prefs;

    private ConfigPrefs(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("configprefs", Context.MODE_PRIVATE);
    }

    public static synchronized ConfigPrefs getInstance(Context context)
    {
        // A new instance replaces the cached one whenever the caller's application context differs
        // from it.
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new ConfigPrefs(context);
        }
        return instance;
    }
}
