package com.renratro.android.common.features;

/**
 * The program's feature manager.
 */
public class DefaultFeatureManager implements FeatureManager
{
}
