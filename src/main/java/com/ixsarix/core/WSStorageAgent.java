package com.ixsarix.core;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.Collection;
import java.util.LinkedList;

public final class WSStorageAgent implements StorageAgent {
    public WSStorageAgent(Context context, AttributeSet attrs){

    }

    @Override
    public Collection<StorageItem> getStorageItems(Context context) {
        // Reports the "ws.cfg" store as the only storage item. A new list and a new store are
        // built on every call.
        Collection<StorageItem> configList = new LinkedList<StorageItem>();
        StorageItem storeItem = new WSConfigStore(context, "ws.cfg");
        configList.add(storeItem);
        return configList;
    }
}
