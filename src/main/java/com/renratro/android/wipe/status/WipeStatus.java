package com.renratro.android.wipe.status;

import android.app.ActivityManager;
import android.content.Context;

import com.renratro.android.wipe.service.WipeService;

/**
 * Whether a wipe is running (a wipe service, the program's own or the base one; its own ack then
 * tells the lock state).
 */
public final class WipeStatus
{
    private WipeStatus()
    {
    }

    public static boolean isWipePending(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
        {
            try
            {
                if (WipeService.class.isAssignableFrom(Class.forName(info.service.getClassName())))
                {
                    return true;
                }
            }
            catch (ClassNotFoundException e)
            {
                // another app's service
            }
        }
        return false;
    }
}
