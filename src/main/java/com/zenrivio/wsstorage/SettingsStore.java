package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;
import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * The app's own settings, kept in the "ws.settings" preferences (the secure instance in
 * "ws.secure.settings").
 */
public class SettingsStore {
    private static SettingsStore sInstance;
    private static SettingsStore sSecureInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    protected SettingsStore(Context context, String name) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized SettingsStore getInstance(Context context) {
        if (null == context && null != sInstance) {
            return sInstance;
        }
        if (null == sInstance || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new SettingsStore(context, "ws.settings");
        }
        return sInstance;
    }

    public static synchronized SettingsStore getSecureInstance(Context context) {
        if (null == sSecureInstance || sSecureInstance.mContext != context.getApplicationContext()) {
            sSecureInstance = new SettingsStore(context, "ws.secure.settings");
        }
        return sSecureInstance;
    }

    /**
     * Drops the cached instances, so the next getInstance reads the stored values afresh.
     */
    public static synchronized void refresh(Context context) {
        sInstance = null;
        sSecureInstance = null;
    }

    public static void release(Context context) {
        refresh(context);
    }

    protected Context getContext() {
        return mContext;
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    /** The account's licence count and how many are still free, as the server last told them. */
    public String getLicenseCount() {
        return getString("license_count", "1");
    }

    public String getAvailableLicenses() {
        return getString("available_licenses", "0");
    }

    /** Where the notification's promotion left the user (the promotion screen sets 2). */
    public void setPromoStage(int stage) {
        putInt("promo_stage", stage);
    }

    /** The device's registration with the server: 2 once it waits for the permissions it needs. */
    public int getDeviceRegistrationState() {
        return getInt("device_registration_state", 0);
    }

    /** Totals for the metrics report: memory freed (MB) and threats removed. */
    public long getTotalMemoryFreed() {
        return getLong("total_memory_freed", 0);
    }

    public int getTotalThreatsRemoved() {
        return getInt("total_threats_removed", 0);
    }

    /** The account's e-mail address, as registration keeps it. */
    public String getEmail() {
        return RegistrationStorage.getInstance(mContext).getEmail();
    }

    /** How often the loopback page was opened without loading (negative: it last failed). */
    public long getRetryCount() {
        return getLong("loopback_retry_count", 0);
    }

    public void setRetryCount(long count) {
        mPrefs.edit().putLong("loopback_retry_count", count).commit();
    }

    /** The carrier's setup wizard registers the device in the background. */
    public boolean isBackgroundRegistered() {
        return getBoolean("background_registration", false);
    }

    /** The remove-ads screen was shown once. */
    public void setRemoveAdsShown(boolean shown) {
        putBoolean("remove_ads_shown", shown);
    }

    /** The navigation tiles get extra spacing (large screens). */
    public boolean isExtraSpacingEnabled() {
        return getBoolean("extra_spacing_enabled", false);
    }

    /** The user has still to give (or refuse) the privacy consent for data reporting. */
    public boolean needsPrivacyConsent() {
        return !getBoolean("privacy_consent_given", false);
    }

    /** The MLS promotion's display state (0 new .. 5 closed), sessions counted in it, times shown. */
    public int getMlsDisplayState() {
        return getInt("mls_display_state", 0);
    }

    public void setMlsDisplayState(int state) {
        putInt("mls_display_state", state);
    }

    public int getMlsSessionCount() {
        return getInt("mls_session_count", 0);
    }

    public void setMlsSessionCount(int count) {
        putInt("mls_session_count", count);
    }

    public int getMlsPromoDisplayCount() {
        return getInt("mls_promo_display_count", 0);
    }

    public void setMlsPromoDisplayCount(int count) {
        putInt("mls_promo_display_count", count);
    }

    /** The title the app's dialogs show (the branding's app title). */
    public String getDisplayTitle() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).getAppTitle();
    }

    /** The onboarding step the user finished last (e.g. its permission screen). */
    public void setOnboardingFlag(String flag) {
        putString("onboarding_flag", flag);
    }

    /** The location feature (Wi-Fi and device location) is switched on. */
    public boolean isLocationFeatureOn() {
        return getBoolean("location_feature_on", true);
    }

    /** How often the user engaged with the app (opened its screens), and when last (0: never). */
    public long getTotalEngagedCount() {
        return getLong("total_engaged_count", 0);
    }

    public long getLastEngagedDate() {
        return getLong("last_engaged_date", 0);
    }

    /** The subscription key kept for this device, as the flex plans screen's title names it. */
    public String getStoredKey() {
        return getString("stored_key", "");
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    /** How many times the home screen promotion was shown. */
    public int getPromotionShownCount() {
        return getInt("promotion_shown_count", 0);
    }

    /** The promotion messages the server sent, as JSON: each message's lists of apps and sites, by name. */
    public String getPromotionMessagesJson() {
        return getString("promotion_messages_json", "{}");
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public void removeSetting(String key) {
        mPrefs.edit().remove(key).commit();
    }

    public void clear() {
        mPrefs.edit().clear().commit();
    }

    /**
     * A locale chosen in the app ("app_locale", e.g. "es" or "es_US") replaces the system's.
     */
    public Configuration updateConfiguration(Configuration config) {
        String locale = getString("app_locale", null);
        if (null == locale || locale.isEmpty()) {
            return config;
        }
        String[] parts = locale.split("_");
        Configuration updated = new Configuration(config);
        updated.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
        return updated;
    }

    /** Set by the splash: false while it shows, the launch itself. */
    public void setLaunchFlag(boolean flag) {
        putBoolean("launch_flag", flag);
    }

    /** When the app was first launched (0: not yet recorded). */
    public long getFirstLaunchTime() {
        return getLong("first_launch_time", 0);
    }

    public void setFirstLaunchTime(long time) {
        putLong("first_launch_time", time);
    }

    public boolean isRiskBannerHidden() {
        return getBoolean("risk_banner_hidden", false);
    }

    public boolean isSmartLinkTrackingEnabled() {
        return getBoolean("smart_link_tracking", true);
    }

    public void setSmartLinkTrackingTime(long time) {
        putLong("smart_link_tracking_time", time);
    }

    public boolean isDeepLinkAllowed() {
        return getBoolean("deep_link_allowed", false);
    }

    public boolean isAttributionAllowed() {
        return getBoolean("attribution_allowed", false);
    }

    public boolean isPermissionsPrimerShown() {
        return getBoolean("permissions_primer_shown", false);
    }

    /** The privacy policy's address as the branding stored it (null: none stored). */
    public String getPrivacyUrl() {
        return getString("privacy_url", null);
    }

    public boolean isOnboardingShown() {
        return getBoolean("onboarding_shown", false);
    }

    public void setOnboardingShown(boolean shown) {
        putBoolean("onboarding_shown", shown);
    }

    public boolean isOnboardingComplete() {
        return getBoolean("onboarding_complete", false);
    }

    public void setOnboardingComplete(boolean complete) {
        putBoolean("onboarding_complete", complete);
    }

    /** While the registration status is being brought up to date with the server. */
    public boolean isRegistrationStatusUpdating() {
        return getBoolean("registration_status_updating", false);
    }

    /** The MLS quick tour has been started; kept where ConfigManager.isMlsQuickTourShown reads it. */
    public void setMlsQuickTourShown(boolean shown) {
        ((com.zenrivio.android.storage.ConfigFile) new com.zenrivio.android.storage.ConfigStorage(mContext)
                .getStorage("legacy.config_manager")).edit().putBoolean("mls_quick_tour_shown", shown).commit();
    }

    /** How many attacks the Wi-Fi protection has detected. */
    public long getAttackDetectCount() {
        return getLong("attack_detect_count", 0);
    }

    /** Whether the last threat check found threats on the device. */
    public void setHasThreats(boolean hasThreats) {
        putBoolean("has_threats", hasThreats);
    }

    /** Whether the risk banner may show while there are no threats. */
    public boolean isRiskBannerEnabled() {
        return getBoolean("risk_banner_enabled", false);
    }

    /** How many Wi-Fi networks the Wi-Fi protection has blocked. */
    public long getBlockedCount() {
        return getLong("wifi_blocked_count", 0);
    }

    /** The user has had the ads removed. */
    public boolean isAdsRemoved() {
        return getBoolean("ads_removed", false);
    }

    /** The monetization configuration's flags, as a decimal number. */
    public String getMonetizationConfig() {
        return getString("monetization_config", "0");
    }

    /**
     * The EULA state is kept by RegistrationStorage.
     */
    public boolean isEulaAccepted() {
        return RegistrationStorage.getInstance(mContext).isEulaAccepted();
    }

    /**
     * Stores the web protection state; the callback hears the state when it differs from the one
     * stored before (a change to report).
     */
    public void setWebProtectionEnabled(boolean enabled, java.util.function.Consumer<Boolean> onChanged) {
        if (!mPrefs.contains("web_protection") || getBoolean("web_protection", false) != enabled) {
            putBoolean("web_protection", enabled);
            onChanged.accept(enabled);
        }
    }

    /** The user's e-mail address is kept by DataStorage. */
    public String getUserEmail() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).getUserEmail();
    }

    /** The sticky notification (and its foreground broadcast listener) is on unless turned off. */
    public boolean isStickyNotificationEnabled() {
        return getBoolean("sticky_notification", true);
    }

    /**
     * The app's services do their work only once the user has accepted the EULA.
     */
    public boolean isSecureServicesAllowed() {
        return isEulaAccepted();
    }

    /** EULA tracking has reported acceptance (status "2" or later, see EulaScheduler). */
    public boolean isEulaTrackingScheduled() {
        return getString("eula_status", "1").compareTo("2") >= 0;
    }

    /** EULA tracking has reported acceptance after registration (status "3"). */
    public boolean isEulaTrackingAfterRegistrationScheduled() {
        return "3".equals(getString("eula_status", null));
    }

    public boolean isWiFiProtectionEnabled() {
        return getBoolean("wifi_protection", false);
    }

    public void setEulaAccepted(boolean accepted) {
        RegistrationStorage.getInstance(mContext).setEulaAccepted(accepted);
    }

    public boolean isActivated() {
        return RegistrationStorage.getInstance(mContext).isActivated();
    }

    public void setActivated(boolean activated) {
        RegistrationStorage.getInstance(mContext).setActivated(activated);
    }

    public String getAppName() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).getAppName();
    }

    public String getStoredImei() {
        return getString("stored_imei", null);
    }

    public void setStoredImei(String imei) {
        putString("stored_imei", imei);
    }

    public String getStoredDeviceIdForEncKey() {
        return getString("stored_device_id_enc_key", null);
    }

    public void setStoredDeviceIdForEncKey(String id) {
        putString("stored_device_id_enc_key", id);
    }

    // Settings of the carrier screens and the OOBE API

    public void setCaptureCameraVisible(boolean visible) {
        putBoolean("capture_camera_visible", visible);
    }

    public void setInitialScanFlags(int flags) {
        putInt("initial_scan_flags", flags);
    }

    public int getScanFlags(int defValue) {
        return getInt("initial_scan_flags", defValue);
    }

    public void setOobeRetryInterval(boolean retry) {
        putBoolean("oobe_retry_interval", retry);
    }

    public void setOobeRetryCount(boolean retry) {
        putBoolean("oobe_retry_count", retry);
    }

    public String getFcmToken() {
        return getString("fcm_token", null);
    }

    public void setFcmToken(String token) {
        putString("fcm_token", token);
    }

    /** The EULA, as the start chain's registration storage keeps it. */
    public boolean isTermsAccepted() {
        return com.zenrivio.registration.storage.RegistrationStorage.getInstance(mContext).isEulaAccepted();
    }

    public boolean isPhoneActivated() {
        return com.zenrivio.registration.storage.RegistrationStorage.getInstance(mContext).isActivated();
    }

    public String getPinValue() {
        return getString("pin_hash", null);
    }

    public void setPrivacyUrl(String url) {
        putString("privacy_url", url);
    }

    /** A premium user holds a licence of type 1, 3 or 4 (the tiles' rule). */
    public boolean isPremiumUser() {
        int type = new com.zenrivio.license.LicenseManager(mContext).getLicenseType();
        return type == 1 || type == 3 || type == 4;
    }

    /** The licence type in force, as the licence manager reads it. */
    public int getLicenseInfo() {
        return new com.zenrivio.license.LicenseManager(mContext).getLicenseType();
    }

    /** Whether the app may read the Wi-Fi network it is on (fine location). */
    public boolean hasAppPermissions() {
        return mContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    public boolean isVpnEnabled() {
        return getBoolean("vpn_enabled", false);
    }

    /** How often the main screen was shown (counted up to 3). */
    public int getShowTimes() {
        return getInt("show_times", 0);
    }

    public void setShowTimes(int times) {
        putInt("show_times", times);
    }

    public void setVpnEnabled(boolean enabled) {
        putBoolean("vpn_enabled", enabled);
    }

    // Device and SIM state kept for the anti-theft part

    public java.util.Vector<StorageRecord> getBuddies() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).getBuddies();
    }

    public String getStoredMcc() {
        return getString("stored_mcc", "");
    }

    public void setStoredMcc(String mcc) {
        putString("stored_mcc", mcc);
    }

    public boolean isFirstTrigger() {
        return getBoolean("first_trigger", true);
    }

    public void setFirstTrigger(boolean first) {
        putBoolean("first_trigger", first);
    }

    public boolean isTabletDevice() {
        return "tablet".equals(getString("device_form", ""));
    }

    public void setTabletDevice() {
        putString("device_form", "tablet");
    }

    public void setPhoneDevice() {
        putString("device_form", "phone");
    }

    /** No SIM has been stored as the device's own yet. */
    public boolean isSimNotStored() {
        return getString("stored_sim", "").length() == 0;
    }

    public void storeSim(String simId) {
        putString("stored_sim", simId == null ? "" : simId);
    }

    /**
     * Whether an app upgrade starts the system broadcast listener again (on unless set off).
     */
    public boolean isUpgradeBroadcastEnabled() {
        return getBoolean("upgrade_broadcast_enabled", true);
    }

    // The PIN and the owner's contact, read by PINUtils

    public String getPinHash() {
        return getString("pin_hash", "");
    }

    public String getTempPinHash() {
        return getString("temp_pin_hash", "");
    }

    public long getTempPinExpiry() {
        return getLong("temp_pin_expiry", 0L);
    }

    public String getAlternateTempPinHash() {
        return getString("alternate_temp_pin_hash", "");
    }

    public void setTempPin(String tempPin, long expiry) {
        putString("temp_pin_hash", com.zenrivio.encryptionv1.HashUtils.hash(tempPin));
        putLong("temp_pin_expiry", expiry);
    }

    public boolean skipPhoneNumber() {
        return getBoolean("skip_phone_number", false);
    }

    public String getPhoneNumber() {
        return getString("phone_number", "");
    }

    public String getUserName() {
        return getString("user_name", "");
    }

    public String getContactNumber() {
        return getString("contact_number", "");
    }

    /** The Wi-Fi protection toggle ("WiFiprotection" in "wifi.settings"). */
    public boolean isWebProtectionOn() {
        return ((com.zenrivio.android.storage.SettingsStorage) new com.zenrivio.android.storage.ConfigStorage(mContext)
                .getStorage("wifi.settings")).getBoolean("WiFiprotection", false);
    }

    public String getProductPackage() {
        return mContext.getPackageName();
    }

    public boolean isBackupEnabled() {
        return getBoolean("backup_enabled", true);
    }

    /** Back up on Wi-Fi only. */
    public boolean isWifiOnly() {
        return getBoolean("backup_wifi_only", false);
    }

    /** The device has Wi-Fi, so networks can be scanned. */
    public boolean isWifiScanSupported() {
        return mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI);
    }

    /** The first full scan has finished (set by the scan when it ends). */
    public boolean isInitialScanCompleted() {
        return getBoolean("initial_scan_completed", false);
    }

    /** The first full scan has been started. */
    public boolean isInitialScanTriggered() {
        return getBoolean("initial_scan_triggered", false);
    }

    public void setInitialScanTriggered(boolean triggered) {
        putBoolean("initial_scan_triggered", triggered);
    }

    /** All threats found so far ("AllThreatsFound"). */
    public long getAllThreatsFound() {
        return getLong("AllThreatsFound", 0);
    }

    public void setLong(String key, long value) {
        putLong(key, value);
    }

    public void setWifiProtectionEnabled(boolean enabled) {
        putBoolean("wifi_protection", enabled);
    }

    public void setAppPrivacyEnabled(boolean enabled) {
        putBoolean("app_privacy", enabled);
    }

    /** The Safe Wi-Fi tile shows the VPN as active. */
    public void setSafeWifiActive(boolean active) {
        putBoolean("safe_wifi_active", active);
    }

    /** The package id of the subscription the carrier reports (kept for analytics). */
    public void setSubscriptionPackageId(String packageId) {
        putString("subscription_package_id", packageId);
    }

    public void setAcceleratorMode(boolean enabled) {
        putBoolean("accelerator_mode", enabled);
    }

    /** The licence's length: from its start, or what is left of it from now. */
    public long getSubscriptionLengthMillis(boolean fromStart) {
        ConfigManager config = ConfigManager.getInstance(mContext);
        long from = fromStart ? config.getLongConfig(ConfigManager.Configuration.LICENSE_START_TIME)
                : System.currentTimeMillis();
        return config.getLicenseExpiry() - from;
    }

    public String getBrandingId() {
        return new com.zenrivio.dynamicbranding.DynamicBrandingManager(mContext).getBrandingId();
    }

    public String getSecurityQuestions() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).getSecurityQuestions();
    }

    public String getBuddyNumbers(boolean all, boolean withName) {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).getBuddyNumber(all, withName);
    }

    public boolean hasUserName() {
        return getUserName().length() > 0;
    }

    /** The owner turned on the photo of whoever enters wrong PINs. */
    public boolean isMugshotEnabled() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).isCaptureCamEnabled();
    }

    /** Wrong PINs before that photo is taken. */
    public int getMugshotAttempts() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).getLockAttempts();
    }

    /** The e-mail may wait for the owner's confirmation (oae) before it is used. */
    public boolean isOaeSupported() {
        return getBoolean("oae_supported", false);
    }

    public void setDebugLoggingActive(boolean active) {
        putBoolean("debug_logging_active", active);
    }

    /** Uploads run in the background, with no progress shown. */
    public boolean isBackgroundMode() {
        return getBoolean("backup_background_mode", false);
    }

    /** The first-run setup (OOBE) has been gone through. */
    public boolean isOobeDone() {
        return getBoolean("oobe_done", false);
    }

    /** How often the security-question tip was shown. */
    public int getVisitCount() {
        return getInt("sq_tip_visit_count", 0);
    }

    public void setVisitCount(int count) {
        putInt("sq_tip_visit_count", count);
    }

    // Wi-Fi protection's daily telemetry
    public boolean isTelemetryEnabled() {
        return getBoolean("telemetry_enabled", true);
    }

    public int getScanCount() {
        return getInt("wifi_scan_count", 0);
    }

    public void setScanCount(int count) {
        putInt("wifi_scan_count", count);
    }

    public int getThreatCount() {
        return getInt("wifi_threat_count", 0);
    }

    public void setThreatCount(int count) {
        putInt("wifi_threat_count", count);
    }

    public long getLastTelemetryTime() {
        return getLong("last_telemetry_time", 0L);
    }

    public void setLastTelemetryTime(long time) {
        putLong("last_telemetry_time", time);
    }

    /** The user has gone through the MLS quick tour. */
    public boolean isMlsQuickTourComplete() {
        return getBoolean("mls_quick_tour_complete", false);
    }

    /** The console drawer's handle arrow is not shown. */
    public boolean shouldHideDrawerArrow() {
        return getBoolean("hide_drawer_arrow", false);
    }

    /** The title of the app's own screens: the app's name unless the branding set one. */
    public String getDefaultTitle() {
        return getString("default_title", mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString());
    }

    /** The id the backend gave this install, "" before it gave one. */
    public String getInstallId() {
        return getString("install_id", "");
    }

    public boolean isMlsEnabled() {
        return com.zenrivio.wsstorage.ConfigManager.getInstance(mContext).isMlsEnabled();
    }

    /** The company named on the feedback screen. */
    public String getCompanyName() {
        return getString("company_name", mContext.getString(com.zenrivio.ixsarix.resources.R.string.company_name));
    }

    /** The legacy Wi-Fi alert has been shown at least once. */
    public void markWifiQueryShown() {
        putBoolean("wifi_query_shown", true);
    }

    /** Stores the security questions ("#"-separated question index and answer pairs) that the lock screen asks. */
    public void setSecurityAnswers(String questionsAndAnswers) {
        com.ixsarix.dataStorage.DataStorage.getInstance(mContext).putString("security_question", questionsAndAnswers);
    }

    /** The web protection state stored by setWebProtectionEnabled. */
    public boolean isWebProtectionEnabled() {
        return getBoolean("web_protection", false);
    }

    /** The app privacy auto scan choice as the settings screens show it. */
    public void setAPAutoScanEnabled(boolean enabled) {
        putBoolean("ap_auto_scan", enabled);
    }

    /** The title of the no-connection message, as the branding names it. */
    public String getInternetErrorMessage() {
        return getString("internet_error_message", mContext.getString(com.zenrivio.mms.resources.R.string.ws_error_no_internet_title));
    }
    /** Whether the device status setting ("DEVICE_STATUS" of the app config) has been set. */
    public boolean isDeviceStatusEnabled() {
        return mContext.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE).contains("DEVICE_STATUS");
    }

    /** Whether every notification shows while the device status is on (its "DEVICE_STATUS" value). */
    public boolean isDeviceStatusAlert() {
        return mContext.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE).getBoolean("DEVICE_STATUS", true);
    }

    /** The phone permission step has run (granted or refused). */
    public void setPhonePermissionChecked(boolean checked) {
        putBoolean("phone_permission_checked", checked);
    }

    /** The upgrade screen offered after registration has come back. */
    public boolean isUpgradeFlowDone() {
        return getBoolean("upgrade_flow_done", false);
    }

    /** It came back without a purchase. */
    public boolean isUpgradeFlowSkipped() {
        return getBoolean("upgrade_flow_skipped", false);
    }

    public void setUpgradeFlowResult(boolean done, boolean skipped) {
        putBoolean("upgrade_flow_done", done);
        putBoolean("upgrade_flow_skipped", skipped);
    }

    /** The upgrade screen is open and has not answered yet. */
    public boolean isUpgradePurchasePending() {
        return getBoolean("upgrade_purchase_pending", false);
    }

    public void setUpgradePurchasePending(boolean pending) {
        putBoolean("upgrade_purchase_pending", pending);
    }

    /** The catalog has been shown and answered. */
    public void setCatalogShown(boolean shown) {
        putBoolean("catalog_shown", shown);
    }

    /** The user took an action on the catalog (a choice or Not now). */
    public void setCatalogActionTaken(boolean taken) {
        putBoolean("catalog_action_taken", taken);
    }

    /** When a finished scan last found the device clean. */
    public void setLastSafeScanTime(long time) {
        putLong("last_safe_scan_time", time);
    }

    /** The account was registered with the backend. */
    public boolean isSetupComplete() {
        return com.zenrivio.registration.storage.RegistrationStorage.getInstance(mContext).isSetupComplete();
    }

    /** When an app privacy scan last found apps to review (0: never). */
    public long getLastPrivacyIssueFoundTime() {
        return getLong("ap_last_issue_found", 0L);
    }

    public void setLastPrivacyIssueFoundTime(long time) {
        putLong("ap_last_issue_found", time);
    }

    /** The user's app privacy (real-time) scan choice. */
    public void setPrivacyScanEnabled(boolean enabled) {
        putBoolean("ap_privacy_scan_enabled", enabled);
    }

    /** The phone number check at start is allowed outside the wireless flow. */
    public boolean isMdnCheckAllowed() {
        return getBoolean("mdn_check_allowed", false);
    }

    /** The licence was asked for at least once. */
    public boolean isLicenseChecked() {
        return getBoolean("license_checked", false);
    }

    /** Purchases and promotions are offered in this build. */
    public boolean isPurchaseAllowed() {
        return ConfigManager.getInstance(mContext).getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);
    }

    /** Mirrors the app privacy real-time scan switch. */
    public void setPrivacyRealtimeScanEnabled(boolean enabled) {
        putBoolean("ap_privacy_scan_enabled", enabled);
    }

    /** The support screen's app logging switch (kept with the carrier settings). */
    public boolean isAppLoggingEnabled() {
        return com.zenrivio.verizon.settings.VerizonSettings.getInstance(mContext).isAppLoggingEnabled();
    }

    public void setAppLoggingEnabled(boolean enabled) {
        com.zenrivio.verizon.settings.VerizonSettings.getInstance(mContext).setAppLoggingEnabled(enabled);
    }

    public String getMsisdn() {
        return getString("msisdn", "");
    }

    public void setMsisdn(String msisdn) {
        putString("msisdn", msisdn);
    }

    /** The title of the activity log's record dialog. */
    public String getLogTitle() {
        return mContext.getString(com.quavevex.suite.R.string.vsm_str_menu_item_log);
    }

    /** The time of the last device scan (0: none). */
    public long getLastScanTime() {
        String value = com.zenrivio.vsm.config.ConfigStore.getInstance(mContext).getValue("SCAN", "LastScanDate");
        return android.text.TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    public void setLastScanTime(long time) {
        com.zenrivio.vsm.config.ConfigStore.getInstance(mContext).setValue("SCAN", "LastScanDate", Long.toString(time));
    }

    /** A security report is available once a device scan ran. */
    public boolean isReportAvailable() {
        return getLastScanTime() > 0;
    }

    public int getScheduledScanCount() {
        return getInt("scheduled_scan_count", 0);
    }

    public int getAppScanCount() {
        return getInt("app_scan_count", 0);
    }

    /** The home scanner's last result had threats. */
    public void setThreatsFound(boolean found) {
        putBoolean("threats_found", found);
    }

    /** A scan the home scanner started is running. */
    public boolean isScanRunning() {
        return getBoolean("scan_running", false);
    }

    public void setScanRunning(Boolean running) {
        putBoolean("scan_running", running);
    }

    /** The user asked for a scan from the home scanner. */
    public void setScanRequested(Boolean requested) {
        putBoolean("scan_requested", requested);
    }

    /** The scan screen was opened for a premium feature's scan. */
    public void setPremiumScan(boolean premium) {
        putBoolean("premium_scan", premium);
    }

    /** The install referrer was handed to the referrer handler, or the store has none to give. */
    public boolean isInstallReferrerHandled() {
        return getBoolean("install_referrer_handled", false);
    }

    public void setInstallReferrerHandled(boolean handled) {
        putBoolean("install_referrer_handled", handled);
    }
}
