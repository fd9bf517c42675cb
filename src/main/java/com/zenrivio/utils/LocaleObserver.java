package com.zenrivio.utils;

/**
 * Told when the device's language changes.
 */
public interface LocaleObserver {
    void onLocaleChanged();
}
