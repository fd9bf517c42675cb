package com.renratro.android.verizon.vmsp.common;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;

/**
 * The settings of the vmsp program (AppSettings with its own members).
 */
public class VerizonAppPrefs extends AppSettings
{
    public VerizonAppPrefs(Context context)
    {
        super(context);
    }
}
