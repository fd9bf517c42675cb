/*
 * Reads the secure ACCESSIBILITY_ENABLED setting, treating a missing value as 0, so only a stored
 * 1 counts as enabled.
 */
package com.zenrivio.monitor;

import android.content.Context;
import android.provider.Settings;

/**
 * Whether accessibility services run on the device.
 */
public final class AccessibilityChecker {
    private AccessibilityChecker() {
    }

    public static boolean isEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1;
    }
}
