package com.renratro.android.common.features;

/**
 * Evaluates which features the configuration turns on.
 */
public interface FeatureManager
{
}
