package com.renratro.android.common.util;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.common.service.beans.GlobalLocationSyncService;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * Starts and stops the program's global location service (the class registered for it).
 */
public final class GlobalLocationUtil
{
    private GlobalLocationUtil()
    {
    }

    public static void stopGlobalLocation(Context context)
    {
        Class<?> service = ServiceLocator.getInstance().resolveClass(GlobalLocationSyncService.class);
        if (service != null)
        {
            context.stopService(new Intent(context, service));
        }
    }
}
