package com.zenrivio.notificationtray;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's notifications in the system's tray.
 */
public class NotificationCenter {
    private static NotificationCenter sInstance;

    private final Context mContext;

    private NotificationCenter(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized NotificationCenter getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new NotificationCenter(context);
        }
        return sInstance;
    }

    /** How many of the app's notifications the tray shows. */
    public int getNotificationCount() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null ? nm.getActiveNotifications().length : 0;
    }

    /** A plain notification of the app, by id. */
    public void show(int id, String message) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        nm.createNotificationChannel(new android.app.NotificationChannel("app", "App", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(id, new androidx.core.app.NotificationCompat.Builder(mContext, "app")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentText(message).setAutoCancel(true).build());
    }
}
