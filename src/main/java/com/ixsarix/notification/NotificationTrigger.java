package com.ixsarix.notification;

import android.content.Context;

/**
 * Told of the events that may raise a buy notification.
 */
public interface NotificationTrigger {
    void onContactAdded(Context context);
}
