package com.ixsarix.notification;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the contacts and tells the trigger when they change (a contact was saved).
 */
public class ContactObserver extends ContentObserver {
    private final Context context;
    private final NotificationTrigger trigger;

    public ContactObserver(Context context, NotificationTrigger trigger) {
        super(new Handler(Looper.getMainLooper()));
        this.context = context.getApplicationContext();
        this.trigger = trigger;
    }

    @Override
    public void onChange(boolean selfChange) {
        trigger.onContactAdded(context);
    }
}
