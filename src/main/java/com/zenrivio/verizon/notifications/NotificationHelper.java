package com.zenrivio.verizon.notifications;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Clears the tray around the EULA screen.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static void clearNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void onEulaAccepted(Context context) {
        new EulaRejectNotification(context).cancel();
        new PhoneNotification(context).cancel();
    }
}
