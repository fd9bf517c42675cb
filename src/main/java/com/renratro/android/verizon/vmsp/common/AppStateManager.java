package com.renratro.android.verizon.vmsp.common;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;

/**
 * The program's setup state (a state code: basic setup, premium setup, ...), kept in its settings.
 */
public final class AppStateManager
{
    private AppStateManager()
    {
    }

    public static void setState(Context context, int state)
    {
        ((VerizonAppPrefs) AppSettings.getInstance(context)).setAppState(state);
    }
}
