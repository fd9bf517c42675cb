package com.zenrivio.AppPrivacy.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.cloudscan.mc20.CloudScanSession;

import java.util.Locale;

/**
 * App privacy's front to the cloud scan: the server, locale, country and scan API go to the cloud
 * session; the enabled, action report and migration state are kept in its own preferences.
 */
public class AppPrivacyManager {
    private static AppPrivacyManager instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppPrivacyManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("ap_manager", Context.MODE_PRIVATE);
    }

    public static synchronized AppPrivacyManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrivacyManager(context.getApplicationContext());
        }
        return instance;
    }

    private CloudScanSession session() {
        return CloudScanClient.getInstance(context).getSession();
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
        com.zenrivio.AppPrivacy.cloudscan.FullScanManager.getInstance(context).scheduleOss(enabled);
        com.zenrivio.AppPrivacy.config.PrivacyConfigMgr.getInstance(context).onStatusChanged();
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    /** App privacy protects in real time: it is on and its real-time scan is on. */
    public boolean isProtectionEnabled() {
        return isEnabled() && isRealtimeScanEnabled();
    }

    public void enableActionReport() {
        prefs.edit().putBoolean("action_report", true).apply();
    }

    public void disableActionReport() {
        prefs.edit().putBoolean("action_report", false).apply();
    }

    public void enableEnhanceScan() {
        session().enableEnhancedScanApi();
    }

    public void disableEnhanceScan() {
        session().disableEnhancedScanApi();
    }

    public void setScanServer(CloudScanClient.ServerConfig config) {
        session().setServerConfig(config);
    }

    public void setActionServer(CloudScanClient.ServerConfig config) {
        prefs.edit().putString("action_url", config.url).putString("action_key", config.key).apply();
    }

    public void setCountry(String country) {
        session().setAffiliateId(country);
    }

    public void setLocale(Locale locale) {
        session().setLocale(locale);
    }

    public boolean isMigrated() {
        return prefs.getBoolean("migrated", false);
    }

    public void setMigrated(boolean migrated) {
        prefs.edit().putBoolean("migrated", migrated).apply();
    }

    /** The real-time scan and scheduled scan choices are kept by the app privacy config. */
    public boolean isRealtimeScanEnabled() {
        return com.zenrivio.AppPrivacy.config.AppPrivacyConfig.getInstance(context).isRealtimeScanEnabled();
    }

    public void setRealtimeScanEnabled(boolean enabled) {
        com.zenrivio.AppPrivacy.config.AppPrivacyConfig.getInstance(context).setRealtimeScanEnabled(enabled);
    }

    public com.zenrivio.AppPrivacy.config.ScanIntervalConfig getScanInterval() {
        return com.zenrivio.AppPrivacy.config.AppPrivacyConfig.getInstance(context).getScanInterval();
    }

    public void setScanInterval(com.zenrivio.AppPrivacy.config.ScanIntervalConfig config) {
        com.zenrivio.AppPrivacy.config.AppPrivacyConfig.getInstance(context).setScanInterval(config);
    }

    private final java.util.concurrent.CopyOnWriteArrayList<com.zenrivio.AppPrivacy.callback.PrivacyReputationListener> reputationListeners =
            new java.util.concurrent.CopyOnWriteArrayList<com.zenrivio.AppPrivacy.callback.PrivacyReputationListener>();

    public void registerListener(com.zenrivio.AppPrivacy.callback.PrivacyReputationListener listener) {
        if (listener != null) {
            reputationListeners.addIfAbsent(listener);
        }
    }

    public void unregisterListener(com.zenrivio.AppPrivacy.callback.PrivacyReputationListener listener) {
        reputationListeners.remove(listener);
    }

    /** The app's reputation as last received from the cloud, or null. */
    public com.zenrivio.cloudscan.mc20.AppReputation getReputation(String pkgName) {
        return com.zenrivio.cloudscan.mc20.ReputationStoreFactory.getInstance(context).getAppReputation(pkgName);
    }

    /** The ad libraries the app's reputation names, or null. */
    public java.util.List<com.zenrivio.cloudscan.mc20.AdLibrary> getRiskyLibs(String pkgName) {
        com.zenrivio.cloudscan.mc20.AppReputation reputation = getReputation(pkgName);
        return reputation == null ? null : reputation.riskyLibs;
    }

    /** Asks the cloud again about the app; its new reputation goes to the reputation listeners. */
    public void requestReputationUpdate(String pkgName) {
        com.zenrivio.cloudscan.mc20.CloudScanRegistry.ScanOptions options = new com.zenrivio.cloudscan.mc20.CloudScanRegistry.ScanOptions();
        options.forceUpdate = true;
        com.zenrivio.cloudscan.mc20.CloudScanManager.getInstance(context).getCloudScanService().scan(
                java.util.Collections.singletonList(pkgName), options, new com.zenrivio.cloudscan.mc20.CloudScanRegistry.TaskListener() {
                    @Override
                    public void onTaskFinished(int code) {
                    }

                    @Override
                    public void onAppResult(int code, String pkg, com.zenrivio.cloudscan.mc20.AppResult result) {
                        if (result != null && result.reputation != null) {
                            java.util.List<com.zenrivio.cloudscan.mc20.AppReputation> list =
                                    java.util.Collections.singletonList(result.reputation);
                            for (com.zenrivio.AppPrivacy.callback.PrivacyReputationListener l : reputationListeners) {
                                l.onPrivacyReputationChanged(list);
                            }
                        }
                    }
                });
    }

    /** The apps are gone from the device. */
    public void notifyReputationRemoved(java.util.List<String> pkgNames) {
        for (com.zenrivio.AppPrivacy.callback.PrivacyReputationListener l : reputationListeners) {
            l.onPrivacyReputationRemoved(pkgNames);
        }
    }

    /** The observer hears each change of the app privacy choices. */
    public void addObserver(com.zenrivio.AppPrivacy.config.AppPrivacyObserver observer) {
        com.zenrivio.AppPrivacy.config.AppPrivacyConfig.getInstance(context).addObserver(observer);
    }

    public void removeObserver(com.zenrivio.AppPrivacy.config.AppPrivacyObserver observer) {
        com.zenrivio.AppPrivacy.config.AppPrivacyConfig.getInstance(context).removeObserver(observer);
    }

    public void setScanServer(com.zenrivio.cloudscan.mc20.CloudScanManager.CloudServerInfo server) {
        setScanServer(serverConfig(server));
    }

    public void setActionServer(com.zenrivio.cloudscan.mc20.CloudScanManager.CloudServerInfo server) {
        setActionServer(serverConfig(server));
    }

    private static CloudScanClient.ServerConfig serverConfig(com.zenrivio.cloudscan.mc20.CloudScanManager.CloudServerInfo server) {
        CloudScanClient.ServerConfig config = new CloudScanClient.ServerConfig();
        config.url = server.url;
        config.key = server.key;
        return config;
    }
}
