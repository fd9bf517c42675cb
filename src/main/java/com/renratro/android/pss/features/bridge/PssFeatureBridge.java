package com.renratro.android.pss.features.bridge;

/**
 * The features as the support data code sees them.
 */
public interface PssFeatureBridge
{
}
