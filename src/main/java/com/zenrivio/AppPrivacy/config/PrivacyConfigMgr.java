package com.zenrivio.AppPrivacy.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.AppPrivacy.sdk.Constants;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app privacy settings as the SDK entry reads them: on/off is the privacy manager's, the
 * real-time scan and the scheduled scan are the privacy config's; the risk level, end protection,
 * upgraded and downloaded-apps-only choices are kept here.
 */
public class PrivacyConfigMgr {
    static final String KEY_STATUS = "apconfig_status";
    static final String KEY_OAS_STATUS = "apconfig_oas_status";
    private static PrivacyConfigMgr instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final CopyOnWriteArrayList<PrivacyConfigChangedListener> listeners =
            new CopyOnWriteArrayList<PrivacyConfigChangedListener>();

    private PrivacyConfigMgr(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("ap_sdk_config", Context.MODE_PRIVATE);
    }

    public static synchronized PrivacyConfigMgr getInstance(Context context) {
        if (instance == null) {
            instance = new PrivacyConfigMgr(context.getApplicationContext());
        }
        return instance;
    }

    /** Writes the defaults the first time. */
    public void init() {
        if (!prefs.contains("risk_level")) {
            prefs.edit().putInt("risk_level", Constants.PRIVACY_RISK_LEVEL_MEDIUM)
                    .putBoolean("end_protection", true).apply();
        }
    }

    public boolean registerConfigChangedListener(PrivacyConfigChangedListener listener) {
        return listener != null && listeners.addIfAbsent(listener);
    }

    public boolean unregisterConfigChangedListener(PrivacyConfigChangedListener listener) {
        return listeners.remove(listener);
    }

    /** App privacy was turned on or off (wherever it was set): the listeners hear "apconfig_status". */
    public void onStatusChanged() {
        for (PrivacyConfigChangedListener l : listeners) {
            l.onConfigChanged(KEY_STATUS);
        }
    }

    /** The real-time scan was turned on or off: the listeners hear "apconfig_oas_status". */
    public void onOasStatusChanged() {
        for (PrivacyConfigChangedListener l : listeners) {
            l.onConfigChanged(KEY_OAS_STATUS);
        }
    }

    public boolean isEnabled() {
        return AppPrivacyManager.getInstance(context).isEnabled();
    }

    public void setEnable(boolean enable) {
        AppPrivacyManager.getInstance(context).setEnabled(enable);
    }

    public boolean isOasEnabled() {
        return AppPrivacyConfig.getInstance(context).isRealtimeScanEnabled();
    }

    public boolean setOasEnable(boolean enable) {
        AppPrivacyConfig.getInstance(context).setRealtimeScanEnabled(enable);
        return true;
    }

    public PrivacyOssConfig getOssConfig() {
        ScanIntervalConfig interval = AppPrivacyConfig.getInstance(context).getScanInterval();
        return new PrivacyOssConfig(interval.intervalIndex, interval.weekDay, interval.startTime);
    }

    /** An invalid config is refused. */
    public boolean setOssConfig(PrivacyOssConfig config) {
        if (config == null || !PrivacyOssConfig.isValid(config)) {
            return false;
        }
        AppPrivacyConfig.getInstance(context).setScanInterval(
                new ScanIntervalConfig(config.interval, config.triggerDate, (int) config.triggerTime));
        return true;
    }

    /** Scans started on demand look at the downloaded apps only. */
    public void setODSScanDownloadedAppsOnly(boolean downloadedOnly) {
        prefs.edit().putBoolean("ods_downloaded_only", downloadedOnly).apply();
    }

    public int getRiskLevel() {
        return prefs.getInt("risk_level", Constants.PRIVACY_RISK_LEVEL_MEDIUM);
    }

    /** Levels outside good..high are refused. */
    public boolean setRiskLevel(int level) {
        if (level < Constants.PRIVACY_RISK_LEVEL_GOOD || level > Constants.PRIVACY_RISK_LEVEL_HIGH) {
            return false;
        }
        prefs.edit().putInt("risk_level", level).apply();
        return true;
    }

    public boolean isEndProtectionEnabled() {
        return prefs.getBoolean("end_protection", true);
    }

    public boolean isUpgraded() {
        return prefs.getBoolean("upgraded", false);
    }

    public void setUpgraded(boolean upgraded) {
        prefs.edit().putBoolean("upgraded", upgraded).apply();
    }
}
