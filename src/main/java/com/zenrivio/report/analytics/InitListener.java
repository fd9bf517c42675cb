package com.zenrivio.report.analytics;

/**
 * Hears that the analytics library is initialized.
 */
public interface InitListener {
    void onInitialized();
}
