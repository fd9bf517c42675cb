package com.renratro.android.sync.notification;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The sync's status bar notifications.
 */
public final class SyncNotificationHelper
{
    /** The id of the sync's progress notification. */
    public static final int SYNC_NOTIFICATION_ID = 0x5c;

    private SyncNotificationHelper()
    {
    }

    public static void cancelNotifications(Context context)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(SYNC_NOTIFICATION_ID);
    }
}
