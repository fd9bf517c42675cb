package com.zenrivio.permission.reminders;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.notificationtray.NotificationContent;
import com.zenrivio.notificationtray.NotificationEntry;
import com.zenrivio.unifiedregistration.resources.R;

import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.PermissionRequester;

/**
 * The pending permission reminders in the status bar: the location permission that sending the
 * location on low battery needs, and the usage access that the app's monitoring needs.
 */
public final class ReminderNotification {
    private static ReminderNotification sInstance;

    private ReminderNotification() {
    }

    /** The usage access reminder shown in this run of the app, or null. */
    public static synchronized ReminderNotification getInstance() {
        return sInstance;
    }

    /** Posts the usage access reminder; tapping it opens the reminder screen. */
    public static void show(Context context) {
        Context app = context.getApplicationContext();
        NotificationEntry entry = new NotificationEntry();
        entry.id = app.getResources().getInteger(R.integer.ws_ntf_missing_usage_per_id);
        entry.type = 1;
        entry.text = app.getString(R.string.tap_on_app_in_usage_stats_settings, app.getApplicationInfo().loadLabel(app.getPackageManager()));
        entry.content = new NotificationContent(R.drawable.ws_trial_free, app.getString(R.string.permission_usage_acces), entry.text);
        Intent intent = IntentFactory.createIntent(app, "mcafee.intent.action.usagestats_reminder")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        entry.intent = PendingIntent.getActivity(app, entry.id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCenter.getInstance(app).post(entry);
        synchronized (ReminderNotification.class) {
            sInstance = new ReminderNotification();
        }
    }

    public static void initialize(Context context) {
        if (DataStorage.getInstance(context).isLocationOnLowBattery()) {
            PermissionRequester.requestLowBatteryLocation(context);
        }
    }
}
