package com.zenrivio.migration;

import android.content.Context;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.verizon.notifications.MigrationEULANotificationManager;

/**
 * The grace period after the move from the legacy package, kept in "grace.period.cfg": it applies
 * while a period of some days is configured, and stopping it ends the EULA reminders.
 */
public final class GracePeriodManager {

    private static GracePeriodManager sInstance;
    private final Context context;

    private GracePeriodManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GracePeriodManager getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new GracePeriodManager(context);
        }
        return sInstance;
    }

    private ConfigFile config() {
        return (ConfigFile) new ConfigStorage(context).getStorage("grace.period.cfg");
    }

    public boolean isEligible() {
        return config().getInt("grace_period", 30) > 0;
    }

    public void stopGracePeriod() {
        new MigrationEULANotificationManager(context).clearNotification();
        config().edit().putBoolean("grace_period_started", false).commit();
    }
}
