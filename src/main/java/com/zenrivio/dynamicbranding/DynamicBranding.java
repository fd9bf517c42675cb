package com.zenrivio.dynamicbranding;

import android.content.Context;

/**
 * Marks the one-time work of the branding's first start (the device's country reported) as done.
 */
public final class DynamicBranding {
    private static final String PREFS = "dynamic_branding";
    private static final String KEY_DONE = "done";

    private DynamicBranding() {
    }

    public static boolean isDone(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_DONE, false);
    }

    public static void markDone(Context context, boolean done) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DONE, done).apply();
    }
}
