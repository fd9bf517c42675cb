/*
 * Fetches the current subscription on a background thread and stores its package id in
 * SettingsStore when the answer reports success. update returns at once. Failures are only logged
 * at debug level, so callers learn nothing of the outcome.
 */
package com.zenrivio.subscription;

import android.content.Context;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.verizon.models.GetVZSecureSubscriptionResponse;
import com.zenrivio.wsstorage.SettingsStore;

/**
 * Refreshes the subscription from the carrier backend in the background and keeps its package id.
 */
public final class SubscriptionUpdater {
    private static final String TAG = "SubscriptionUpdater";
    private static SubscriptionUpdater sInstance;
    private final Context context;

    private SubscriptionUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SubscriptionUpdater getInstance(Context context) {
        // A new instance replaces the cached one whenever the caller's application context differs
        // from the one it holds.
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new SubscriptionUpdater(context);
        }
        return sInstance;
    }

    public void update() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GetVZSecureSubscriptionResponse response = LaunchIntents.getSubscription(context);
                    if (response != null && response.isTransactionSuccessful()) {
                        // The id is stored as text. A null or unsuccessful answer leaves the
                        // previously stored package id in place.
                        SettingsStore.getInstance(context).setSubscriptionPackageId(String.valueOf(response.getPackageId()));
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "subscription update failed: " + e);
                }
            }
        });
    }
}
