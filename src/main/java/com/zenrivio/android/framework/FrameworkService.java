package com.zenrivio.android.framework;

/**
 * A service of the framework that features name as what they depend on.
 */
public interface FrameworkService {
}
