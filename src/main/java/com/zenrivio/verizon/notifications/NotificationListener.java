package com.zenrivio.verizon.notifications;

import android.content.Context;

import com.zenrivio.verizon.upgrade.UpgradeListenerRegistry;

/**
 * After an app upgrade, re-arms the reminder notifications as the boot job does.
 */
public class NotificationListener implements UpgradeListenerRegistry.UpgradeListener {

    private final Context context;

    public NotificationListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onUpgrade() {
        new EulaRejectNotification(context, true).show();
        new UpgradeNotification(context, true).show();
        new RemindMeLaterNotification(context, true).show();
    }
}
