/*
 * Gives the storage framework its Wi-Fi stores through the StorageAgent interface. Each call to
 * getStorageItems builds a new list holding two items: a WifiSettingsStorage under the named store
 * and a WifiConfigValues, both bound to the context passed in.
 */
package com.zenrivio.wifiprotection;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;
import com.zenrivio.wifi.config.WifiConfigValues;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Exposes one Wi-Fi settings store named "com.zenrivio.wifi.cfg.wave". The constructor arguments are
 * ignored.
 */
public final class WiFiStorageAgent implements StorageAgent {
    public WiFiStorageAgent(Context context, AttributeSet attributeSet) {
    }

    @Override
    public Collection<StorageItem> getStorageItems(Context context) {
        Collection<StorageItem> items = new LinkedList<StorageItem>();
        items.add(new WifiSettingsStorage(context,
                "com.zenrivio.wifi.cfg.wave"));
        items.add(new WifiConfigValues(context));

        return items;
    }
}
