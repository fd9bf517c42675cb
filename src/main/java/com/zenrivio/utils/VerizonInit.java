package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

/**
 * The carrier flow's one-time set-up for the steps that can run before (or without) the splash's
 * InitialiseVerizonFlowFragment: the same feature flags, set once.
 */
public final class VerizonInit {

    private VerizonInit() {
    }

    public static void init(Context context) {
        ConfigManager configManager = ConfigManager.getInstance(context);
        if (configManager.isVerizonFlowInitialised()) {
            return;
        }
        // A synced account turns change-MDN, account sync and subscription info off.
        boolean enabled = !configManager.isVzSync();
        configManager.setChangeMdnEnabled(enabled);
        configManager.setSyncAccountInfoEnabled(enabled);
        configManager.setShowVerizonWirelessSubscriptionInfo(enabled);
        configManager.setVerizonFlowInitialised(true);
    }
}
