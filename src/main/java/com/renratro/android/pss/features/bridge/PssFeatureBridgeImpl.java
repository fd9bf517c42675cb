package com.renratro.android.pss.features.bridge;

import com.renratro.android.common.features.FeatureRegistry;

/**
 * The support data feature bridge over the feature registry.
 */
public class PssFeatureBridgeImpl implements PssFeatureBridge
{
    private final FeatureRegistry featureRegistry;

    public PssFeatureBridgeImpl(FeatureRegistry featureRegistry)
    {
        this.featureRegistry = featureRegistry;
    }
}
