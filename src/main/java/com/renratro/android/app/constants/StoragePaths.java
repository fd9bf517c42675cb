package com.renratro.android.app.constants;

import android.content.Context;

/**
 * Where the program keeps its files.
 */
public final class StoragePaths
{
    private StoragePaths()
    {
    }

    public static String getDataPath(Context context)
    {
        return context.getApplicationInfo().dataDir;
    }
}
