package com.renratro.android.verizon.vmsp.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renratro.android.verizon.vms.R;

/**
 * The program's status notifications, by their notification id (the device administrator prompt,
 * the basic and premium setup prompts); tapping one opens the program.
 */
public final class NotificationUtil
{
    private static final String CHANNEL = "status";

    private NotificationUtil()
    {
    }

    /** Shows the notification of the id; the text given, or the one the id stands for. */
    public static void showNotification(Context context, int id, int type, String text)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26)
        {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        if (text == null)
        {
            text = context.getString(id == -269488145 ? R.string.device_admin_text_activate : R.string.app_name);
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(text).setAutoCancel(true);
        if (open != null)
        {
            builder.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE));
        }
        nm.notify(id, builder.build());
    }

    public static void cancelNotification(Context context, int id)
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
