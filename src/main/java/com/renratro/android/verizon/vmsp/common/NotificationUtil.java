package com.renratro.android.verizon.vmsp.common;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The program's status notifications, by their notification id.
 */
public final class NotificationUtil
{
    private NotificationUtil()
    {
    }

    public static void cancelNotification(Context context, int id)
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
