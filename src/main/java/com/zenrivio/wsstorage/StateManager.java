package com.zenrivio.wsstorage;

import android.content.Context;

import com.ixsarix.dataStorage.DataStorage;

/**
 * The anti-theft settings that the device admin and its prompt read: lock when the admin is
 * turned off, camera capture on wrong unlocks, whether the admin prompt was shown.
 */
public class StateManager {
    private static StateManager sInstance;

    private final Context mContext;
    private final DataStorage mStorage;

    private StateManager(Context context) {
        mContext = context.getApplicationContext();
        mStorage = DataStorage.getInstance(mContext);
    }

    public static synchronized StateManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new StateManager(context);
        }
        return sInstance;
    }

    public boolean shouldLockOnAdminDisable() {
        return ConfigManager.getInstance(mContext).getBoolConfig(ConfigManager.Configuration.LOCK_ON_DA_DISABLE);
    }

    public boolean isCaptureCamEnabled() {
        return mStorage.isCaptureCamEnabled();
    }

    public boolean isMugshotEnabled() {
        return mStorage.getBoolean("mugshot_enabled", true);
    }

    /** Wrong unlocks before a photo is taken. */
    public int getCaptureCamAttempts() {
        return mStorage.getLockAttempts();
    }

    public boolean shouldShowDeviceAdmin() {
        return !mStorage.getBoolean("device_admin_prompt_shown", false);
    }

    public void setDeviceAdminPromptShown(boolean shown) {
        mStorage.putBoolean("device_admin_prompt_shown", shown);
    }

    /** How often the MLS promotion was shown (kept with the settings). */
    public int getMlsPromoDisplayCount() {
        return SettingsStore.getInstance(mContext).getMlsPromoDisplayCount();
    }

    public void setMlsPromoDisplayCount(int count) {
        SettingsStore.getInstance(mContext).setMlsPromoDisplayCount(count);
    }

    /** Analytics reports may be sent from now on (set by the start-up task before reporting starts). */
    public void prepareAnalyticsReporting() {
        mStorage.putBoolean("analytics_reporting_prepared", true);
    }

    /** The user chose to stay on a network the spoofing alert warned about. */
    public void setRemainConnected(boolean remain) {
        mStorage.putBoolean("remain_connected", remain);
    }
}
