package com.zenrivio.verizon.preeula;

import android.content.Context;

import com.zenrivio.verizon.upgrade.UpgradeListenerRegistry;

/**
 * After an app upgrade, schedules the periodic pre-EULA activation check.
 */
public class PreEulaListener implements UpgradeListenerRegistry.UpgradeListener {

    private final Context context;

    public PreEulaListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onUpgrade() {
        VZProtectAppActivationCheckWorker.Companion.schedule(context);
    }
}
