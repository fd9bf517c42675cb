package com.zenrivio.dynamicbranding;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * The branding that the install referrer brought ("branding.referrer": campaign, source, serial key...).
 */
public class BrandingData extends ContextPrefStorage {
    public BrandingData(Context context) {
        super(context, "branding.referrer");
    }
}
