package com.zenrivio.license;

import android.content.Context;

import com.ixsarix.dataStorage.AAFeatureConfig;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The licence as stored by ConfigManager (set there by the server's commands), its features, and
 * the listeners that hear of its changes.
 */
public class LicenseManager implements com.zenrivio.license.FeatureConfig {
    private static final SnapshotList<LicenseListener> sListeners = new SnapshotArrayList<LicenseListener>();
    /** The application each listener was added in: a licence change is told to that app's listeners. */
    private static final Map<LicenseListener, Context> sListenerApps =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<LicenseListener, Context>());
    private static final Map<String, FeatureConfig> FEATURES = new HashMap<String, FeatureConfig>();
    private static int sLastType = -1;
    private static long sLastExpiry = -1;

    static {
        FEATURES.put("vsm", MSSComponentConfig.EVSM);
        FEATURES.put("sa", MSSComponentConfig.ESiteAdvisor);
        FEATURES.put("wp", MSSComponentConfig.ESiteAdvisor);
        FEATURES.put("wifi_protection", MSSComponentConfig.EWiFiProtection);
        FEATURES.put("aa", AAFeatureConfig.EEnabled);
        FEATURES.put("lock", WSFeatureConfig.ELock_Device);
        FEATURES.put("wipe", WSFeatureConfig.EWipe_PIM);
        FEATURES.put("track", WSFeatureConfig.ETrack_Location);
        FEATURES.put("mugshot", WSFeatureConfig.EMugshot);
        FEATURES.put("sync", WSFeatureConfig.EBackup_Contacts);
        FEATURES.put("recovery", WSFeatureConfig.ERestore_Contacts);
    }

    private final Context mContext;

    public LicenseManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static LicenseManager getInstance(Context context) {
        return new LicenseManager(context);
    }

    public int getLicenseType() {
        return ConfigManager.getInstance(mContext).getLicenseTypeSafe();
    }

    @Override
    public int getStatus() {
        return getLicenseType();
    }

    @Override
    public int getSubscriptionState() {
        long expiry = getExpiryTime();
        return expiry > 0 && expiry < System.currentTimeMillis() ? 1 : 0;
    }

    /** The edition the licence was of: 1 trial, 2 free, 0 paid (the default until the server says). */
    public int getProductType() {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(mContext).getInt("product_type", 0);
    }

    public long getExpiryTime() {
        return ConfigManager.getInstance(mContext).getLicenseExpiry();
    }

    /**
     * Whether the licence enables the named feature; an unknown name is not enabled.
     */
    public boolean isFeatureEnabled(String feature) {
        FeatureConfig config = FEATURES.get(feature);
        return null != config && config.isEnabled(mContext);
    }

    /**
     * Whether the named feature is offered with this licence (shown, even if not enabled); an
     * unknown name is not available.
     */
    public boolean isAvailable(String feature) {
        FeatureConfig config = FEATURES.get(feature);
        return null != config && config.isDisplayed(mContext);
    }

    public void addListener(LicenseListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
        sListenerApps.put(listener, mContext);
    }

    public void removeListener(LicenseListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Re-reads the stored licence and tells the listeners if it differs from the last one seen.
     */
    public void refresh() {
        if (updateLast(mContext)) {
            notifyListeners(mContext);
        }
    }

    /**
     * The app was updated: the listeners re-check what the licence gives.
     */
    public void notifyAppUpdate() {
        updateLast(mContext);
        notifyListeners(mContext);
    }

    public static void notifyLicenseChanged(Context context) {
        updateLast(context);
        notifyListeners(context.getApplicationContext());
    }

    private static synchronized boolean updateLast(Context context) {
        ConfigManager cm = ConfigManager.getInstance(context);
        int type = cm.getLicenseTypeSafe();
        long expiry = cm.getLicenseExpiry();
        boolean changed = type != sLastType || expiry != sLastExpiry;
        sLastType = type;
        sLastExpiry = expiry;
        return changed;
    }

    private static void notifyListeners(Context app) {
        for (final LicenseListener listener : sListeners.getSnapshot()) {
            if (sListenerApps.get(listener) != app) {
                continue;
            }
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLicenseChanged();
                }
            });
        }
    }

    /** A feature the licence knows is shown, as a premium one while it is not enabled. */
    public boolean isFeatureVisible(String feature) {
        return FEATURES.containsKey(feature);
    }

    public boolean isFeaturePremium(String feature) {
        return isFeatureVisible(feature) && !isFeatureEnabled(feature);
    }

    static {
        // The find-device status entry's feature (its pane of locate, lock, wipe, Track SIM).
        FEATURES.put("dp_mainpage", WSFeatureConfig.EMainMenu_SecurePhone);
        // The backup status entry's feature (its pane of backup, restore, wipe all).
        FEATURES.put("md_mainpage", WSFeatureConfig.EMainMenu_BackupData);
    }

    /**
     * Starts what the licence in force runs: its listeners (the features' components) are told the
     * licence again, as after an update.
     */
    public void startServices() {
        notifyAppUpdate();
    }

    private String featureName;

    /** The feature that this instance is asked about (a help or settings screen's own). */
    public void setFeatureName(String name) {
        featureName = name;
    }

    static {
        // The app privacy status entry's feature (its privacy pane), on with app privacy.
        FEATURES.put("privacy_mainpage", AAFeatureConfig.EEnabled);
        // The scan status entry's feature: on with the scan feature.
        FEATURES.put("vsm_mainpage", com.ixsarix.dataStorage.VSMFeatureConfig.EEnabled);
        // The web security status entry's feature (its pane of web and Wi-Fi protection).
        FEATURES.put("sa_mainpage", MSSComponentConfig.ESiteAdvisor);
    }

    /**
     * Asks the licence server for this device's licence, off the UI thread, and records that it was
     * asked; what it grants comes through the stored licence.
     */
    public void checkLicense() {
        final Context context = mContext;
        com.zenrivio.android.concurrent.BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                com.zenrivio.oobe.LicenseActivator.getInstance(context).activate();
                com.zenrivio.wsstorage.SettingsStore.getInstance(context).putBoolean("license_checked", true);
                refresh();
            }
        });
    }

    @Override
    public int getSubType() {
        return ConfigManager.getInstance(mContext).getIntConfig(ConfigManager.Configuration.LAST_PAYMENT_TYPE);
    }

    /**
     * 4 where payment is off (PAYMENT_ENABLED), 2 where the free licence turns features on
     * (freemium), else the subscription mode.
     */
    @Override
    public int getPaymentMode() {
        ConfigManager config = ConfigManager.getInstance(mContext);
        if (!config.getBoolConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
            return 4;
        }
        return 0 != config.getMssFreeEnum() ? 2 : getSubscriptionMode();
    }

    /** 1 while a paid licence (type 1, 3 or 4) runs, 0 for a free or trial one or one run out. */
    @Override
    public int getSubscriptionMode() {
        int type = getLicenseType();
        return (1 == type || 3 == type || 4 == type) && 0 == getSubscriptionState() ? 1 : 0;
    }
}
