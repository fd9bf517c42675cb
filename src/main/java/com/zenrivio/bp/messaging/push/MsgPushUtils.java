/*
 * Turns a message push into a notification. handleMsgPush builds a dashboard intent carrying every
 * push extra plus TRIGGER=MESSAGING, wraps it in a PendingIntent and posts it on a channel created
 * on demand. isMsgPush decides whether a push bundle is handled here, and onTokenRefresh passes a
 * new push token to MessagingManager.
 */
package com.zenrivio.bp.messaging.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zenrivio.messaging.MessagingManager;
import com.quavevex.suite.R;

/**
 * Message pushes: a push that names a SCREEN becomes a notification whose tap opens the dashboard
 * with TRIGGER=MESSAGING and that screen; a new token goes to the messaging manager.
 */
public final class MsgPushUtils {

    /**
     * Serves as both the notification id and the PendingIntent request code. Each new push
     * therefore replaces the previous notification and, with FLAG_UPDATE_CURRENT, its intent
     * extras.
     */
    private static final int NOTIFICATION_ID = 50301;

    private MsgPushUtils() {
    }

    /**
     * The context is unused; only the presence of a SCREEN key counts, whatever its value.
     */
    public static boolean isMsgPush(Context context, Bundle data) {
        return data != null && data.containsKey("SCREEN");
    }

    public static void handleMsgPush(Context context, Bundle data) {
        Intent open = new Intent().setClassName(context, "com.zenrivio.activities.DashboardActivity");
        open.putExtras(data);
        open.putExtra("TRIGGER", "MESSAGING");
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE exists only from API 23, so older releases get FLAG_UPDATE_CURRENT alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        String channelId = context.getString(R.string.vzw_mms_channel_id);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26. Creating a channel that already exists leaves it unchanged,
        // so doing it on every push is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.vzw_mms_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A push without a title falls back to the app name. A missing body leaves the text empty.
        String title = data.getString("title");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_as_ntf)
                .setContentTitle(title != null ? title : context.getString(R.string.app_name))
                .setContentText(data.getString("body"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open, flags));
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    public static void onTokenRefresh(Context context, String token) {
        new MessagingManager(context).reportToken("FCM", token);
    }
}
