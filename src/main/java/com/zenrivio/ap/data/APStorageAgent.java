/*
 * Registers the app privacy config storage with the storage framework: getStorageItems builds a
 * fresh list on every call, holding one AppConfigStorage bound to the given context.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.Collection;
import java.util.LinkedList;

public final class APStorageAgent implements StorageAgent {
    public APStorageAgent(Context context, AttributeSet attrs) {}

    @Override
    public Collection<StorageItem> getStorageItems(Context context) {
        // Supplies one storage, named "com.zenrivio.ap.cfg"; the constructor ignores its arguments.
        Collection<StorageItem> storages = new LinkedList<StorageItem>();
        storages.add(new AppConfigStorage(context, "com.zenrivio.ap.cfg"));
        return storages;
    }
}
