package com.renratro.android.wipe.status;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;

/**
 * Whether a wipe command is still to run or running (its own ack then tells the lock state).
 */
public final class WipeStatus
{
    private WipeStatus()
    {
    }

    public static boolean isWipePending(Context context)
    {
        return AppSettings.getInstance(context).isWipePending();
    }
}
