package com.renratro.android.root;

import android.content.Context;

import java.io.File;

/**
 * Whether the device is rooted: an su binary in one of the usual places.
 */
public final class RootChecker
{
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
            "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    private RootChecker()
    {
    }

    public static boolean isRooted(Context context)
    {
        for (String path : SU_PATHS)
        {
            if (new File(path).exists())
            {
                return true;
            }
        }
        return false;
    }
}
