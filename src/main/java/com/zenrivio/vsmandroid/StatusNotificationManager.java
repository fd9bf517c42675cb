package com.zenrivio.vsmandroid;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.zenrivio.notificationtray.NotificationChannelHelper;
import com.zenrivio.vsm.resources.R;

/**
 * The scan feature's status notification: shown at the first run while the feature is on,
 * removed when the licence takes the feature away.
 */
public final class StatusNotificationManager {
    private static final int NOTIFICATION_ID = 0x7653;
    private static StatusNotificationManager instance;
    private final Context context;
    private boolean started;

    private StatusNotificationManager(Context context) {
        this.context = context;
    }

    public static synchronized StatusNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatusNotificationManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
        manager().cancel(NOTIFICATION_ID);
    }

    /** The first run's notice that protection is on. */
    public synchronized void showInitial() {
        String text = context.getString(R.string.vsm_auto_scan_status) + ": " + context.getString(R.string.state_on);
        NotificationChannelHelper channel = NotificationChannelHelper.getInstance(context);
        manager().createNotificationChannel(channel.getNotificationChannel());
        manager().notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, channel.getChannelId())
                .setSmallIcon(R.drawable.ic_as_ntf)
                .setContentTitle(context.getString(R.string.product_name))
                .setContentText(text)
                .build());
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
