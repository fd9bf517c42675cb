package com.renratro.android.verizon.vmsp.manager;

import android.app.Activity;
import android.os.Bundle;

import com.renratro.android.verizon.vmsp.activity.StartupCallback;

/**
 * Follows the life of a start screen (the launcher or home) and holds the callback of the
 * launcher that registered last, dropped when that launcher is destroyed.
 */
public class StartupManager
{
    private static StartupCallback startupCallback;

    private final Activity activity;

    public StartupManager(Activity activity)
    {
        this.activity = activity;
    }

    public static synchronized void setStartupCallback(StartupCallback callback)
    {
        startupCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState)
    {
    }

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
        synchronized (StartupManager.class)
        {
            if (startupCallback != null && startupCallback.belongsTo(activity))
            {
                startupCallback = null;
            }
        }
    }
}
