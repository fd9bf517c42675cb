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
    /**
     * The server said it is unavailable: the error state is kept and, where it said when to come
     * back, the source's retry is planned for then (seconds).
     */
    public static void showServerUnavailable(Context context, com.renratro.android.util.exception.ServerUnavailableException info, String source)
    {
        AppSettings.getInstance(context).setServerError(true);
        if (info != null && info.serverRetryTime != null)
        {
            context.getApplicationContext().getSharedPreferences("server_unavailable", Context.MODE_PRIVATE).edit()
                    .putString(source, info.serverRetryTime).apply();
        }
    }

    /** When (ms) to try again after the server said it is unavailable (its Retry-After seconds); -1 never. */
    public static long getRetryTime(Context context, com.renratro.android.util.exception.ServerUnavailableException info)
    {
        if (info == null || info.serverRetryTime == null)
        {
            return -1;
        }
        try
        {
            return System.currentTimeMillis() + Long.parseLong(info.serverRetryTime.trim()) * 1000L;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /** Keeps the time of the last sync (the boot restores it from the settings). */
    public static void setLastTime(Context context, long time)
    {
        context.getApplicationContext().getSharedPreferences("sessionprefs", Context.MODE_PRIVATE).edit()
                .putLong("last_time", time).apply();
    }

    /** How long (ms) to wait before trying again after the server's error: 15 minutes for a server error (5xx), else -1 (no retry). */
    public static long getRetryDelay(Context context, com.renratro.android.servicecommon.ama.exception.AmaException exception)
    {
        return exception != null && exception.getServerCode() >= 500 ? 15 * 60 * 1000L : -1L;
    }

    /** Logs the server's error met by the named job. */
    public static void reportError(Context context, com.renratro.android.servicecommon.ama.exception.AmaException exception, String source)
    {
        net.sf.microlog.core.LoggerFactory.getLogger(CommonUtils.class).error(source + " failed on the server", exception);
    }
}
