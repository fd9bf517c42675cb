package com.zenrivio.api;

import android.content.Context;

import com.zenrivio.android.framework.AppFramework;

/**
 * Tells an initialization callback when the framework has initialized.
 */
class InitializationAdapter implements AppFramework.FrameworkInitListener {
    private final Context context;
    private final McAfee.InitializationCallback callback;

    InitializationAdapter(Context context, McAfee.InitializationCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    public void onInitialized() {
        if (callback != null) {
            callback.onInitialized(context);
        }
    }
}
