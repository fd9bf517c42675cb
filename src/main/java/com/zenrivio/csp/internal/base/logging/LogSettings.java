package com.zenrivio.csp.internal.base.logging;

import android.content.Context;

/**
 * Whether the CSP client logs its calls (and their bodies when verbose).
 */
public final class LogSettings {
    private static volatile boolean sEnabled;
    private static volatile boolean sVerbose;

    private LogSettings() {
    }

    public static void configure(Context context, boolean enabled, boolean verbose) {
        sEnabled = enabled;
        sVerbose = verbose;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static boolean isVerbose() {
        return sVerbose;
    }
}
