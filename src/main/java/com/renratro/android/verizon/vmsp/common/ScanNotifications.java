/*
 * Builds and posts the scan notifications on one low-importance channel: build makes a
 * notification titled by a string resource, and each public method differs only in how it posts
 * that notification. Progress goes through the service's startForeground, stopped is posted under
 * the caller's id, and the result is posted under a fixed id before the status-notified flag is
 * set in VerizonAppPrefs.
 */
package com.renratro.android.verizon.vmsp.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import com.renratro.android.verizon.vms.R;

/**
 * The notifications of the device scan: progress (the scan service's foreground notice), stopped
 * and result.
 */
public class ScanNotifications
{
    private static final String CHANNEL = "scan";
    /**
     * A fixed id, so a new result notification replaces the previous one instead of stacking.
     */
    private static final int RESULT_ID = -1162163510;

    /**
     * Takes a string resource id, not text; it is resolved with getString for the title.
     */
    private static Notification build(Context context, int text)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist only from API 26; older builders take no channel id.
        if (Build.VERSION.SDK_INT >= 26)
        {
            // Runs on every build; re-creating a channel with the same id does not reset its
            // importance.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.legacy_scan_channel),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(context.getString(text)).build();
    }

    /** Shown as the foreground notice of the scanning service. */
    public static void showScanProgress(Context context, int id, int type, Service service)
    {
        // The notification becomes the foreground notice, so the service must be the one being
        // started.
        service.startForeground(id, build(context, R.string.scan_in_progress));
    }

    public static void showScanStopped(Context context, int id)
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(id, build(context, R.string.legacy_scan_stopped));
    }

    /** Shows that the scan completed and marks the status as told. */
    public static void showScanResult(Context context)
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(RESULT_ID, build(context, R.string.scan_completed));
        ((VerizonAppPrefs) VerizonAppPrefs.getInstance(context)).setStatusNotified(true);
    }
}
