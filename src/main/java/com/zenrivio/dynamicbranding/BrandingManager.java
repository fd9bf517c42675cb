package com.zenrivio.dynamicbranding;

/**
 * The branding lookup of an upgrade: whether one is pending, and its run.
 */
public interface BrandingManager {
    /** 0: no branding upgrade is pending. */
    int getUpgradeState();

    void start(DynamicBrandingListener listener);

    void removeListener(DynamicBrandingListener listener);
}
