package com.zenrivio.vsm.impl;

import com.zenrivio.sdk.vsm.DependencyInjector;

/**
 * The module's one holder of what the client injected.
 */
public final class DependencyInjectorHolder {
    private static final DependencyInjectorHolder INSTANCE = new DependencyInjectorHolder();
    private final DependencyInjector injector = new CapabilityDependencyInjector();

    private DependencyInjectorHolder() {
    }

    public static DependencyInjectorHolder getInstance() {
        return INSTANCE;
    }

    public DependencyInjector getInjector() {
        return injector;
    }
}
