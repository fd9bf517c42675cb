package com.zenrivio.dynamicbranding;

import android.content.Context;

/**
 * The branding manager that the app's commands use.
 */
public class DynamicBrandingManagerImpl extends DynamicBrandingManager {

    public DynamicBrandingManagerImpl(Context context) {
        super(context);
    }
}
