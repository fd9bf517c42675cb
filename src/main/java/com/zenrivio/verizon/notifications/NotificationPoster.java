package com.zenrivio.verizon.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quavevex.suite.R;

/**
 * Posts and removes the app's notifications on its one channel, creating the channel first.
 */
public class NotificationPoster {

    private final Context context;
    private final NotificationManager manager;

    public NotificationPoster(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void show(NotificationCompat.Builder builder, int id) {
        String channelId = context.getString(R.string.vzw_mms_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.vzw_mms_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(channelId);
        }
        manager.notify(id, builder.build());
    }

    public void cancel(int id) {
        manager.cancel(id);
    }
}
