/*
 * Posts and cancels a single notification under one fixed id on a low-importance channel, so each
 * new post replaces the one already shown. Tapping it starts the Safe Wi-Fi activity inside this
 * app's package, with an extra marking that it came from the notification.
 */
package com.zenrivio.verizon.vpn.ui.prompt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.verizon.vpn.R;

/**
 * The Safe Wi-Fi notification: connecting, connected or error; a tap opens the Safe Wi-Fi screen.
 */
public class ConnectionPrompt {
    private static final String CHANNEL_ID = "safe_wifi";
    private static final int NOTIFICATION_ID = 20382;
    private final Context context;
    private final NotificationManager manager;

    public ConnectionPrompt(Context context) {
        this.context = context.getApplicationContext();
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // createNotificationChannel with an existing id keeps that channel's settings, so building
        // a prompt more than once adds nothing.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                this.context.getString(R.string.safewifi_notification_title), NotificationManager.IMPORTANCE_LOW));
    }

    public void showNotification(String title, String message, boolean ongoing) {
        Intent intent = new Intent(QuaveVexIntents.SAFE_WIFI_VPN_ACTIVITY.toString()).setPackage(context.getPackageName())
                .putExtra("SafeWifiNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and no update flag: every tap opens the same intent, whose extra never
        // changes.
        PendingIntent open = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_as_ntf)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(ongoing)
                .setContentIntent(open)
                .build());
    }

    /** On a Wi-Fi network that is not protected: offers Safe Wi-Fi. */
    public void show() {
        // Not ongoing, so the user can swipe it away.
        showNotification(context.getString(R.string.safewifi_notification_title),
                context.getString(R.string.vpn_not_protected), false);
    }

    public void cancelNotification() {
        // Cancels whatever this class posted last, since every post shares NOTIFICATION_ID.
        manager.cancel(NOTIFICATION_ID);
    }
}
