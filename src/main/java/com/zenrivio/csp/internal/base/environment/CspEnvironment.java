package com.zenrivio.csp.internal.base.environment;

import android.content.Context;

/**
 * The CSP environment (server set) that the app's CSP client works against.
 */
public final class CspEnvironment {
    private static final String PREFS = "csp.environment";
    private static final String KEY = "env";

    private CspEnvironment() {
    }

    /** Stores the environment; an environment already stored stays unless override is true. */
    public static void setEnvironment(Context context, String env, boolean override) {
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (override || !prefs.contains(KEY)) {
            prefs.edit().putString(KEY, env).apply();
        }
    }

    public static String getEnvironment(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    }
}
