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
    private static final String URGENT_CHANNEL = "alerts";

    private NotificationUtil()
    {
    }

    /** Shows the notification of the id; the text given, or the one the id stands for. */
    public static void showNotification(Context context, int id, int type, String text)
    {
        show(context, id, text, null, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Shows the notification of the id as an urgent one (its own channel, high importance); a tap
     * opens the given screen, or the program when none is given.
     */
    public static void showNotificationWithUrgency(Context context, int id, int type, String text, Intent target)
    {
        show(context, id, text, target, URGENT_CHANNEL, NotificationManager.IMPORTANCE_HIGH);
    }

    private static void show(Context context, int id, String text, Intent target, String channel, int importance)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26)
        {
            nm.createNotificationChannel(new NotificationChannel(channel, context.getString(R.string.app_name),
                    importance));
            builder = new Notification.Builder(context, channel);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        if (text == null)
        {
            text = context.getString(id == -269488145 ? R.string.device_admin_text_activate : R.string.app_name);
        }
        Intent open = target != null ? target
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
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

    /** Shows the notification the id stands for (-1412776789: the device is rooted). */
    public static void showNotification(Context context, int id)
    {
        showNotification(context, id, 0, id == -1412776789 ? context.getString(R.string.root_detected_notification) : null);
    }

    /** The two-second timer after a state change: the setup status notification is shown again. */
    public static void onTwoSecondTimerExpired(Context context)
    {
        StatusNotifier.update(context);
    }
}
