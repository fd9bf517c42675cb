/*
 * A restriction that compares the running SDK level with a fixed version, in the direction set at
 * creation.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;

/**
 * atLeast: the SDK is at least version; otherwise below it.
 */
public class SdkVersionRestriction implements FeatureRestriction {
    private final int version;
    private final boolean atLeast;

    private SdkVersionRestriction(int version, boolean atLeast) {
        this.version = version;
        this.atLeast = atLeast;
    }

    public static SdkVersionRestriction create(int version, boolean atLeast) {
        return new SdkVersionRestriction(version, atLeast);
    }

    @Override
    public boolean isSatisfied(Context context) {
        // For example, version 26 with atLeast false holds on SDK 25 and fails on 26.
        return (Build.VERSION.SDK_INT >= version) == atLeast;
    }
}
