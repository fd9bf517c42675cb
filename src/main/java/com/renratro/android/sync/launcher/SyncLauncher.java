package com.renratro.android.sync.launcher;

import android.content.Context;
import android.os.Bundle;

/**
 * The screens a sync shows its state on, and the extras of each.
 */
public class SyncLauncher
{
    private final Context context;
    private Class<?>[] targets;
    private Bundle[] extras;

    public SyncLauncher(Context context, Class<?> uiClass)
    {
        this.context = context.getApplicationContext();
        this.targets = new Class<?>[] { uiClass };
    }

    public void setTargets(Class<?>[] targets, Bundle[] extras)
    {
        this.targets = targets;
        this.extras = extras;
    }

    /** Drops the screens still to be shown (a bound screen shows the sync itself). */
    public void cancel(boolean showNothing, Bundle extras)
    {
        targets = new Class<?>[0];
        this.extras = null;
    }
}
