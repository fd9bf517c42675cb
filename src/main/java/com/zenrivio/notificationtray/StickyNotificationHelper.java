package com.zenrivio.notificationtray;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/**
 * The state of the sticky (ongoing status) notification: whether the user lets its channel show,
 * and whether it is on the tray now.
 */
public final class StickyNotificationHelper {

    private StickyNotificationHelper() {
    }

    /** The app's notifications are allowed and the channel, once made, is not blocked. */
    public static boolean isChannelEnabled(Context context, String channelId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || !nm.areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = nm.getNotificationChannel(channelId);
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    public static boolean isEnabled(Context context, String channelId) {
        return isChannelEnabled(context, channelId);
    }

    public static boolean isNotificationShown(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            for (StatusBarNotification shown : nm.getActiveNotifications()) {
                if (shown.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isShown(Context context, int id) {
        return isNotificationShown(context, id);
    }
}
