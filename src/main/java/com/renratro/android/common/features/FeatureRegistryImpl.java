/*
 * Feature registry that keeps a reference to the FeatureManager it is constructed with.
 */
package com.renratro.android.common.features;

import android.content.Context;

/**
 * The feature registry over the feature manager.
 */
public class FeatureRegistryImpl implements FeatureRegistry
{
    private final FeatureManager featureManager;

    public FeatureRegistryImpl(FeatureManager featureManager, Context context)
    {
        this.featureManager = featureManager;
    }
}
