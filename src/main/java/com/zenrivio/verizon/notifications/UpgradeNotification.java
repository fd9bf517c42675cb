/*
 * Posts the upgrade follow-up once three days have passed since the stored EULA acceptance time,
 * and opens VZWSplashActivity when tapped. Unlike the remind-me-later reminder, show() leaves the
 * stored time in place, so every run after the due time posts again.
 */
package com.zenrivio.verizon.notifications;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.verizon.services.VZWSAndroidJob;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.quavevex.suite.R;

/**
 * The follow-up after EULA acceptance: shown while the user has not opened the app since accepting
 * (the accept time is reset to 0 on the next launch).
 */
public class UpgradeNotification extends ScheduledNotification {

    /**
     * 3 × 24 h in milliseconds: 259,200,000.
     */
    static final long DELAY_MILLIS = 3L * 24 * 60 * 60 * 1000;

    public UpgradeNotification(Context context) {
        this(context, false);
    }

    public UpgradeNotification(Context context, boolean systemBooted) {
        super(context, systemBooted);
    }

    @Override
    protected VZWSAndroidJob job() {
        return VZWSAndroidJob.HANDLE_EULA_ACCEPT_NOTIFICATION;
    }

    @Override
    protected long delayMillis() {
        return DELAY_MILLIS;
    }

    public void show() {
        long acceptedAt = VerizonSettings.getInstance(context).getEulaAcceptedTime();
        // Zero means nothing was accepted, or the time has since been cleared.
        if (acceptedAt == 0) {
            return;
        }
        // For an acceptance at time T, the reminder is due at T + 259,200,000.
        long due = acceptedAt + DELAY_MILLIS;
        if (System.currentTimeMillis() >= due) {
            post(R.string.upgrade_notification_title, R.string.upgrade_notification_text,
                    new Intent(context, VZWSplashActivity.class));
        } else if (systemBooted) {
            // On the boot path this books a full three-day wait from now, not the time that was
            // left.
            schedule();
        }
    }
}
