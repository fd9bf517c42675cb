/*
 * Shows the catalog reminder one day after the stored remind-me-later click time. The scheduled
 * job calls show(), which posts when the day is up and then zeroes the click time so that the
 * reminder appears once.
 */
package com.zenrivio.verizon.notifications;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.verizon.services.VZWSAndroidJob;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

/**
 * Brings the catalog back a day after the user chose "remind me later" there.
 */
public class RemindMeLaterNotification extends ScheduledNotification {

    /**
     * 24 h in milliseconds: 86,400,000.
     */
    static final long DELAY_MILLIS = 24L * 60 * 60 * 1000;

    public RemindMeLaterNotification(Context context) {
        this(context, false);
    }

    public RemindMeLaterNotification(Context context, boolean systemBooted) {
        super(context, systemBooted);
    }

    @Override
    protected VZWSAndroidJob job() {
        return VZWSAndroidJob.HANDLE_REMIND_ME_LATER_NOTIFICATION;
    }

    @Override
    protected long delayMillis() {
        return DELAY_MILLIS;
    }

    public void show() {
        long clickedAt = VerizonSettings.getInstance(context).getRemindMeLaterClickedTime();
        // Zero means no click is pending, or its reminder was already shown.
        if (clickedAt == 0) {
            return;
        }
        // For a click at time T, a run at T + 86,400,000 passes this test, while a run at T + 1 h
        // does not.
        if (System.currentTimeMillis() >= clickedAt + DELAY_MILLIS) {
            Intent tap = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(context);
            tap.putExtra(context.getString(R.string.last_trigger_action), context.getString(R.string.notification));
            post(R.string.remind_me_later_notification_title, R.string.remind_me_later_notification_text, tap);
            VerizonSettings.getInstance(context).setRemindMeLaterClickedTime(0);
        } else if (systemBooted) {
            // Rebooks only on the boot path, where the unpersisted job was lost. The new job waits
            // a full day from now, not the time that was left.
            schedule();
        }
    }
}
