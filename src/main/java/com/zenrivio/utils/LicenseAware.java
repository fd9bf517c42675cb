package com.zenrivio.utils;

/** A part that follows the licence: told on each licence change. */
public interface LicenseAware {
    void onLicenseChanged();
}
