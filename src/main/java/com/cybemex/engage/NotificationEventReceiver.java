package com.cybemex.engage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The {@code NotificationEventReceiver} receives notification event broadcasts and hands them
 * to {@link NotificationImpl}.
 */
public class NotificationEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents are ignored.
        if (intent == null) { return; }
        Log.i("ENGAGE-NotifEvent", "Received notification event");
        // Uses the application context, which outlives this onReceive call.
        NotificationImpl notification = new NotificationImpl(context.getApplicationContext());
        notification.onIntent(intent);
    }
}
