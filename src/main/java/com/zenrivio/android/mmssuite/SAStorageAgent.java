/*
 * Exposes the web protection settings holder to the storage framework as its only item, creating
 * it once per class load on first request.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.Collection;
import java.util.LinkedList;

public class SAStorageAgent implements StorageAgent {

    private static SAComponentHolder instance;

    public SAStorageAgent(Context context, AttributeSet attrs) {
    }

    @Override
    public Collection<StorageItem> getStorageItems(Context context) {
        LinkedList<StorageItem> items = new LinkedList<StorageItem>();

        items.add(getSettingsStorage(context));

        return items;
    }

    /**
     * Synchronized so that concurrent first calls build just one holder; the first caller's
     * context is the one used.
     */
    public final synchronized static SAComponentHolder getSettingsStorage(Context context) {
        if (instance == null) {
            instance = new SAComponentHolder(context, "sa.settings");
        }
        return instance;
    }
}
