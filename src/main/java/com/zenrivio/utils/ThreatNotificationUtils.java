package com.zenrivio.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.zenrivio.notificationtray.NotificationChannelHelper;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;

/**
 * The notification of the recorded threats: it opens the infection alert; with no threat it is
 * removed.
 */
public final class ThreatNotificationUtils {
    private static final int NOTIFICATION_ID = 0x7654;

    private ThreatNotificationUtils() {
    }

    /** Shows (or refreshes) the notification for the recorded threats; quiet shows it without sound. */
    public static void showThreatNotification(Context context, boolean quiet) {
        ThreatManager threats = (ThreatManager) SdkManager.getInstance(context).getManager("sdk:ThreatMgr");
        int count = threats == null ? 0 : threats.getThreatCount();
        if (count == 0) {
            cancelThreatNotification(context);
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannelHelper channel = NotificationChannelHelper.getInstance(context);
        nm.createNotificationChannel(channel.getNotificationChannel());
        Intent alert = new Intent(context, com.zenrivio.vsmandroid.InfectionAlert.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, channel.getChannelId())
                .setSmallIcon(R.drawable.ic_as_ntf)
                .setContentTitle(context.getResources().getQuantityString(R.plurals.vsm_threats_found, count, count))
                .setContentIntent(PendingIntent.getActivity(context, 0, alert, PendingIntent.FLAG_IMMUTABLE))
                .setSilent(quiet)
                .build());
    }

    public static void cancelThreatNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
