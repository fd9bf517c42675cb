package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * The app's state flags that the package's receivers keep: the EULA across an upgrade and the open
 * Wi-Fi alert that the Safe Wi-Fi app hands over. The EULA acceptance itself is kept by
 * RegistrationStorage.
 */
public class StateStorage {
    private static StateStorage sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private StateStorage(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("state.storage", Context.MODE_PRIVATE);
    }

    public static synchronized StateStorage getInstance(Context context) {
        if (null == sInstance || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new StateStorage(context);
        }
        return sInstance;
    }

    public boolean isEulaAccepted() {
        return RegistrationStorage.getInstance(mContext).isEulaAccepted();
    }

    public void setEulaPendingToUpgrade(boolean pending) {
        mPrefs.edit().putBoolean("eula_pending_to_upgrade", pending).apply();
    }

    /** The EULA was accepted in the legacy package this one replaced. */
    public boolean isLegacyEulaAccepted() {
        return mPrefs.getBoolean("legacy_eula_accepted", false);
    }

    public void setLegacyEulaAccepted(boolean accepted) {
        mPrefs.edit().putBoolean("legacy_eula_accepted", accepted).apply();
    }

    public boolean isOpenWifiAlertEnabled() {
        return mPrefs.getBoolean("open_wifi_alert_enabled", false);
    }

    public void setOpenWifiAlertEnabled(boolean enabled) {
        mPrefs.edit().putBoolean("open_wifi_alert_enabled", enabled).apply();
    }
}
