package com.zenrivio.utils;

import android.content.Context;

/**
 * A device condition that a feature needs.
 */
public interface FeatureRestriction {
    boolean isSatisfied(Context context);
}
