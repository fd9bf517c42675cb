package com.ixsarix.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * The screen and maker of the device.
 */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    /** The screen's dots per inch. */
    public static double getDpi(DisplayMetrics metrics) {
        return metrics.densityDpi;
    }

    /** Configuration.SCREENLAYOUT_SIZE_* of the screen. */
    public static int getScreenSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
