/*
 * Switches WiFi protection on or off according to the license and settings, and schedules WiFi
 * telemetry batches. initialize copies the ARP and neighbour-spoofing detection intervals into SDK
 * storage and sets up the UI helper and telemetry store. It also registers this object for license
 * changes and for changes to the "wifi.settings" storage. License callbacks, reset, the end of
 * initialize, and changes to the WiFiprotection key all go through onLicenseChanged.
 * onLicenseChanged starts protection, reschedules telemetry and sets the share threshold when the
 * "wp" feature and web protection are both on, and stops protection otherwise.
 */
package com.zenrivio.wifi;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.android.storage.NamedPrefStorage;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.utils.BatchScheduleUtils;
import com.zenrivio.wifi.config.WifiConfigValues;
import com.zenrivio.wifi.telemetry.data.TelemetryStore;
import com.zenrivio.wifi.telemetry.service.TelemetryWorker;
import com.zenrivio.wifi.ui.WifiUiHelper;
import com.zenrivio.wifi.util.WifiUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexJob;

public class WiFiSecurityComponent implements ComponentLifecycle,
        ConfigFile.Listener, LicenseListener {
    private final Context context;

    @Override
    public String getName() {
        return "wifi-security";
    }

    private ConfigFile settingsStorage;

    /**
     * attrs is not used; only the application context is kept.
     */
    public WiFiSecurityComponent(Context context, AttributeSet attrs) {
        Logger.debug("WiFiSecurityComponent", "WiFiSecurityComponent constructor");
        this.context = context.getApplicationContext();
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void initialize() {
        Logger.debug("WiFiSecurityComponent", "initialize");

        int arpDetectionInterval = ConfigManager.getInstance(context).getIntConfig(ConfigManager.Configuration.WIFI_SECURITY_OAS_ARP_INTERVAL);
        int nsDetectionInterval = ConfigManager.getInstance(context).getIntConfig(ConfigManager.Configuration.WIFI_SECURITY_OAS_NS_INTERVAL);
        // Each interval is written with its own editor and commit, and each call resolves the SDK
        // storage again through getSdkStorage.
        getSdkStorage().edit().putInt("oas.detection.arp.interval", arpDetectionInterval).commit();
        getSdkStorage().edit().putInt("oas.detection.neighbor.spoofing.interval", nsDetectionInterval).commit();

        final WifiUiHelper wifiUiHelper = new WifiUiHelper(context);
        wifiUiHelper.setup();

        LicenseManager licManager = new LicenseManager(context);
        licManager.addListener(this);

        ConfigStorage store = new ConfigStorage(context);
        // Keeps the settings storage in a field and listens to it, so onStorageChanged can react
        // to the WiFiprotection key.
        settingsStorage = (ConfigFile) store.getStorage("wifi.settings");
        settingsStorage.addListener(this);

        TelemetryStore telemetryStore = new TelemetryStore(context);
        telemetryStore.init();

        scheduleTelemetry();

        // Applies the current license state once at start, because the registered listeners only
        // fire on later changes.
        onLicenseChanged();
    }

    /**
     * Returns true only for a NamedPrefStorage whose "mfe.wifi" entry is true; any other storage
     * type, or an absent key, gives false.
     */
    private boolean isWifiLicenseEnabled(ConfigFile storage) {
        return (storage instanceof NamedPrefStorage)
                && storage.getBoolean("mfe.wifi", false);
    }

    /**
     * Uses the "wifi.sdk.license" storage when it carries the WiFi license flag, and otherwise
     * falls back to "wifi.sdk.storage".
     */
    private ConfigFile getSdkStorage() {
        ConfigStorage store = new ConfigStorage(context);
        ConfigFile storage = (ConfigFile) store.getStorage("wifi.sdk.license");
        if (isWifiLicenseEnabled(storage)) {
            return storage;
        }
        return (ConfigFile) store.getStorage("wifi.sdk.storage");
    }

    /**
     * Returns without scheduling anything while telemetry is turned off in settings.
     */
    private void scheduleTelemetry() {
        boolean telemetryEnabled = SettingsStore.getInstance(context).isTelemetryEnabled();

        if(!telemetryEnabled){
            return;
        }

        long nextBatchTime = BatchScheduleUtils.getNextBatchTime(context);

        // The delay passed in is the next batch time minus the current time, both in milliseconds.
        JobScheduler2.schedule(context, TelemetryWorker.class,
                QuaveVexJob.WIFI_TELEMETRY_TRIGGER_BATCH_SCHEDULER_JOBID.getId(),
                nextBatchTime - System.currentTimeMillis(), false, false);
    }

    @Override
    public void reset() {
        onLicenseChanged();
    }

    @Override
    public void onLicenseChanged() {
        try {
            if (isWifiProtectionEnabled()) {
                scheduleTelemetry();
                WifiHelper.getInstance(context).startProtection();
                if(WifiUtils.isWifiShareSupported(context)){
                    // The share threshold defaults to 1 when no "wifi_share_threshold" value is
                    // configured.
                    int shareWifiValue = WifiConfigValues.getInt(context, "wifi_share_threshold", 1);
                    ShareManager.getInstance(context).setThreshold("wifi_share",shareWifiValue);
                }
            } else {
                WifiHelper.getInstance(context).stopProtection();
            }
        } catch (Exception e) {
            // Any exception while starting or stopping protection is logged at debug level and
            // swallowed, so license and storage callbacks do not throw.
            Logger.debug("WiFiSecurityComponent", "failed", e);
        }
    }

    private boolean isWifiProtectionEnabled() {
        return (new LicenseManager(context)
                .isFeatureEnabled("wp") && SettingsStore.getInstance(context).isWebProtectionOn());
    }

    @Override
    public void onStorageChanged(ConfigFile storage, String key) {
        if (Logger.isLoggable("WiFiSecurityComponent", Log.DEBUG)) {
            Logger.debug("WiFiSecurityComponent", "onStorageChanged storage: "
                    + storage.getName() + ", key: " + key);
        }

        // Only the WiFiprotection key re-evaluates protection; other keys are only logged.
        if ("WiFiprotection".equals(key)) {
            onLicenseChanged();
        }
    }
}
