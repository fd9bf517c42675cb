package com.zenrivio.bp.messaging.internal;

import android.content.Context;

/**
 * Marks the moments at which in-app messages may be shown: the time the app's last screen came to
 * the front is kept in the "messaging.trigger" preferences.
 */
public final class MessagingTrigger {
    private MessagingTrigger() {
    }

    public static void onActivityResumed(Context context) {
        context.getSharedPreferences("messaging.trigger", Context.MODE_PRIVATE).edit()
                .putLong("activity_resumed", System.currentTimeMillis()).apply();
    }
}
