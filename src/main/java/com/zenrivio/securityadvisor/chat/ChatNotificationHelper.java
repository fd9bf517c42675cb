/*
 * Posts a notification that the security advisor sent a new message. Tapping it opens
 * SecurityAdvisorChatActivity in a new task, and the notification then clears itself. On Android 8
 * and later the channel is created before each post, which the system accepts once the channel
 * exists.
 */
package com.zenrivio.securityadvisor.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrivio.securityadvisor.R;

/**
 * Tells the user that the security advisor wrote while the chat was in the background.
 */
public class ChatNotificationHelper {
    private static final String CHANNEL_ID = "security_advisor_chat";
    /**
     * A fixed id, so each new message replaces the earlier notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0x5a01;
    private final Context mContext;

    public ChatNotificationHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void notifyNewMessage() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.security_advisor), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The held context is the application context, which has no task of its own, so NEW_TASK
        // is required to start the activity from it.
        Intent open = new Intent(mContext, SecurityAdvisorChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent content = PendingIntent.getActivity(mContext, 0, open, PendingIntent.FLAG_IMMUTABLE);
        // The builder that takes a channel id exists only from Android 8, so older versions fall
        // back to the plain builder.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);
        nm.notify(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.ic_alert)
                .setContentTitle(mContext.getString(R.string.security_advisor))
                .setContentText(mContext.getString(R.string.security_advisor_new_message))
                .setContentIntent(content).setAutoCancel(true).build());
    }
}
