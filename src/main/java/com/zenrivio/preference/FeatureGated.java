package com.zenrivio.preference;

/**
 * A preference that the featureUri attribute ties to a licensed feature.
 */
public interface FeatureGated {
    boolean isFeatureEnabled();
}
