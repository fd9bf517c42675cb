package com.zenrivio.license;

/**
 * Hears when the stored licence changes.
 */
public interface LicenseListener {
    void onLicenseChanged();
}
