package com.zenrivio.verizonoobe.listeners;

import android.content.Context;

import com.zenrivio.verizon.upgrade.UpgradeListenerRegistry;
import com.zenrivio.verizonoobe.OobeManager;

/**
 * After an app upgrade, retries an out-of-box registration that is still pending.
 */
public class OobeListener implements UpgradeListenerRegistry.UpgradeListener {

    private final Context context;

    public OobeListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onUpgrade() {
        OobeManager.getInstance(context).start();
    }
}
