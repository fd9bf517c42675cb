/*
 * Wires the virus-scan feature into the app and switches it on or off with the license. The
 * constructor picks an SDK builder, and initialize() hands it to the SDK manager before the
 * component registers for license, locale and config changes. onLicenseChanged() is then called at
 * once, so the current license state applies without waiting for a change event. A valid license
 * enables the SDK, runs the first-run or upgrade handling, starts the monitors, cloud scan,
 * infection reporting and the malware service, and applies the PUP filter. An invalid license
 * stops the same pieces and asks the malware service to stop itself.
 */
package com.zenrivio.vsm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.attributes.AttributeReader;
import com.zenrivio.android.attributes.ComponentAttributes;
import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.storage.SettingsStorage;
import com.zenrivio.android.storage.StorageItem;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.broadcast.MMSSystemBroadcastListencerService;
import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.cloudscan.mc20.CloudScanSession;
import com.zenrivio.cloudscan.mc20.CloudScanUtils;
import com.zenrivio.dsf.scan.impl.ScanManager;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.malware.MalwareService;
import com.zenrivio.mcs.engine.InfectionReportManager;
import com.zenrivio.mcs.engine.McsEnv;
import com.zenrivio.perf.PerformanceMonitor;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.utils.LocaleManager;
import com.zenrivio.utils.LocaleObserver;
import com.zenrivio.utils.ScheduleUtils;
import com.zenrivio.utils.ThreatNotificationUtils;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.utils.VsmStateManager;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.config.ConfigUtils;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.VsmProfile;
import com.zenrivio.vsm.endprotection.EndProtectionManager;
import com.zenrivio.vsm.monitor.MonitorManager;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkBuilder;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsm.sdk.TrustedThreatManager;
import com.zenrivio.vsm.storage.VsmPreferences;
import com.zenrivio.vsmandroid.SeparateLogManager;
import com.zenrivio.vsmandroid.StatusNotificationManager;
import com.zenrivio.wsstorage.WSConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class VSMComponent implements
        ComponentLifecycle, SettingsStorage.OnStorageChangeListener, LicenseListener, LocaleObserver {

    protected final Context context;
    /**
     * Used as the threshold in fixConfigDefaults() and as the fallback from getAppVersionCode(),
     * so a missing or unparsable stored version code counts as at least this version.
     */
    private final int defaultVersionCode = 430002;
    private final SdkBuilder sdkBuilder;
    /**
     * Static, so it is shared by every instance in the process and survives re-creation of the
     * component; it records whether the last license check was valid, so the threat notification
     * is shown only when the state turns valid.
     */
    private static boolean licenseValid = false;

    /**
     * The original context is passed to createBuilder() because its class loader loads the builder
     * class; only the application context is kept, so the component does not hold an activity.
     */
    public VSMComponent(final Context context, final AttributeSet xmlAttrs) {
        Tracer.debug("VSMComponent", "VSMComponent");

        this.context = context.getApplicationContext();
        sdkBuilder = createBuilder(context, xmlAttrs);
    }

    @Override
    public void initialize() {
        Tracer.debug("VSMComponent", "initialize");

        // The SDK is initialized before any listener is registered, because onLicenseChanged()
        // below looks up SDK managers such as the threat manager.
        SdkManager.getInstance(context).initialize(sdkBuilder);

        new LicenseManager(context).addListener(this);
        LocaleManager.getInstance(context).registerLocaleObserver(this);
        // Applies the current license state now; later changes arrive through the listener
        // registered above.
        onLicenseChanged();

        // The listener is registered only when the storage item is a SettingsStorage, so telemetry
        // changes in vsm.cfg reach onStorageChanged() only in that case.
        StorageItem configFile = new ConfigStorage(context).getStorage("vsm.cfg");
        if (configFile instanceof SettingsStorage) {
            ((SettingsStorage)configFile).registerOnStorageChangeListener(this);
        }
    }

    /*
     * Clears all user data from the SDK.
     */
    @Override
    public void reset() {
        Tracer.debug("VSMComponent", "clearUserData");

        // Wipes stored configuration and preferences first; the threat lists, schedules, cloud
        // cache and profile are cleared after that.
        ConfigStore.getInstance(context).clear();
        VsmPreferences.clear(context);
        ((SettingsStorage)new ConfigStorage(context)
                .getStorage("asf.storage")).reset();

        // Each manager is looked up through the SDK and may be absent, so it is cleared only when
        // it is found.
        ThreatManager tMgr = (ThreatManager) SdkManager
                .getInstance(context).getManager("sdk:ThreatMgr");
        if (tMgr != null) {
            tMgr.clearThreats();
        }

        TrustedThreatManager tMgr3 = (TrustedThreatManager) SdkManager.getInstance(context)
                .getManager("sdk:TrustedThreatMgr");
        if (tMgr3 != null) {
            tMgr3.clear();
        }

        // Schedules are rebuilt because the configuration they were based on has just been
        // cleared.
        ScheduleUtils.reschedule(context);

        // Clear MC2.0 cloud scan cache
        CloudScanClient.getInstance(context).getCache().clear();
        VsmProfile.reset(context);
    }

    @Override
    public void onLicenseChanged() {
        Tracer.debug("VSMComponent", "onLicenseChanged");

        LicenseManager licenseManager = new LicenseManager(context);
        if (licenseManager.isFeatureEnabled("vsm")) {
            Tracer.debug("VSMComponent", "License is valid.");

            // The SDK is enabled before the service manager and monitors start, since those depend
            // on it.
            SdkManager.getInstance(context).setEnabled(true);
            VsmServiceManager.getInstance(context).start();

            ConfigStore cfg = ConfigStore.getInstance(context);
            if (cfg.getBoolean("SETTINGS", "SeparateLog", false)) {
                SeparateLogManager rptMgr = SeparateLogManager.getInstance(context);
                if (rptMgr != null) {
                    rptMgr.start();
                }
            }

            // Handles first run, upgrade and legacy upgrade before the monitor starts; see
            // handleRunState().
            handleRunState();
            VsmMonitor.getInstance(context).start();
            
            if(!VsmPreferences.getBoolean(context, "oas_enable_toast_suppressed", false) &&
                    !VsmPreferences.getBoolean(context, "oas_enable_toast_shown", false)) {
                String part1 = context.getString(R.string.vsm_auto_scan_status);
                String part2 = context.getString(R.string.state_on);
                VsmPreferences.putString(context, "oas_enable_toast_shown", Boolean.toString(true));
            }
            VsmStateManager.getInstance(context).setAutoUpdate(WSConfigManager.getInstance(context).isAutoUpdateEnabled());

            ThreatManager tMgr = (ThreatManager) SdkManager.getInstance(context)
                    .getManager("sdk:ThreatMgr");

            // Because licenseValid is still false here on the first valid check, and on a change
            // from invalid, existing threats are announced once; repeated valid checks skip the
            // notification.
            if (!licenseValid && tMgr != null) {
                if (tMgr.getThreatCount() > 0)
                    ThreatNotificationUtils.showThreatNotification(context, false);
            }
            enableEndProtection();
            
            MonitorManager.getInstance(context).start(); 
            
            configureCloudScan();
            // Configure Signature update telemetry
            configureInfectionReport();

            StatusNotificationManager.getInstance(context).start();

            // The threat manager is looked up again in case it was not available when first
            // fetched above.
            if (tMgr == null) {
                tMgr = (ThreatManager) SdkManager
                        .getInstance(context)
                        .getManager("sdk:ThreatMgr");
            }

            // PupScan defaults to true, which removes the PUP filter so potentially unwanted
            // programs are reported; false installs the filter to hide them.
            if (tMgr != null) {
                if (ConfigStore.getInstance(context).getBoolean("SETTINGS",
                        "PupScan", true)) {
                    tMgr.removeFilter(PupFilter.getId());
                } else {
                    tMgr.addFilter(new PupFilter());
                }
            }

            // The share threshold comes from preferences and defaults to 1.
            ShareManager
                    .getInstance(context).setThreshold("vsm_share", VsmPreferences.getInt(context, "vsm_share_threshold", 1));

            // Start MalwareService
            startMalwareService(false);
            PerformanceMonitor.getInstance(context).start();
            licenseValid = true;
        } else {
            // The invalid path undoes the valid path: end protection, monitors, notifications,
            // services, SDK, scanning and telemetry are all stopped.
            Tracer.debug("VSMComponent", "License is invalid.");

            disableEndProtection();
            MonitorManager.getInstance(context).stop();
            
            ThreatNotificationUtils.cancelThreatNotification(context);
            VsmMonitor.getInstance(context).stop();
            VsmServiceManager.getInstance(context).stop();

            SdkManager.getInstance(context).setEnabled(false);

            stopDsfScan();

            // Configure Signature update telemetry
            disableInfectionReport();

            StatusNotificationManager.getInstance(context).stop();


            // Stop MalwareService
            startMalwareService(true);
            // Reset so that the next valid license check shows the threat notification again if
            // threats are stored.
            licenseValid = false;
        }
    }
    
    
    /**
     * The flag is sent to MalwareService as "intent_name_stop_self"; true tells the service to
     * stop itself rather than run. Nothing is sent, for start or stop, when malware support is
     * disabled in WSConfigManager.
     */
    private void startMalwareService(boolean stopMalwareService)
	{
		WSConfigManager cfg = WSConfigManager
		        .getInstance(context);
		// The early return also skips the stop request, so with malware disabled the
		// license-invalid path sends nothing to the service.
		if (!cfg.isMalwareEnabled())
			return;
		// On O+ a background app starts the service through a foreground service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !CommonPhoneUtils.isAppInForeground(context))
		{
			if (Tracer.isLoggable("VSMComponent", Log.DEBUG))
				Tracer.debug("VSMComponent", "Starting Malware service through foreground service");
			// Android 8.0 and later stop background apps from starting ordinary services, so the
			// request goes through the listener service started in the foreground, which passes on
			// the target class name and the stop flag.
			Intent intentToListener = new Intent(context, MMSSystemBroadcastListencerService.class);
			MMSSystemBroadcastListencerService.putStartServiceExtras(intentToListener, MalwareService.class.getCanonicalName(),stopMalwareService);
			context.startForegroundService(intentToListener);
		}
		else
		{
			Intent intent = new Intent(context, MalwareService.class);
			intent.putExtra("intent_name_stop_self", stopMalwareService);
			context.startService(intent);
		}
	}
    
    /**
     * Each missing object (context, client, session) ends setup early, and then ScanManager is not
     * started here.
     */
    private void configureCloudScan() {
        if (context == null)
            return;

        CloudScanClient csc = CloudScanClient.getInstance(context);
        if (csc == null)
            return;

        CloudScanSession session = csc.getSession();
        if (session == null)
            return;
        
        McsEnv.MCSettings cs = new McsEnv.MCSettings();
        ComponentAttributes attr = new AttributeReader(context)
                .getAttributes("com.zenrivio.cloudscan");
        String tmp;

        // General Server Configuration
        String serverUrl = attr.getString("serverUrl", "https://appcloud.example/aa");
        String serverKey = attr.getString("serverKey", "YOUR_CLOUDSCAN_SERVER_KEY");
        cs.serverURL = serverUrl;
        cs.serverKey = serverKey;
        
        // The same URL and key go to both the cloud scan session and the MCSettings passed to
        // McsEnv, so both sides talk to the same server.
        CloudScanClient.ServerConfig serverConfig = new CloudScanClient.ServerConfig();
        serverConfig.url = serverUrl;
        serverConfig.key = serverKey;
        session.setServerConfig(serverConfig);
        
        // Locale
        session.setLocale(Locale.getDefault());
        cs.locale = Locale.getDefault().toString();

        // Affiliate ID
        String affId = CommonPhoneUtils.getAffId(context);
        session.setAffiliateId(affId);
        cs.affId = affId;

        // Enable/Disable Simplified API which doesn't require file source
        // The option will be enabled by default.
        tmp = attr.getString("enhanceScanAPI", Boolean.toString(true));
        // Boolean.parseBoolean treats only "true", in any case, as true; any other value of the
        // enhanceScanAPI attribute turns the enhanced API off.
        if (Boolean.parseBoolean(tmp)) {
            session.enableEnhancedScanApi();
            cs.sendEnhanceInfo = true;
        } else {
            session.disableEnhancedScanApi();
            cs.sendEnhanceInfo = false;
        }
        
        cs.client_uuid = CloudScanUtils.getClientId(context);
        
        cs.instanceId = getInstanceId(context);

        // The settings are published before ScanManager starts, so the scanner starts with the
        // configured server, locale and IDs.
        McsEnv.setMCSettings(context, cs);
        ScanManager.getInstance(context).start();
    }
    
    /**
     * Reads instance_id from datam.cfg and returns an empty string when the key is absent.
     */
    private String getInstanceId(Context context) {
        StorageItem cfgFile = new ConfigStorage(context)
                .getStorage("datam.cfg");
        return ((SettingsStorage) cfgFile).getString("instance_id", "");
    }
    
    private void stopDsfScan() {
        ScanManager.getInstance(context).stop();
    }

    
    /** 
     * Start the InfectionReport, and update client/det server information 
     */
    private void configureInfectionReport() {
        if (context == null)
            return;

        InfectionReportManager irptMgr = InfectionReportManager.getInstance(context);
        if (irptMgr == null)
            return;

        // Read the configuration info (server url and key)
        ComponentAttributes attr = new AttributeReader(
                context).getAttributes("com.zenrivio.cloudscan");
        String detServerUrl = attr.getString("detServerUrl",
                "https://appcloud.example/det");
        String detServerKey = attr.getString("detServerKey", "YOUR_DET_SERVER_KEY");
        // updateSignatureTelemetry() enables the infection report from the preference, but
        // setEnabled(reportEnabled) follows it and wins, so the final report state comes from the
        // enableInfectionReport attribute (default true) while SDK telemetry keeps the preference
        // value.
        boolean reportEnabled = attr.getBoolean("enableInfectionReport", true);

        // Configure Signature update telemetry
        updateSignatureTelemetry();

        // Configure Infection Report
        irptMgr.setEnabled(reportEnabled);

        // Update det client information
        McsEnv.MCDetSettings s = new McsEnv.MCDetSettings();
        // The detection server settings are passed to McsEnv separately from the cloud scan
        // settings.
        s.serverURL = detServerUrl;
        s.serverKey = detServerKey; 
        McsEnv.applyDetSettings(s);
    }

    /**
     * Disable the InfectionReport and the signature telemetry
     */
    private void disableInfectionReport() {
        InfectionReportManager irptMgr = InfectionReportManager.getInstance(context);
        if(irptMgr != null) {
            irptMgr.setEnabled(false);
        }
        
        SdkManager.getInstance(context).setTelemetryEnabled(false);
    }

    /**
     * Start an end point protector
     */
    private void enableEndProtection() {
        
        // A null attribute set is treated as protection allowed; when disableEndProtection is true
        // the manager is never enabled.
        ComponentAttributes attr = new AttributeReader(
                context).getAttributes("com.zenrivio.vsm");
        boolean disableEp = false;
        if (attr != null) {
            disableEp = attr.getBoolean("disableEndProtection", false); 
        }
        if (!disableEp) {
            EndProtectionManager.getInstance(context).enable();
        }
    }

    /**
     * Stop an end point protector
     */
    private void disableEndProtection() {
        ComponentAttributes attr = new AttributeReader(
                context).getAttributes("com.zenrivio.vsm");
        boolean disableEp = false;
        if (attr != null) {
            disableEp = attr.getBoolean("disableEndProtection", false);
        }
        // Uses the same gate as enableEndProtection(), so a build that never enabled end
        // protection does not call disable either.
        if (!disableEp) {
            EndProtectionManager.getInstance(context).disable();
        }
    }
    
    /**
     * Get locale change notification
     */
    @Override
    public void onLocaleChanged() {
        if (Tracer.isLoggable("VSMComponent", Log.DEBUG))
            Tracer.debug("VSMComponent", "locale changed to " + Locale.getDefault().getLanguage());
        // The work runs on the background worker; it rebuilds the threat notification so its text
        // uses the new locale, then moves the cloud scan session to that locale.
        BackgroundWorker.submit(new Runnable()
        {
            
            @Override
            public void run()
            {
                ThreatNotificationUtils.showThreatNotification(context, false);
                
                // set the locale
                com.zenrivio.cloudscan.mc20.CloudScanSession session=
                        com.zenrivio.cloudscan.mc20.CloudScanClient.getInstance(context).getSession();
                if (session != null)
                    session.setLocale(Locale.getDefault());
            }
        });
    }

    /**
     * The builder class name comes from the "builder" XML attribute, and the class must have a
     * public (Context, AttributeSet) constructor. Any failure, such as a null attribute set, an
     * unknown class, a missing constructor or a class that is not an SdkBuilder, is logged, and
     * DefaultSdkBuilder is used instead.
     */
    private static final SdkBuilder createBuilder(
            final Context context, final AttributeSet xmlAttrs) {
        SdkBuilder builder = null;
        try {
            final String classStr = xmlAttrs.getAttributeValue(null, "builder");
            if (classStr != null) {
                final Class<?> clazz = context
                        .getClassLoader().loadClass(
                                classStr);
                final Constructor<?> constructor = clazz.getConstructor(
                        new Class[] { Context.class, AttributeSet.class });
                builder = (SdkBuilder) constructor.newInstance(
                        context, xmlAttrs);
            }
        } catch (Exception e) {
            Tracer.debug("VSMComponent",
                    "createBuilder()", e);
        }
        // Also covers the case where no "builder" attribute is set.
        if (builder == null) {
            builder = new DefaultSdkBuilder(context, xmlAttrs);
        }
        return builder;
    }

    /**
     * Synchronized so two license callbacks cannot run the first-run or upgrade steps at the same
     * time. The branches are exclusive and checked in order: first run, upgrade, legacy upgrade;
     * if none matches, nothing happens.
     */
    private synchronized void handleRunState() {
        UpdateUtils.init(context);
        // First run: run state 0 and AppRun true are written and the run state is saved, then the
        // initial update, initial notification and, if allowed, the profile dialog follow.
        if (ConfigUtils.isFirstRun(context)) {
            ConfigStore cfg = ConfigStore.getInstance(context);
            cfg.setRunState(0);
            cfg.setValue("APP", "AppRun", "true");

            ConfigUtils.saveRunState(context);

            // Start initial update
            startInitialUpdate();
            // Start Notification
            StatusNotificationManager.getInstance(context).showInitial();

            // Start VSM Profile Dialog
            boolean startVsmProfileIfEnabled = VsmPreferences.getBoolean(
                    context, "enable_vsm_profile", false);
            boolean vsmProfileDialogShown = VsmPreferences.getBoolean(context,
                    "enable_init_vsm_profile_dialog", false);
            // The profile dialog opens only when enable_vsm_profile is true and
            // enable_init_vsm_profile_dialog is still false.
            if (startVsmProfileIfEnabled && !vsmProfileDialogShown) {
                VsmProfile.showProfileDialog(context);
            }

        } else if (ConfigUtils.isUpgraded(context)) {
            // Upgrade path: the bundled config is merged into the existing one before missing
            // defaults are filled, so merged values are present when fixConfigDefaults() checks
            // for gaps.
            Customization.getInstance(context).initialize(
                    context);
            mergeCfgFile();
            fixConfigDefaults();
            ScheduleUtils.reschedule(context);

            ConfigUtils.saveRunState(context);
            ConfigStore cfg = ConfigStore.getInstance(context);
            cfg.setValue("APP", "FirstUpdateIsRun", "false");

            // Start initial update
            startInitialUpdate();
        } else if (ConfigUtils.isLegacyUpgrade(context)) {
            ScheduleUtils.reschedule(context);
        }
    }

    // Fix current version configuration defaults to get proper OEM defaults
    private void fixConfigDefaults() {

        // -35434565 is passed as the default and then compared, so it marks a key that is not
        // stored; only such a key gets a value, and an existing OsuType or OssType is kept.
        ConfigStore config = ConfigStore.getInstance(context);

        // update oem_osu_type
        if (config.getInt("SETTINGS", "OsuType", -35434565) == 
                -35434565) {
        	String osu_type = String.valueOf(2);
            config.setValue("SETTINGS", "OsuType", osu_type);
        }

        // update oem_oss_type
        if (config.getInt("SETTINGS", "OssType", -35434565) == 
                -35434565) {
        	String oss_type = String.valueOf(2);
            int newInstallVersionCode = getAppVersionCode();
            // Example: AppVerCode "430001" gives 430001 < 430002, so OssType stays 2; "430002", a
            // missing value or a non-numeric value gives 430002 or more, so OssType becomes 1.
            if (newInstallVersionCode >= defaultVersionCode) {
                oss_type = String.valueOf(1);
            }
            config.setValue("SETTINGS", "OssType", oss_type);
        }
    }

    private void mergeCfgFile() {
        Tracer.debug("VSMComponent", "mergeCfgFile");

        // CONFILCT: If file exist, which one should be used, the new or the one
        // already there?
        String tmpFileName = ConfigStore.getInstance(context).getFileName() + ".new.tmp";
        FileUtils.dumpRawFile(
                context, ConfigUtils.getConfigDir(context), tmpFileName, R.raw.vsm_appcfg);
        ConfigStore.getInstance(context).merge(ConfigUtils.getConfigDir(context) + tmpFileName);
        FileUtils.removePath(ConfigUtils.getConfigDir(context)
                + tmpFileName);
    }

    /**
     * Runs on the background worker; no update is started when the update manager is missing or an
     * update has already been recorded.
     */
    private void startInitialUpdate() {
        BackgroundWorker.submit(new Runnable() {
            @Override
            public void run() {
                McsUpdateMgr umgr = (McsUpdateMgr) SdkManager
                        .getInstance(context)
                        .getManager("sdk:McsUpdateMgr");
                if (umgr == null)
                    return;
                // getLastUpdate() returning null is what marks that no update has run yet, so the
                // initial request is sent only once; it uses the primary and backup URLs and the
                // proxy from ConfigStore.
                if (umgr.getLastUpdate() == null) {
                    Tracer.debug("VSMComponent",
                            "start initial MCS update.");

                    ConfigStore config = ConfigStore.getInstance(context);
                    umgr.update(new UpdateUtils.UpdateRequest("UpdateInitial",
                            2, config.getUpdateUrl(), config.getBackupUpdateUrl(),
                            config.getProxyHost(), config.getProxyPort(), null), null);
                }
            }
        });
    }

    // Handle signature telemetry changes
    @Override
    public void onStorageChanged(SettingsStorage cfgFile, String key) {
        // Only the enable_signature_telemetry key matters; every other key in the watched storage
        // is ignored.
        if ("enable_signature_telemetry".equals(key))
            updateSignatureTelemetry();
    }

    /**
     * Reads the preference (default true) and applies the same value to SDK telemetry and to the
     * infection report manager when that manager exists.
     */
    private void updateSignatureTelemetry() {
        boolean telemetryEnable = VsmPreferences.getBoolean(context,
                "enable_signature_telemetry",
                true);
        // ADS Report 
        SdkManager.getInstance(this.context).setTelemetryEnabled(telemetryEnable);
        // McsDetLibrary Infection Report 
        InfectionReportManager irptMgr = InfectionReportManager.getInstance(context);
        if (irptMgr!=null) { 
            irptMgr.setEnabled(telemetryEnable);
        }
    }
    
    /**
     * Returns the stored AppVerCode; when it is missing or fails to parse, the error is logged and
     * defaultVersionCode is returned.
     */
    private int getAppVersionCode() {
        ConfigStore cfg = ConfigStore.getInstance(context);
        String tmp = cfg.getValue("APP", "AppVerCode");
        if (tmp != null) {
            try {
                return Integer.parseInt(tmp);
            } catch (Exception e) {
                if (Tracer.isLoggable("VSMComponent", Log.ERROR))
                    Tracer.error("VSMComponent", e.getMessage(), e);
            }
        }
        return defaultVersionCode;
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public String getName() {
        return "vsm";
    }

}
