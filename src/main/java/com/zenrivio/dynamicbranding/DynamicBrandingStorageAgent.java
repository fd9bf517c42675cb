/*
 * Supplies the storage framework with the branding module's two storage items, branding settings
 * and branding data, building new instances against the caller's context on each request.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.storage.StorageAgent;
import com.zenrivio.android.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The DynamicBranding Storage agent.
 */
public class DynamicBrandingStorageAgent implements StorageAgent {

    /**
     * Both constructor arguments are ignored, and the agent keeps no state.
     */
    public DynamicBrandingStorageAgent(Context context, AttributeSet attributeSet) {

    }

    @Override
    public Collection<StorageItem> getStorageItems(Context context) {
        // The capacity of two matches the two items added below.
        List<StorageItem> list = new ArrayList<>(2);
        list.add(new BrandingSettings(context));
        list.add(new BrandingData(context));

        return list;
    }
}
