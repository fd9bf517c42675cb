/*
 * Posts the advisor's message text as a notification titled with the app name. A tap opens the
 * chat activity, which is named by a class-name string rather than a class reference. The channel
 * id and name come from string resources, and on Android 8 and later the channel is created before
 * each post.
 */
package com.zenrivio.securityadvisor.chat.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quavevex.suite.R;

/**
 * Shows a new message of the security advisor's timeline; the tap opens the chat.
 */
public class TimelineNotifier {

    /**
     * Serves as both the notification id and the PendingIntent request code, so a new message
     * replaces the earlier one and its tap target.
     */
    private static final int NOTIFICATION_ID = 50302;
    private final Context context;

    public TimelineNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public void showNotification(String body) {
        Intent open = new Intent().setClassName(context, "com.zenrivio.securityadvisor.chat.SecurityAdvisorChatActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // UPDATE_CURRENT keeps the single PendingIntent for this request code current. IMMUTABLE
        // is added only from Android 6, where that flag exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        String channelId = context.getString(R.string.vzw_mms_channel_id);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.vzw_mms_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_as_ntf)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open, flags));
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
