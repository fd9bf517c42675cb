package com.zenrivio.verizon.upgrade;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * "upgrade.settings": what the app keeps about its own upgrades.
 */
public class UpgradeSettings extends ContextPrefStorage {

    public UpgradeSettings(Context context) {
        super(context, "upgrade.settings");
    }
}
