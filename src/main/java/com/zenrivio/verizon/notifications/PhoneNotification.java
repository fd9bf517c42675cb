/*
 * Posts and removes a fixed-id notification that asks for the phone permission and opens
 * VZWSplashActivity when tapped. It borrows ScheduledNotification only for the formatting in
 * post(), and books no job.
 */
package com.zenrivio.verizon.notifications;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.activities.VZWSplashActivity;
import com.quavevex.suite.R;

/**
 * Asks for the phone permission that setup needs; tapping it reopens the start.
 */
public class PhoneNotification {

    private static final int PHONE_NOTIFICATION_ID = 50101;
    private final Context context;

    public PhoneNotification(Context context) {
        this.context = context.getApplicationContext();
    }

    public void show() {
        // This anonymous subclass is never scheduled, so job() and delayMillis() are placeholders.
        // Overriding notificationId() keeps post() from ever calling job().
        new ScheduledNotification(context, false) {
            @Override
            protected com.zenrivio.verizon.services.VZWSAndroidJob job() {
                return null;
            }

            @Override
            protected long delayMillis() {
                return 0;
            }

            @Override
            protected int notificationId() {
                return PHONE_NOTIFICATION_ID;
            }
        }.post(R.string.phone_notification_title, R.string.phone_notification_text,
                new Intent(context, VZWSplashActivity.class));
    }

    public void cancel() {
        // Cancels under the same fixed id that show() posts with, so a repeated show() replaces
        // the notification rather than stacking another.
        new NotificationPoster(context).cancel(PHONE_NOTIFICATION_ID);
    }
}
