package com.renratro.android.common.features;

/**
 * The features of the program, shared by every lookup.
 */
public interface FeatureRegistry
{
}
