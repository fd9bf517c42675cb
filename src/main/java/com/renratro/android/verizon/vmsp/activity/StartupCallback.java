package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The launcher's callback, registered with the StartupManager; it holds the launcher weakly.
 */
public class StartupCallback
{
    private final WeakReference<MainActivity> activity;

    public StartupCallback(MainActivity activity)
    {
        this.activity = new WeakReference<MainActivity>(activity);
    }

    public boolean belongsTo(Activity other)
    {
        return activity.get() == other;
    }
}
