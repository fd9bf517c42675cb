/*
 * Finds out whether a service class is running by scanning the ActivityManager's running services
 * for the class's fully qualified name.
 */
package com.renratro.android.util.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Whether one of this program's services is running.
 */
public final class ServiceUtil
{
    private ServiceUtil()
    {
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // MAX_VALUE asks for the whole list; on newer platforms that list may hold only the
        // caller's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(info.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
}
