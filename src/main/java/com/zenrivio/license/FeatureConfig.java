package com.zenrivio.license;

/**
 * The licence as the payment screens read it.
 */
public interface FeatureConfig {
    int getLicenseType();

    long getExpiryTime();

    /** 1: the subscription has run out and is to be renewed; 0: it runs. */
    int getSubscriptionState();

    boolean isFeatureEnabled(String feature);
}
