package com.zenrivio.vsm.config;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * The scan screens' feature switches, read from the product customization.
 */
public final class ConfigFlags {
    private ConfigFlags() {
    }

    public static boolean isQuarantineEnabled(Context context) {
        return Customization.getInstance(context).isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SUPPORT_QUARANTINE);
    }

    private static final MutableLiveData<Boolean> autoScanFlag = new MutableLiveData<Boolean>();
    private static final MutableLiveData<Boolean> settingsFlag = new MutableLiveData<Boolean>();

    private static MediatorLiveData<Boolean> anyFlag;

    /**
     * Changes with any of the flags; its value is the flag that changed last. Called on the main
     * thread.
     */
    public static synchronized LiveData<Boolean> getInstance() {
        if (anyFlag == null) {
            anyFlag = new MediatorLiveData<Boolean>();
            anyFlag.addSource(autoScanFlag, anyFlag::setValue);
            anyFlag.addSource(settingsFlag, anyFlag::setValue);
        }
        return anyFlag;
    }

    /** Whether the automatic protection is fully on; changes with the auto scan switches. */
    public static LiveData<Boolean> getAutoScanFlag() {
        return autoScanFlag;
    }

    /** Whether the scan settings are read-only ("SettingsReadonly"); changes with the settings. */
    public static LiveData<Boolean> getSettingsFlag() {
        return settingsFlag;
    }

    public static void initialize(Context context) {
        update(ConfigStore.getInstance(context));
    }

    static void update(ConfigStore store) {
        boolean autoScan = store.getAutoScanState() == 0;
        if (!Boolean.valueOf(autoScan).equals(autoScanFlag.getValue())) {
            autoScanFlag.postValue(autoScan);
        }
        boolean readonly = store.getBoolean("SETTINGS", "SettingsReadonly", false);
        if (!Boolean.valueOf(readonly).equals(settingsFlag.getValue())) {
            settingsFlag.postValue(readonly);
        }
    }

    public static boolean isSmsScanEnabled(Context context) {
        return Customization.getInstance(context).isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN);
    }

    /** The priority of the app's background loader threads. */
    public static int getThreadPriority() {
        return Thread.NORM_PRIORITY - 1;
    }
}
