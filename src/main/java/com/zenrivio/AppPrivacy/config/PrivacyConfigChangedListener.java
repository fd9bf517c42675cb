package com.zenrivio.AppPrivacy.config;

/** Told the key of each app privacy setting that changes ("apconfig_status": on or off; "apconfig_oas_status": the real-time scan). */
public interface PrivacyConfigChangedListener {
    void onConfigChanged(String prefKey);
}
