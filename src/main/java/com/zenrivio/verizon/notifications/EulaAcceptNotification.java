package com.zenrivio.verizon.notifications;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.verizon.services.VZWSAndroidJob;
import com.quavevex.suite.R;

/**
 * Tells the user that setup is done once the EULA is accepted, and schedules the follow-up
 * (UpgradeNotification) for a user who does not come back.
 */
public class EulaAcceptNotification extends ScheduledNotification {

    public EulaAcceptNotification(Context context) {
        super(context, false);
    }

    @Override
    protected VZWSAndroidJob job() {
        return VZWSAndroidJob.HANDLE_EULA_ACCEPT_NOTIFICATION;
    }

    @Override
    protected long delayMillis() {
        return UpgradeNotification.DELAY_MILLIS;
    }

    @Override
    protected int notificationId() {
        return 50104;
    }

    public void show() {
        Intent tap = new Intent(context, VZWSplashActivity.class);
        post(R.string.eula_accept_notification_title, R.string.eula_accept_notification_text, tap);
        schedule();
    }
}
