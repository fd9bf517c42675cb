// Stand-in for the native scan engine's sample-upload scheduler: no sample upload service exists here.
package com.zenrivio.mcs.android;

import android.content.Context;

import com.zenrivio.mcs.McsProperty;

public final class BountyScheduler {
    private BountyScheduler() {
    }

    public static boolean isAvailable(Context context) {
        return false;
    }

    public static void schedule(Context context, Class<?> worker, int networkType, boolean requireNetwork,
            boolean requireCharging, int backoffPolicy, int backoffDelay, McsProperty.Set properties) {
    }
}
