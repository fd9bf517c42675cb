/*
 * Hands the configuration storage a single item, the shared AsfConfig, so those preferences are
 * read and written through that one instance.
 */
package com.zenrivio.asf.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.Collection;
import java.util.Collections;

/**
 * Exposes the ASF settings ("asf.storage") to the configuration storage.
 */
public final class AsfStorageAgent implements StorageAgent {

    /**
     * The arguments are unused; the item is looked up on each getStorageItems call instead.
     */
    public AsfStorageAgent(Context context, AttributeSet attributes) {
    }

    @Override
    public Collection<StorageItem> getStorageItems(Context context) {
        return Collections.<StorageItem>singletonList(AsfConfig.getInstance(context));
    }
}
