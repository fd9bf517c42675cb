/*
 * Removes the upsell notifications by id through NotificationPoster. No scheduled job is touched.
 */
package com.zenrivio.verizon.notifications;

import android.content.Context;

/**
 * The notifications that UpsellNotificationComponent posts under their job ids.
 */
public class UpsellNotification {

    /**
     * Each notification id listed here is cancelled. A new upsell id is cleared only if it is
     * added to this list.
     */
    private static final int[] IDS = {258, 259, 262};
    private final Context context;

    public UpsellNotification(Context context) {
        this.context = context.getApplicationContext();
    }

    public void cancel() {
        NotificationPoster poster = new NotificationPoster(context);
        for (int id : IDS) {
            poster.cancel(id);
        }
    }
}
