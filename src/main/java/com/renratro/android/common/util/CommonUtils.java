package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.app.settings.AppSettings;

/**
 * Program-wide state changes asked for by the server.
 */
public final class CommonUtils
{
    private CommonUtils()
    {
    }

    /** The server's error message was dismissed: the error state is cleared. */
    public static void onDialogDismissed(boolean dismissed, Context context)
    {
        if (dismissed)
        {
            AppSettings.getInstance(context).setServerError(false);
        }
    }

    /** A server poll answered: a server error state kept from before is cleared. */
    public static void handleServerError(Context context)
    {
        AppSettings.getInstance(context).setServerError(false);
    }
}
