package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Photos taken with the device's cameras (the front one for the anti-theft snapshots).
 */
public class Snapshot {
    private static final Snapshot sInstance = new Snapshot();

    public enum CameraFacing {
        FRONT, BACK
    }

    public static Snapshot getInstance() {
        return sInstance;
    }

    /** Whether the device has a front-facing camera. */
    public boolean shouldFFC(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
}
