package com.zenrivio.verizon.notifications;

import android.content.Context;

/**
 * Schedules the post-trial notification for the end of the licence.
 */
public class NotificationScheduler {

    private final Context context;

    public NotificationScheduler(Context context) {
        this.context = context;
    }

    public void schedule() {
        new NotificationSettings(context).schedule();
    }
}
