package com.zenrivio.android.sdk;

import android.util.Pair;

import com.zenrivio.android.framework.FrameworkService;

import java.util.Collection;

/**
 * A feature of the SDK: the framework services it needs, by name, and the items it deposits with
 * the framework, by type ("mfe.component", "mfe.storage", ...).
 */
public interface FeatureBuilder {
    Collection<Pair<String, Class<? extends FrameworkService>>> getDependentServices();

    Collection<Object> getDepositedItems(String type);
}
