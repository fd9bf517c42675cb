package com.zenrivio.utils;

import android.content.Context;

/**
 * How far the cloud lookups of the current scan have come (0 to 1), which the scan tile shows
 * after the local scan is done.
 */
public final class CloudProgress {
    private static final CloudProgress INSTANCE = new CloudProgress();
    private volatile float progress;

    private CloudProgress() {
    }

    public static CloudProgress getInstance() {
        return INSTANCE;
    }

    /** The cloud lookups start again. */
    public void reset(Context context) {
        progress = 0f;
    }

    public float getCloudProgress() {
        return progress;
    }
}
