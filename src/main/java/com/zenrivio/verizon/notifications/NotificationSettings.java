/*
 * Drives the post-trial reminder from a one-flag preferences file. apply() turns the flag on, the
 * inherited schedule() books a job timed to the licence expiry, and update(), run when that job
 * fires, posts the notification once the expiry has passed and then clears the flag. If the expiry
 * has not passed, update() books the job again. update() does nothing until apply() has run.
 */
package com.zenrivio.verizon.notifications;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.verizon.services.VZWSAndroidJob;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

/**
 * The post-trial notification: turned on for a trial licence (apply), shown once when its job
 * runs after the licence has expired (update).
 */
public class NotificationSettings extends ScheduledNotification {

    /**
     * Serves as both the preferences file name and the boolean key inside it.
     */
    private static final String KEY = "post_trial_notification";

    public NotificationSettings(Context context) {
        super(context, false);
    }

    @Override
    protected VZWSAndroidJob job() {
        return VZWSAndroidJob.HANDLE_POST_TRIAL_EXPIRY_NOTIFICATION;
    }

    @Override
    protected long delayMillis() {
        // Time left on the licence, floored at zero so that an expiry already past gives a job
        // that can run at once. An expiry two hours ahead gives 7,200,000 ms.
        return Math.max(0L, ConfigManager.getInstance(context).getLicenseExpiry() - System.currentTimeMillis());
    }

    public void apply() {
        context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply();
    }

    public void update() {
        if (!context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getBoolean(KEY, false)) {
            return;
        }
        // The expiry is checked again because the job can run before it. In that case the else
        // branch books a fresh job for the time still left.
        if (ConfigManager.getInstance(context).getLicenseExpiry() <= System.currentTimeMillis()) {
            Intent tap = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(context);
            tap.putExtra(context.getString(R.string.last_trigger_action), context.getString(R.string.notification));
            post(R.string.post_trial_notification_title, R.string.post_trial_notification_text, tap);
            // Clearing the flag after posting keeps the notification to one showing.
            context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putBoolean(KEY, false).apply();
        } else {
            schedule();
        }
    }
}
