/*
 * Holds one low-importance notification channel for the whole process, with the fixed id
 * "sticky_notification" and named after the app's label. It is only built here, so callers must
 * register it with the notification manager themselves.
 */
package com.zenrivio.notificationtray;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's channel for its ongoing (sticky) notifications.
 */
public final class NotificationChannelHelper {
    private static final String CHANNEL_ID = "sticky_notification";
    private static NotificationChannelHelper instance;
    private final NotificationChannel channel;

    private NotificationChannelHelper(Context context) {
        channel = new NotificationChannel(CHANNEL_ID, context.getApplicationInfo().loadLabel(context.getPackageManager()),
                NotificationManager.IMPORTANCE_LOW);
    }

    public static synchronized NotificationChannelHelper getInstance(Context context) {
        if (instance == null) {
            // The label is read once, on the first call, and later calls get the same channel
            // whatever context they pass.
            instance = new NotificationChannelHelper(context.getApplicationContext());
        }
        return instance;
    }

    public NotificationChannel getNotificationChannel() {
        return channel;
    }

    public String getChannelId() {
        return CHANNEL_ID;
    }
}
