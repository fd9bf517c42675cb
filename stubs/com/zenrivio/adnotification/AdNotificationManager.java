// Stand-in for the ads service's notification manager (its SDK cannot be had): there are no ads, so it shows no ad notification.
package com.zenrivio.adnotification;

import android.content.Context;

public final class AdNotificationManager {

    private AdNotificationManager() {
    }

    /** No ad service: nothing to show. */
    public static void showNotification(Context context) {
    }
}
