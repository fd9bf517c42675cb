package com.zenrivio.notificationtray;

import android.app.PendingIntent;

/**
 * One notification of the app's notification center: higher priority sorts first.
 */
public class NotificationEntry {
    public int id;
    public int priority;
    public int type;
    public boolean preserved;
    public CharSequence tickerText;
    public CharSequence text;
    public NotificationContent content;
    public PendingIntent intent;
    public PendingIntent contentIntent;
}
