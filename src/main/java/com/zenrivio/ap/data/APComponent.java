/*
 * Wires the app-privacy feature into the component lifecycle. On initialize it registers for
 * license changes, evaluates the license once, then runs app initialization. Each license change
 * pushes the current subscription to the feature manager. When the feature's enabled state flips
 * on, it configures the privacy manager from the cloudscan attributes (scan and action servers,
 * enhance-scan and action-report flags, locale, country), runs a one-time migration of legacy
 * settings and refreshes the app list. When it flips off, it cancels the new-app notification and
 * disables the manager. The featureEnabled flag is the shared state that gates these transitions
 * and the locale refresh.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;
import com.zenrivio.AppPrivacy.config.ScanIntervalConfig;
import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.android.attributes.AttributeReader;
import com.zenrivio.android.attributes.ComponentAttributes;
import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.ap.init.AppInitializer;
import com.zenrivio.ap.managers.APFeatureManager;
import com.zenrivio.ap.managers.AppListRefresher;
import com.zenrivio.ap.managers.AppPrivacySettings;
import com.zenrivio.ap.resources.R;
import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.schedule.ScheduleUtils;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.LicenseAware;
import com.zenrivio.utils.LicenseRegistry;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class APComponent implements ComponentLifecycle, LicenseListener, LicenseAware {
    /**
     * Held as the application context, so the singletons fed from it are not tied to the lifetime
     * of the context the caller passed in.
     */
    private final Context appContext;
    /**
     * Last license decision seen. It starts false, so a first evaluation that finds the feature
     * licensed runs the full setup, while one that finds it unlicensed takes neither branch.
     */
    private boolean featureEnabled = false;

    /**
     * The attribute set is not kept; settings are read later through AttributeReader.
     */
    public APComponent(Context context, AttributeSet attrs) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void initialize() {
        // Registering as a listener and with the registry lets later license updates reach
        // onLicenseChanged. The direct call then applies the current license at once instead of
        // waiting for a change.
        LicenseManager lm = new LicenseManager(appContext);
        lm.addListener(this);
        LicenseRegistry.getInstance(appContext).register(this);
        onLicenseChanged();

        // Runs after the first license evaluation, so the privacy manager has already been set up
        // if the feature was licensed.
        AppInitializer.init(appContext);
    }

    @Override
    public void reset() {
        Logger.debug("APComponent", "clearUserData()");
        // Clears feature-manager data, then the stored app config; featureEnabled is left
        // unchanged.
        APFeatureManager.getInstance(appContext).clearData();
    	AppConfigStorage.clear(appContext);
    }

    @Override
    public String getName() {
        return "ap";
    }

    @Override
    public void onLicenseChanged() {
        // The subscription info is pushed on every call, even when the enabled state does not
        // change.
        APFeatureManager.getInstance(appContext).setSubscription(SettingsStore.getInstance(appContext).getLicenseInfo());

        Logger.debug("APComponent", "onLicenseChanged");
        LicenseManager lm = new LicenseManager(appContext);
        boolean enableFeature = lm.isFeatureEnabled(appContext.getString(R.string.feature_aa));
        // Acting only on a change keeps repeated license notifications from re-running setup,
        // migration and the app-list refresh.
        if (enableFeature != featureEnabled) {
            featureEnabled = enableFeature;
            if (enableFeature) {
                applyPrivacySettings();
                // Migration runs after applyPrivacySettings, so the manager is already enabled and
                // configured when its migrated flag is read.
                migrateSettingsOnce();
                AppListRefresher.getInstance(appContext).refresh();
            }
            else {
                // The pending new-app notification is cancelled by its resource id before the
                // manager is turned off.
                NotificationCenter.getInstance(appContext).cancel(appContext.getResources().getInteger(R.integer.ap_ntf_new_app_id), true);
                AppPrivacyManager.getInstance(appContext).setEnabled(false);
            }
        }
        // The share threshold is set on every call whatever the license state, defaulting to 5
        // when the app config storage has no value.
        ShareManager.getInstance(appContext).setThreshold("ap_share",
                AppConfigStorage.getInt(appContext, "ap_share_threshold", 5));

    }

    /**
     * Enables the manager and starts the feature manager before the server, scan, locale, country
     * and report settings are pushed to it.
     */
    private void applyPrivacySettings() {
        AppPrivacyManager.getInstance(appContext).setEnabled(true);
        APFeatureManager.getInstance(appContext).start();

        configureScanServer();
        configureActionServer();
        applyEnhanceScanSetting();
        applyForcedLocale();
        applyCountry();
        applyActionReportSetting();
    }

    private void applyActionReportSetting(){
        // The flag defaults to true, so a missing attribute enables the action report; with no
        // context or resources nothing is changed.
        if(appContext != null && appContext.getResources() != null){
            boolean enableActionReport
                        = new AttributeReader(appContext).getAttributes("com.zenrivio.cloudscan")
                        .getBoolean("enableActionReport", true);
            if(!enableActionReport) {
                AppPrivacyManager.getInstance(appContext).disableActionReport();
            }else{
                AppPrivacyManager.getInstance(appContext).enableActionReport();
            }
        }
    }

    private void applyEnhanceScanSetting(){
        // The flag defaults to true, so a missing attribute enables enhanced scan; with no context
        // or resources nothing is changed.
        if(appContext != null && appContext.getResources() != null) {
            boolean enhanceScanAPI
                        = new AttributeReader(appContext).getAttributes("com.zenrivio.cloudscan")
                        .getBoolean("enhanceScanAPI", true);
            if(!enhanceScanAPI) {
                AppPrivacyManager.getInstance(appContext).disableEnhanceScan();
            }else{
                AppPrivacyManager.getInstance(appContext).enableEnhanceScan();
            }
        }
    }

    private void configureScanServer() {
        // URL and key come from the cloudscan attributes, each with a built-in default when unset,
        // and a new ServerConfig is built on every call.
        ComponentAttributes attrs = new AttributeReader(appContext).getAttributes("com.zenrivio.cloudscan");
        String url = attrs.getString("serverUrl", "https://appcloud.example/aa");
        String key = attrs.getString("serverKey", "YOUR_SERVER_KEY");

        CloudScanClient.ServerConfig sc = new CloudScanClient.ServerConfig();
        sc.url = url;
        sc.key = key;
        AppPrivacyManager.getInstance(appContext).setScanServer(sc);
    }

    private void configureActionServer() {
        // Same pattern as the scan server, but with the action-prefixed attribute names and passed
        // to setActionServer.
        ComponentAttributes attrs = new AttributeReader(appContext).getAttributes("com.zenrivio.cloudscan");
        String url = attrs.getString("actionServerUrl", "https://appcloud.example/ac");
        String key = attrs.getString("actionServerKey", "YOUR_ACTION_SERVER_KEY");

        CloudScanClient.ServerConfig serverConfig = new CloudScanClient.ServerConfig();
        serverConfig.url = url;
        serverConfig.key = key;
        AppPrivacyManager.getInstance(appContext).setActionServer(serverConfig);
    }

    @Override
    public void onLowMemory() {}

    @Override
    public void onLocaleChanged() {
        // Runs on the background executor. The app list is always refreshed, but the locale is
        // reapplied only while the feature is enabled.
        BackgroundExecutor.execute(new TraceableRunnable("AP", "locale_change") {
            @Override
            public void run() {
                AppListRefresher.getInstance(appContext).refresh();
                if (featureEnabled) {
                    applyForcedLocale();
                }
            }
        });
    }

    private void applyCountry() {
        // The value from CommonPhoneUtils.getAffId is passed unchanged to setCountry.
        String id = CommonPhoneUtils.getAffId(appContext);
        AppPrivacyManager.getInstance(appContext).setCountry(id);
    }

    /**
     * Keeps the device default locale unless forced language and branding is on and the app locale
     * has text on both sides of its first dash. For example, "pt-BR" gives Locale("pt", "BR"),
     * while "en", "-US" or "en-" keep the default.
     */
    private void applyForcedLocale() {
        ConfigManager config = ConfigManager.getInstance(appContext);
        Locale loc = Locale.getDefault();
        if (config.getBoolConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
            String langStr = config.getAppLocale();
            if (langStr != null) {
                int index = langStr.indexOf('-');
                if (index != -1 && index != 0 && index < langStr.length() - 1) {
                    String lang = langStr.substring(0, index);
                    String country = langStr.substring(index + 1);
                    if (lang.length() != 0) {
                        loc = new Locale(lang, country);
                    }
                }
            }
        }
        AppPrivacyManager.getInstance(appContext).setLocale(loc);
    }

    // Moves the legacy database and preference settings over once.
    private void migrateSettingsOnce() {
        // A null manager skips migration. The migrated flag is set only after both steps have run,
        // so later enables do not repeat them.
        final AppPrivacyManager apm = AppPrivacyManager.getInstance(appContext);
        if (apm == null) return;
        if (!apm.isMigrated()) {
            migratePrivacyDatabase();
            migrateSharedPreferences();
            apm.setMigrated(true);
        }
    }

    private void migratePrivacyDatabase() {
        // Stays true when the database, the row or its value is missing.
        boolean showReminder = true;

        // Without the legacy database file there is nothing to migrate, and no reminder setting is
        // written.
        File dbFile = appContext.getDatabasePath("privacydb");
        if (dbFile == null || !dbFile.exists()) {
            return;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            // A null projection returns all columns, so index 1 is taken as the value column; only
            // the first matching row is read.
            cursor = db.query("aasetting", null, "settingname = ?", new String[] { "showSettingsReminder" }, null, null, null);
            String value = null;
            if (cursor.moveToFirst() && !cursor.isNull(1)) {
                value = cursor.getString(1);
            }
            if (value != null) {
                // parseBoolean gives true only for "true" in any letter case; any other string
                // sets false.
                showReminder = Boolean.parseBoolean(value);
            }

            if (Logger.isLoggable("APComponent", Log.DEBUG)) {
                Logger.debug("APComponent", "showReminder = " + showReminder);
            }
        } catch (Exception e) {
            Logger.error("APComponent", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            // In the finally block, the legacy database is deleted and the reminder value is
            // stored even when reading failed. In that case it keeps the default true, or whatever
            // value had been parsed.
            appContext.deleteDatabase("privacydb");

            AppPrivacySettings as = AppPrivacySettings.getInstance(appContext);
            if (as != null) {
                as.setShowReminder(showReminder);
            }
        }
    }

    private void migrateSharedPreferences() {
        AppPrivacyConfig config = AppPrivacyConfig.getInstance(appContext);
        // Skips when the new config is already set, so existing settings are not overwritten by
        // legacy ones.
        if (config == null || config.isSet()) return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Legacy defaults are realtime scan on and an interval of "24" hours.
        boolean oas = sp.getBoolean("aa_settings_realtimescan", true);

        if (Logger.isLoggable("APComponent", Log.DEBUG)) {
            Logger.debug("APComponent", "oas = " + oas);
        }

        String ossStr = sp.getString("aa_settings_urldata_interval", "24");

        if (Logger.isLoggable("APComponent", Log.DEBUG)) {
            Logger.debug("APComponent", "ossStr = " + ossStr);
        }

        int hours = 24;
        try {
            // An unparsable value keeps the 24-hour default.
            hours = Integer.parseInt(ossStr);
        } catch (Exception ex) {
            Logger.error("APComponent", "", ex);
        }

        // The weekday falls in 1 to 7; the start time is in seconds.
        int weekDay = randomWeekDay();
        int startTime = randomStartTime();
        // A 168 hour interval maps to 2, every other value to 1.
        int interval = 1;
        if (hours != 0 && hours != 24) {
            if (hours == 168) interval = 2;
        }
        ScanIntervalConfig ossConfig = new ScanIntervalConfig(interval, weekDay, startTime);

        if (Logger.isLoggable("APComponent", Log.DEBUG)) {
            Logger.debug("APComponent", "ossConfig = " + ossConfig);
        }

        config.setRealtimeScanEnabled(oas);
        config.setScanInterval(ossConfig);

        // The old keys are removed only after the new config is written; commit writes
        // synchronously.
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("aa_settings_urldata_interval");
        editor.remove("aa_settings_realtimescan");
        editor.commit();
    }

    private int randomWeekDay() {
        // Seeded from the current time in milliseconds; nextInt(7) + 1 yields 1 to 7.
        Random generater = new Random(Calendar.getInstance().getTimeInMillis());
        int weekDay = generater.nextInt(7) + 1;

        if (Logger.isLoggable("APComponent", Log.DEBUG)) {
            Logger.debug("APComponent", "Random week day = " + weekDay);
        }

        return weekDay;
    }

    private int randomStartTime() {
        Resources res = appContext.getResources();
        final Random generater = new Random(Calendar.getInstance().getTimeInMillis());
        int randomRange = res.getInteger(R.integer.ap_oss_random_range);
        int startHour = res.getInteger(R.integer.ap_oss_start_hour);
        // The random offset lies from 0 to randomRange * 3600 - 2 seconds. For example, a start
        // hour of 2 and a range of 3 give 7200 to 17998. nextInt needs a positive bound, so
        // randomRange must be at least 1.
        int startTime = startHour * 3600 + generater.nextInt(randomRange * 3600 - 1);

        if (Logger.isLoggable("APComponent", Log.DEBUG)) {
            Logger.debug("APComponent", "start hour = " + startHour);
            Logger.debug("APComponent", "randomTime = " + startTime);
        }

        ComponentAttributes cfg = new AttributeReader(appContext).getAttributes("com.zenrivio.ap");
        // Alignment through ScheduleUtils happens only when strictRandomTime is true; a null
        // attribute set means no alignment.
        boolean align = (cfg == null) ? false : cfg.getBoolean("strictRandomTime", false);
        if (align) {
            startTime = ScheduleUtils.align(startTime);
        }

        return startTime;
    }
}
