/*
 * Stores the choices made in the provisioning flow in the private flow_settings preferences file.
 * getInstance keeps one instance and builds a new one when it is called with a different
 * application context.
 */
package com.renratro.android.common.ui.v1.flow;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The choices made on the way through the provisioning screens (new or returning user).
 */
public class FlowSettings
{
    private static FlowSettings instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private FlowSettings(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("flow_settings", Context.MODE_PRIVATE);
    }

    public static synchronized FlowSettings getInstance(Context context)
    {
        // Contexts from the same application share one application context, so they reuse the
        // instance; synchronized keeps two threads from both creating one.
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new FlowSettings(context);
        }
        return instance;
    }

    public void setNewUser(boolean newUser)
    {
        // apply updates memory at once and writes to disk in the background, so a read right
        // afterwards already sees the new value.
        prefs.edit().putBoolean("new_user", newUser).apply();
    }
}
