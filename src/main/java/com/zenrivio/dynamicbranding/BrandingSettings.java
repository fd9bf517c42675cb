package com.zenrivio.dynamicbranding;

import android.content.Context;

import com.zenrivio.android.storage.ContextPrefStorage;

/**
 * The branding that came with the device ("branding.oem").
 */
public class BrandingSettings extends ContextPrefStorage {
    public BrandingSettings(Context context) {
        super(context, "branding.oem");
    }
}
