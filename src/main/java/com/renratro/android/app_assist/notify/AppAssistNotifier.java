package com.renratro.android.app_assist.notify;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Tells the app_assist screens how the rating work went.
 */
public final class AppAssistNotifier
{
    private static final Logger logger = LoggerFactory.getLogger(AppAssistNotifier.class);

    private AppAssistNotifier()
    {
    }

    /** The server gave no rating for an app; it stays "rating in progress" until the next recheck. */
    public static void notifyRatingMissing(Context context)
    {
        logger.info("No app rating from the server; the app stays unrated until the next recheck.");
    }

    /** A server recheck ended: the screens hide its progress. */
    public static void notifyRefreshFinished(Context context)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("hideAppsProgressUpdate"));
    }
}
