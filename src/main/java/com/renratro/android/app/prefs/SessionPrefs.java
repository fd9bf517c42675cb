/*
 * Opens the private preferences file "sessionprefs" once per Application and shares it through
 * getInstance. It has no accessors of its own; prefs is protected, so code in this package can
 * reach it.
 */
package com.renratro.android.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in their own shared preferences file.
 */
public class SessionPrefs
{
    private static SessionPrefs instance;
    private Context appContext;
    protected final SharedPreferences prefs;

    private SessionPrefs(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("sessionprefs", Context.MODE_PRIVATE);
    }

    public static synchronized SessionPrefs getInstance(Context context)
    {
        // The instance is made again when the Application object changes, as in
        // SecondaryAppSettings.
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new SessionPrefs(context);
        }
        return instance;
    }
}
