package com.zenrivio.android.storage;

/**
 * A named store that a StorageAgent offers to ConfigStorage.
 */
public interface StorageItem {
    String getName();
}
