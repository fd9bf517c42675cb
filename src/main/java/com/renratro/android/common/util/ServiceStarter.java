package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;

/**
 * Starts the program's regular server work for the user now in front: the property exchange and
 * the action queue poll of a registered device.
 */
public final class ServiceStarter
{
    private ServiceStarter()
    {
    }

    public static void startServices(Context context)
    {
        if (AppSettings.getInstance(context).isRegistered())
        {
            ActionCounter.performPropertyExchange(context);
            ActionCounter.pollActionQueue(context);
        }
    }
}
