package com.zenrivio.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The action that opens each feature, by feature key (what a purchase made for a premium feature
 * goes on to).
 */
public final class FeatureActionRegistry {
    private static final FeatureActionRegistry sInstance = new FeatureActionRegistry();

    private final Map<String, String> actions = new HashMap<String, String>();

    private FeatureActionRegistry() {
    }

    public static FeatureActionRegistry getInstance() {
        return sInstance;
    }

    /** null for a feature with no action known. */
    public synchronized String getAction(String featureKey) {
        return actions.get(featureKey);
    }
}
