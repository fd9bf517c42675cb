package com.zenrivio.vsm.impl;

import com.zenrivio.sdk.vsm.DependencyInjector;

/**
 * The module's one holder of what the client injected (b() the holder, a() the injector).
 */
public final class b {
    private static final b INSTANCE = new b();
    private final DependencyInjector injector = new CapabilityDependencyInjector();

    private b() {
    }

    public static b b() {
        return INSTANCE;
    }

    public DependencyInjector a() {
        return injector;
    }
}
