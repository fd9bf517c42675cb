package com.zenrivio.launch;

import android.content.Context;

/**
 * Held by a screen for the span of its life in the launch flow.
 */
public final class LifecycleHelper {
    private final Context context;

    public LifecycleHelper(Context context) {
        this.context = context;
    }
}
