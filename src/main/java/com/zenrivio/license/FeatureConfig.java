package com.zenrivio.license;

/**
 * The licence as the payment screens read it.
 */
public interface FeatureConfig {
    int getLicenseType();

    /** Asks the server for the licence again. */
    void refresh();

    /** The licence's status, as its type code (3 and 4: a licence no longer active). */
    int getStatus();

    long getExpiryTime();

    /** 1: the subscription has run out and is to be renewed; 0: it runs. */
    int getSubscriptionState();

    void addListener(LicenseListener listener);

    void removeListener(LicenseListener listener);

    /** The payment the licence came from (1: a trial), as the server last reported it. */
    int getSubType();

    boolean isFeatureEnabled(String feature);

    /** How the product is sold: 4 it takes no payment, 2 freemium, else its subscription mode. */
    int getPaymentMode();

    /** 1 while a paid licence runs (not run out), else 0. */
    int getSubscriptionMode();
}
