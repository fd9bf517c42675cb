package com.zenrivio.csp.internal.base.environment;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The CSP client's service discovery URL, kept beside its environment.
 */
public final class EnvironmentConfig {
    private static final String PREFS = "csp.environment";
    private static final String KEY = "sd_url";
    /** The service on this machine when no URL was set. */
    private static final String DEFAULT_URL = "http://localhost:8095/csp";

    private EnvironmentConfig() {
    }

    /** Stores the URL; a URL already stored stays unless override is true. */
    public static void setServiceDiscoveryUrl(Context context, String url, boolean override) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (override || !prefs.contains(KEY)) {
            prefs.edit().putString(KEY, url).apply();
        }
    }

    public static String getServiceDiscoveryUrl(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, DEFAULT_URL);
    }
}
