package com.zenrivio.fragments;

/**
 * The web security settings that the web security screen turns on and off as one.
 */
public interface WebProtectionSettings {
    void setProtectionEnabled(boolean enable);
}
