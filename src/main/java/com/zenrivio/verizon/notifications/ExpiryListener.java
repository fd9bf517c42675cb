package com.zenrivio.verizon.notifications;

import android.content.Context;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.verizon.upgrade.GracePeriodExpiredCheckReminder;
import com.zenrivio.verizon.upgrade.UpgradeListenerRegistry;

/**
 * After an app upgrade, re-checks the post-trial expiry notification and, while a grace period
 * runs, arms its end check (GracePeriodExpiredCheckReminder) when none is set.
 */
public class ExpiryListener implements UpgradeListenerRegistry.UpgradeListener {

    private final Context context;

    public ExpiryListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onUpgrade() {
        new NotificationSettings(context).update();
        ConfigFile grace = (ConfigFile) new ConfigStorage(context).getStorage("grace.period.cfg");
        TaskScheduler scheduler = new TaskScheduler(context);
        if (grace.getBoolean("grace_period_started", false)
                && scheduler.getSchedule("mfe.verizon.upgrade.grace.check") == null) {
            scheduler.schedule("mfe.verizon.upgrade.grace.check",
                    new DailyTrigger(grace.getInt("grace_period", 30), 0L), new GracePeriodExpiredCheckReminder());
        }
    }
}
