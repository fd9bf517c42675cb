package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

/**
 * The terms and privacy links that the EULA screen shows, from the configuration.
 */
public class EulaUrls {

    private final Context context;
    private String eulaUrl;
    private String privacyUrl;

    public EulaUrls(Context context) {
        this.context = context;
        eulaUrl = getEulaUrl(context);
        privacyUrl = getPrivacyUrl(context);
    }

    public static String getEulaUrl(Context context) {
        return ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.EULA_TERMS_CONDITIONS_URL);
    }

    public static String getPrivacyUrl(Context context) {
        return ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.EULA_PRIVACY_POLICY_URL);
    }

    /** Reads the links again once the scheduler has reported the EULA on screen. */
    public void loadFrom(com.ixsarix.utils.EulaScheduler scheduler) {
        Context context = scheduler.getContext();
        eulaUrl = getEulaUrl(context);
        privacyUrl = getPrivacyUrl(context);
    }

    public String getEulaUrl() {
        return eulaUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getLicenseAgreementUrl() {
        return eulaUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyUrl;
    }

    /** Reads the links again from the configuration. */
    public void load(com.ixsarix.utils.EulaScheduler scheduler) {
        eulaUrl = getEulaUrl(context);
        privacyUrl = getPrivacyUrl(context);
    }
}
