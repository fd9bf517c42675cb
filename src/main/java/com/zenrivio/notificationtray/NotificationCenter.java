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
}
