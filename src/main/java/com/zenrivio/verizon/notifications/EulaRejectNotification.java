package com.zenrivio.verizon.notifications;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.verizon.services.VZWSAndroidJob;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

/**
 * Reminds a user who rejected the EULA to finish setting up. The rejection time (VerizonSettings
 * eula time, 0 once accepted) keeps it going; each showing schedules the next one.
 */
public class EulaRejectNotification extends ScheduledNotification {

    static final long INTERVAL_MILLIS = 24L * 60 * 60 * 1000;

    public EulaRejectNotification(Context context) {
        this(context, false);
    }

    public EulaRejectNotification(Context context, boolean systemBooted) {
        super(context, systemBooted);
    }

    @Override
    protected VZWSAndroidJob job() {
        return VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION;
    }

    @Override
    protected long delayMillis() {
        return INTERVAL_MILLIS;
    }

    public void show() {
        if (VerizonSettings.getInstance(context).getEulaTime() == 0) {
            return;
        }
        if (!systemBooted) {
            Intent tap = new Intent(context, VZWSplashActivity.class);
            tap.setAction(QuaveVexIntents.EULA_REJECT_NOTIFICATION_CLICKED.toString());
            post(R.string.eula_reject_notification_title, R.string.eula_reject_notification_text, tap);
        }
        schedule();
    }
}
