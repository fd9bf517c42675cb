package com.zenrivio.AppPrivacy.config;

/** Hears each change of the app privacy choices (real-time scan, scheduled scan interval). */
public interface AppPrivacyObserver {
    void onPrivacyChanged(String msg);
}
