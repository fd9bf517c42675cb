package com.renratro.android.common.util;

import android.content.Context;

/**
 * The identity that the program reports itself under: its package and version.
 */
public final class AppIdentityUtil
{
    private AppIdentityUtil()
    {
    }

    public static String getIdentity(Context context)
    {
        String version;
        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            version = null;
        }
        return context.getPackageName() + "/" + version;
    }
}
