/*
 * Supplies the storage items for the upgrade feature. Each call returns a new list holding a
 * GracePeriodConfig and an UpgradeSettings built from the given context.
 */
package com.zenrivio.verizon.upgrade;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.Collection;
import java.util.LinkedList;

public class UpgradeStorageAgent implements StorageAgent {

    public UpgradeStorageAgent(Context context, AttributeSet attrs) {

    }

    @Override
    public Collection<StorageItem> getStorageItems(Context context) {
        // A new list is built on every call, so a caller that modifies it does not affect later
        // calls.
        final Collection<StorageItem> items = new LinkedList<>();
        items.add(new GracePeriodConfig(context));
        items.add(new UpgradeSettings(context));
        return items;
    }
}
