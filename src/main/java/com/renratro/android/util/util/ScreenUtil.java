package com.renratro.android.util.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Screen facts the screens set themselves up by: phones stay in portrait, tablets turn freely.
 */
public final class ScreenUtil
{
    private ScreenUtil()
    {
    }

    /** A large or larger screen. */
    public static boolean isTablet()
    {
        int size = android.content.res.Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDeviceId(Context context)
    {
        return new DeviceIdHelper(context).getDeviceId();
    }

    public static int getOrientation(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
