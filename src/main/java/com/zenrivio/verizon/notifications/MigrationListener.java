package com.zenrivio.verizon.notifications;

import android.content.Context;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.verizon.upgrade.UpgradeListenerRegistry;

/**
 * After an app upgrade, schedules the migration EULA reminders again while the grace period runs
 * and the upgrade EULA is not accepted.
 */
public class MigrationListener implements UpgradeListenerRegistry.UpgradeListener {

    private final Context context;

    public MigrationListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onUpgrade() {
        ConfigFile grace = (ConfigFile) new ConfigStorage(context).getStorage("grace.period.cfg");
        if (grace.getBoolean("grace_period_started", false) && !grace.getBoolean("upgrade_eula_accepted", false)) {
            new MigrationEULANotificationManager(context).scheduleEulaReminders();
        }
    }
}
