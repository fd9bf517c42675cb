package com.ixsarix.mls;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixsarix.dataStorage.DataStorage;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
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

    /**
     * The promotion's display state: 0 not yet due, 1 due after the first sessions, 2 shown,
     * 3 counting sessions after a display, 4 due again, 5 over.
     */
    public int getDisplayState(Context context) {
        return SettingsStore.getInstance(context).getMlsDisplayState();
    }

    /** The threats the device holds now (-1 when the threat manager is not running). */
    public int getThreatCount(Context context) {
        ThreatManager manager = (ThreatManager) SdkManager.getInstance(context).getService("sdk:ThreatMgr");
        return manager == null ? -1 : manager.getThreatCount();
    }

    /** The promotion is due again (state 4) for a user who neither activated nor dismissed it. */
    public boolean shouldDisplayBanner(Context context) {
        return getDisplayState(context) == 4 && !isSuppressed(context) && !isDismissed(context);
    }

    /** A finished scan may open the promotion while it is due (state 1 or 4). */
    public boolean isBannerEligible(Context context) {
        int state = getDisplayState(context);
        return state == 1 || state == 4;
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
