package com.zenrivio.monitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about this app as the system installed it.
 */
public final class TopAppUtils {
    private TopAppUtils() {
    }

    public static boolean isSystemApp(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
