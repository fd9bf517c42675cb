package com.ixsarix.mls;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixsarix.dataStorage.DataStorage;
import com.zenrivio.wsstorage.SettingsStore;

/**
 * The MLS promotion's state: whether it is suppressed (the user already activated), dismissed by
 * the user, and the app version it compares with the one kept from before an upgrade.
 */
public final class MlsStateManager {

    private static final MlsStateManager INSTANCE = new MlsStateManager();

    private MlsStateManager() {
    }

    public static MlsStateManager getInstance() {
        return INSTANCE;
    }

    /** An activated user is not offered the promotion. */
    public boolean isSuppressed(Context context) {
        return DataStorage.getInstance(context).isActivated();
    }

    public boolean isDismissed(Context context) {
        return SettingsStore.getInstance(context).getBoolean("mls_promo_dismissed", false);
    }

    /** The installed app's version name ("" when unknown). */
    public String getCurrentVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
