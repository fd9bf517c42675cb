package com.zenrivio.wsstorage;

import android.content.Context;

/**
 * The branding the app was built or installed with (the "branding" attribute of its context).
 */
public final class ContextChecker {
    private ContextChecker() {
    }

    public static String getBrandingId(Context context) {
        return SettingsStore.getInstance(context).getString("branding_id", null);
    }
}
