package com.renratro.android.verizon.vmsp.appdata;

import android.content.Context;

/**
 * The installed apps' data for the app privacy screens, read through the application context.
 */
public class AppDataHelper
{
    private final Context context;

    public AppDataHelper(Context context)
    {
        this.context = context.getApplicationContext();
    }
}
