package com.zenrivio.android.storage;

import android.content.Context;

import java.util.Collection;

/**
 * Offers the storage items of one part; created from the framework's XML list.
 */
public interface StorageAgent {
    Collection<StorageItem> getStorageItems(Context context);
}
