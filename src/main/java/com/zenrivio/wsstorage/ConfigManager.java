package com.zenrivio.wsstorage;

import android.content.Context;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.license.LicenseManager;

/**
 * The product configuration: each Configuration value has a built-in default that the stored
 * "legacy.config_manager" settings override. Also holds the licence type and its feature masks.
 */
public class ConfigManager {
    public enum Configuration {
        ABOUT_TO_EXPIRE_BANNER_CLICK_URL("http://localhost/about_to_expire_banner_click_url"),
        ADD_LOGINPARAM_TO_SERVER_BUY_URL("false"),
        ADD_PRODUCT_KEY_PARAM_TO_SERVER_BUY_URL("false"),
        AFFID_SKU_PAIR("0-1234,5678"),
        AFFID_SKU_PAIR_TAB("0-1234,5678"),
        AFFID_SKU_PAIR_UNIFIED(""),
        ALARM_INTERVAL("0"),
        ALLOW_MCC_MNC(""),
        ALLOW_SMS_COMMANDS("true"),
        AMAZON_CAMPAIGN_DISCOUNT_PRICE(""),
        AMAZON_CAMPAIGN_END_DATE(""),
        AMAZON_CAMPAIGN_MONTHLY_PRICE(""),
        AMAZON_CAMPAIGN_START_DATE(""),
        AMAZON_CAMPAIGN_YEARLY_PRICE(""),
        APP_DOWNLOAD_EVENT_NOTI_INTERVAL_SECS(""),
        BROWSING_EVENT_NOTI_INTERVAL_SECS(""),
        BUILD_TAG("wsx:"),
        C2DM_ENABLED("false"),
        CATALOG_LEARN_MORE_URL("http://localhost/catalog_learn_more_url"),
        CDC_APPLICATION_ID(""),
        CDC_PLATFORM_URL("http://localhost:8095/console.html?"),
        CLU_ENABLED("false"),
        CLU_URL("http://localhost/clu_url"),
        CLU_URL_AMAZON("http://localhost/clu_url_amazon"),
        CONTACT_SAVED_EVENT_NOTI_INTERVAL_SECS("0"),
        CREATE_ASK_PIN("false"),
        CSP_APPLICATION_ID(""),
        CSP_RETRY_INTERVAL("3600000"),
        DWS_MONITOR_EMAIL_COUNT("5"),
        CREATE_PIN("false"),
        DEFERRED_REGISTRATION_EXPIRE_DAY("0"),
        DISPLAY_MMI_TIME_IN_DAYS("0"),
        ENABLE_AUTO_LOCK_PREFERENCE("false"),
        ENABLE_LICENSE_AGREE_MENU_OPTION("false"),
        ENABLE_OPEN_SOURCE_LICENSES_MENU_OPTION("false"),
        ENABLE_PRIVACY_LINK_MENU_OPTION("false"),
        ENABLE_PROMOTION_BANNERS(""),
        ENABLE_PURCHASE_AND_PROMOTION_CONTROLS("false"),
        ENABLE_SHARE_MENU_OPTION("false"),
        ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION("false"),
        ENCRYPTED_PRODUCT_KEY_FROM_SERVER("false"),
        ENC_BASE_KEY(""),
        ENC_KEY(""),
        ENC_KEY_ID(""),
        ENGAGE_SDK_API_KEY("local-engage-key"),
        EULA_ACCEPTED(""),
        EULA_PRIVACY_POLICY_URL("http://localhost/eula_privacy_policy_url"),
        EULA_TERMS_CONDITIONS_URL("http://localhost/eula_terms_conditions_url"),
        EVENT_BASED_NOTI_INTERVAL_SECS("0"),
        EXPIRED_BANNER_CLICK_URL("http://localhost/expired_banner_click_url"),
        EXPORT_COMPLIANCE_BLOCK(""),
        FILE_CHUNK_SIZE_KB("512"),
        FILE_SIZE_LIMIT_TO_BACKUP_IN_GIGABYTES(""),
        FORCED_AUTHSIM_COUNT("0"),
        FORCED_AUTHSIM_LIMIT("0"),
        FORCE_LANG_AND_BRANDING("false"),
        FORCE_PHONE("false"),
        FORCE_REGISTRATION("false"),
        FORCE_SUB_KEY_DURING_ACTIVATION("false"),
        FORCE_TABLET("false"),
        FORCE_UPGRADE_SERVER_URL("http://localhost/force_upgrade_server_url"),
        GO_HOME_ENABLED(""),
        GRACE_PERIOD("0"),
        GRACE_PERIOD_NOTIFICATION_TRACKER_INTERVAL("0"),
        HELP_URL("http://localhost/help_url"),
        SHOW_HELP_OPTION("true"),
        SHOW_TUTORIAL_OPTION("true"),
        MMS_ONLINE_HELP_FILE("http://localhost/mms_online_help_file/{0}"),
        ICON_PROVIDER_URL("http://localhost/icon_provider_url"),
        IDENTITY_FAQ_URL("http://localhost/identity_faq_url"),
        IS_CDC_DRAWER_ENABLED("false"),
        IS_FREE_UNLIMITED_PRODUCT("false"),
        IS_GAID_ALLOWED(""),
        IS_PROTECT_MORE_TOP_BANNER_ENABLED("false"),
        LAST_PAYMENT_TYPE(""),
        LEGACY_ACTIVATION_SUPPORT("false"),
        LEGAL_REQUIREMENT_FLAG("false"),
        LICENSE_TYPE("0"),
        LIGHTCOMMAND_ENUM(""),
        LOCATION_NOTIFICATION(""),
        LOCATION_SOS_ON_SMS("false"),
        LOCK_ON_DA_DISABLE("false"),
        LOOPBACK_ENABLED("false"),
        LOOPBACK_MESSAGE_URL("http://localhost/loopback_message_url"),
        LOOP_BACK_TIMEOUT_SECS("30"),
        MEDIA_UPLOAD_SPACE_LIMIT(""),
        MIN_HIGH_PRIORITY_NOTIFICATION_LEVEL("0"),
        MLS_PROMO_BRANDING_ID(""),
        MLS_PROMO_CAMPAIGN_ID(""),
        MLS_PROMO_SKU(""),
        MLS_PROMO_URL("http://localhost/mls_promo_url"),
        MMC_PAGE("false"),
        MMS_BRANDING_ID(""),
        MMS_BRANDING_ID_BASIC(""),
        MSS_DISPLAY_ENUM("-1"),
        MSS_FREE_ENUM("0"),
        MSS_PAID_ENUM("-1"),
        MSS_TRIAL_ENUM("-1"),
        MUGSHOT_WRONG_FIND_DEVICE_PWD_ATTEMPT("0"),
        MUGSHOT_WRONG_PWD_ATTEMPT("0"),
        MUGSHOT_WRONG_UNSAFE_PWD_ATTEMPT("0"),
        ODT_ALLOWED("false"),
        ODT_ASP_ID(""),
        ODT_DEFAULT_CURRENCY(""),
        ODT_PAYMENT_METHOD("0"),
        ODT_PAYMENT_URL("http://localhost/odt_payment_url"),
        ODT_PURCHASE_INDICATOR_REMAIN_TIME(""),
        ODT_RENEWAL_AUTO_CLOSE_TIME("0"),
        ODT_RENEWAL_BANNER_CHECK_DAY("0"),
        ODT_RENEWAL_BANNER_CLOSED("false"),
        ODT_RENEWAL_BANNER_REAPPER_DAY("0"),
        ODT_SP_DEFAULT_PRODUCT_ID(""),
        ODT_TABLET_DEFAULT_PRODUCT_ID(""),
        ONECLICK_DOWNLOAD_ENABLED("false"),
        OPEN_SOURCE_LICENCE_URL("http://localhost/open_source_licence_url"),
        ORIGIN_COUNTRY(""),
        PAYMENT_ENABLED("false"),
        PROMO_BANNER_UPDATE_INTERVAL("0"),
        PROMO_LICENSE_TYPE("0"),
        PROMO_SECOND_VALUE("0"),
        PROMO_THIRD_VALUE("0"),
        PROMO_SERVER_URL("http://localhost/promo_server_url"),
        QUICK_TOUR_ENTER_ACTIVATION("false"),
        REQUIRE_SMS_CONSENT("false"),
        RESTRICT_TIME_OF_LOCK_AND_ALARM("false"),
        SAFE_WIFI_VPN_SERVER_URL("https://127.0.0.2/"),
        SCHEDULE_SQ_COMMAND(""),
        SD_INSERTION_EVENT_NOTI_INTERVAL_SECS(""),
        SECURITY_ADVISOR_APP_KEY(""),
        SECURITY_ADVISOR_CHAT_SDK_INIT_URL("http://localhost/security_advisor_chat_sdk_init_url"),
        SECURITY_QUESTION_ENABLED("false"),
        SECURITY_QUESTION_USER_TIP_DONT_REMIND_LIMIT("3"),
        SERVER_BUY_URL("http://localhost/server_buy_url"),
        SERVER_DETECT_MOBILE_URL("http://localhost/server_detect_mobile_url"),
        SERVER_LOGIN_URL("http://localhost:8083/server_login_url"),
        SERVER_MSISDN(""),
        SERVER_TIMEOUT_SECS("30"),
        SHOW_BUY_NOW_PAGE_IN_BROWSER("false"),
        SHOW_DAYS_LEFT_SUBSCRIPTION_INFO(""),
        SHOW_DISCONNECT("false"),
        SHOW_DISCOUNT_PERCENTAGE_LOWER_CUTOFF("0"),
        SHOW_EMAIL_INFO_ON_SUBSCRIPTION_SCREEN(""),
        SHOW_EXPIRY_DATE("false"),
        SHOW_NATIVE_UI_PROMOTION_BANNER(""),
        SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST(""),
        SHOW_PHONE_INFO_ON_SUBSCRIPTION_SCREEN(""),
        SHOW_PROMOTION_BANNERS_ALWAYS(""),
        SHOW_UNINSTALL_OPTION("true"),
        SHOW_UPSELL_NOTIFICATION("false"),
        SKU_TIMEPERIOD_DAYS("0"),
        SMSMO_BLACKLISTED_MCC_MNC_LIST(""),
        SMS_RECEIVED_EVENT_NOTI_INTERVAL_SECS(""),
        SUB_KEY_ENABLED("false"),
        SUPPORT_URL("http://localhost/support_url"),
        SUPRESS_UPSELL_FOR_FLEX("false"),
        TEMP_PIN_VALIDITY_PERIOD("900000"),
        UPA_ENABLED("false"),
        UPTRADE_PAGE_URL("http://localhost/uptrade_page_url"),
        UPTRADE_SUPPORTED("false"),
        USER_FEEDBACK_CONFIG(""),
        VZW_CCPA_URL("http://localhost/vzw_ccpa_url"),
        VZW_MANAGE_SUBSCRIPTION_URL("http://localhost/vzw_manage_subscription_url"),
        WATCH_MANAGER_NOTIFICATION("false"),
        WIFI_ALERT_DIALOG_LEARN_MORE_URL("http://localhost/wifi_alert_dialog_learn_more_url"),
        WIFI_SECURITY_OAS_ARP_INTERVAL("0"),
        WIFI_SECURITY_OAS_NS_INTERVAL("0"),
        LICENSE_EXPIRY("0"),
        LICENSE_START_TIME("0"),
        VZ_SECURE_FEATURE_ENUM("0"),
        VZ_SECURE_DISPLAY_ENUM("0");
        private final String defaultValue;

        Configuration(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * A configuration value as stored.
     */
    public static class ConfigValue {
        private final String value;

        public ConfigValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof ConfigValue) {
                other = ((ConfigValue) other).value;
            }
            return null == value ? null == other : value.equals(other);
        }

        @Override
        public int hashCode() {
            return null == value ? 0 : value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private static ConfigManager sInstance;

    private final Context mContext;
    private final ConfigFile mStore;

    private ConfigManager(Context context) {
        mContext = context;
        mStore = (ConfigFile) new ConfigStorage(context).getStorage("legacy.config_manager");
    }

    /** The app's version code, as text. */
    public static String getAppVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public static synchronized ConfigManager getInstance(Context context) {
        if (null == sInstance || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new ConfigManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public ConfigValue getConfig(Configuration config) {
        return new ConfigValue(getStringConfig(config));
    }

    public String getStringConfig(Configuration config) {
        return mStore.getString(config.name(), config.getDefaultValue());
    }

    public boolean getBoolConfig(Configuration config) {
        return Boolean.parseBoolean(getStringConfig(config));
    }

    public int getIntConfig(Configuration config) {
        return (int) getLongConfig(config);
    }

    public String getCspApplicationId() {
        return getStringConfig(Configuration.CSP_APPLICATION_ID);
    }

    public String getCdcApplicationId() {
        return getStringConfig(Configuration.CDC_APPLICATION_ID);
    }

    /** Milliseconds before a failed CSP getAppInfo is tried again. */
    public int getCspRetryInterval() {
        return getIntConfig(Configuration.CSP_RETRY_INTERVAL);
    }

    /** How many emails identity monitoring may watch. */
    public int getDwsMonitorEmailCount() {
        return getIntConfig(Configuration.DWS_MONITOR_EMAIL_COUNT);
    }

    /** The affiliate id: what stands before the '-' of an "affid-sku" pair. */
    public String getSkuPrefix(Configuration config) {
        String pair = getStringConfig(config);
        return pair == null || pair.indexOf('-') < 0 ? pair : pair.substring(0, pair.indexOf('-'));
    }

    public long getLongConfig(Configuration config) {
        try {
            return Long.parseLong(getStringConfig(config).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setConfig(Configuration config, String value) {
        mStore.edit().putString(config.name(), value).commit();
    }

    public void setConfig(String name, String value) {
        mStore.edit().putString(name, value).commit();
    }

    /**
     * Values that the branding or the server set by name.
     */
    public String getString(String key, String defValue) {
        return mStore.getString(key, defValue);
    }

    /** The branding's forced locale, "lang-country" (e.g. "en-US"), or null. */
    public String getAppLocale() {
        return getString("app_locale", null);
    }

    public boolean getStoredBoolean(String key) {
        return mStore.getBoolean(key, false);
    }

    /** Whether the product runs in the wireline (home internet) flow rather than the wireless one. */
    public boolean isWirelineFlow() {
        return getStoredBoolean("wireline_flow");
    }

    // Licence

    public int getLicenseTypeSafe() {
        return getIntConfig(Configuration.LICENSE_TYPE);
    }

    public long getLicenseExpiry() {
        return getLongConfig(Configuration.LICENSE_EXPIRY);
    }

    public long getLicenseStartTime() {
        return getLongConfig(Configuration.LICENSE_START_TIME);
    }

    public boolean isTrial() {
        return getLicenseTypeSafe() == 2;
    }

    public boolean isFree() {
        return getLicenseTypeSafe() == 0;
    }

    /**
     * Stores the licence that the server or a command reported; listeners hear of it when notify
     * is set.
     */
    public void setLicenseInfo(int licenseType, long expiry, long startTime, boolean notify) {
        mStore.edit().putString(Configuration.LICENSE_TYPE.name(), Integer.toString(licenseType))
                .putString(Configuration.LICENSE_EXPIRY.name(), Long.toString(expiry))
                .putString(Configuration.LICENSE_START_TIME.name(), Long.toString(startTime))
                .commit();
        if (notify) {
            LicenseManager.notifyLicenseChanged(mContext);
        }
    }

    /**
     * @param days the licence period in days; expiry is kept as given
     */
    public void setSubscriptionInfo(int licenseType, int days, long expiry, long startTime, boolean notify) {
        setLicenseInfo(licenseType, expiry, startTime, notify);
    }

    /**
     * Stores a licence when it differs from the stored one.
     *
     * @return true when the stored licence changed
     */
    public boolean updateSubscription(int licenseType, long expiry, long currentTime, boolean notify) {
        if (licenseType == getLicenseTypeSafe() && expiry == getLicenseExpiry()) {
            return false;
        }
        setLicenseInfo(licenseType, expiry, currentTime, notify);
        return true;
    }

    // Feature masks of the licence

    private long getLicenseMssEnum(int licenseType) {
        switch (licenseType) {
            case 1:
            case 3:
            case 4:
                return getLongConfig(Configuration.MSS_PAID_ENUM);
            case 2:
                return getLongConfig(Configuration.MSS_TRIAL_ENUM);
            default:
                return getLongConfig(Configuration.MSS_FREE_ENUM);
        }
    }

    /**
     * The feature mask stored for one application, else the current licence's mask.
     */
    public long getMssEnum(int appId) {
        try {
            return Long.parseLong(mStore.getString("MSS_ENUM_" + appId, null));
        } catch (NumberFormatException e) {
            return getCurrentMssEnum();
        }
    }

    public long getApplicationEnum(int appId) {
        return getMssEnum(appId);
    }

    public long getCurrentMssEnum() {
        return getLicenseMssEnum(getLicenseTypeSafe());
    }

    public long getMssDisplayEnum() {
        return getLongConfig(Configuration.MSS_DISPLAY_ENUM);
    }

    public long getMssFreeEnum() {
        return getLongConfig(Configuration.MSS_FREE_ENUM);
    }

    public long getVzSecureFeatureEnum() {
        return getLongConfig(Configuration.VZ_SECURE_FEATURE_ENUM);
    }

    public long getVzSecureDisplayEnum() {
        return getLongConfig(Configuration.VZ_SECURE_DISPLAY_ENUM);
    }

    /**
     * Whether every bit of feature is in the current licence's mask.
     */
    public boolean isFeatureEnabled(long feature) {
        return (getCurrentMssEnum() & feature) == feature;
    }

    /**
     * Whether every bit of feature is in the free mask.
     */
    public boolean hasFreemiumFeature(long feature) {
        return (getMssFreeEnum() & feature) == feature;
    }

    // The carrier flow's one-time flags (InitialiseVerizonFlowFragment, PartnerComponent)

    public boolean isVerizonFlowInitialised() {
        return getStoredBoolean("verizon_flow_initialised");
    }

    public void setVerizonFlowInitialised(boolean initialised) {
        mStore.edit().putBoolean("verizon_flow_initialised", initialised).commit();
    }

    public boolean isVzSync() {
        return getStoredBoolean("vz_sync");
    }

    public void setChangeMdnEnabled(boolean enabled) {
        mStore.edit().putBoolean("change_mdn_enabled", enabled).commit();
    }

    public void setSyncAccountInfoEnabled(boolean enabled) {
        mStore.edit().putBoolean("sync_account_info", enabled).commit();
    }

    public boolean isSyncAccountInfo() {
        return getStoredBoolean("sync_account_info");
    }

    public void setShowVerizonWirelessSubscriptionInfo(boolean show) {
        mStore.edit().putBoolean("show_vzw_subscription_info", show).commit();
    }

    /** The Help entry of the screens' menu is offered. */
    public boolean isHelpOptionShown() {
        return getBoolConfig(Configuration.SHOW_HELP_OPTION);
    }

    /** An Amazon Kindle Fire, told by its maker and model name. */
    public boolean isKindleFire() {
        return "Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER) && null != android.os.Build.MODEL
                && (android.os.Build.MODEL.startsWith("Kindle Fire") || android.os.Build.MODEL.startsWith("KF"));
    }

    /** Whether the device takes commands sent to it by text message. */
    public boolean allowSmsCommands() {
        return getBoolConfig(Configuration.ALLOW_SMS_COMMANDS);
    }

    /** The MLS promotion: how often it is shown at most, the sessions before it first shows, the sessions between showings. */
    public int getPromoLicenseType() {
        return getIntConfig(Configuration.PROMO_LICENSE_TYPE);
    }

    /** The promotion's most showings, as the promotion page is told them. */
    public int getMlsPromoTotalCount() {
        return getPromoLicenseType();
    }

    public int getPromoSecondValue() {
        return getIntConfig(Configuration.PROMO_SECOND_VALUE);
    }

    public int getPromoThirdValue() {
        return getIntConfig(Configuration.PROMO_THIRD_VALUE);
    }

    /** The home screen's coach marks (first-use hints) were already shown. */
    public boolean isCoachMarkOnHomeScreen() {
        return getStoredBoolean("coach_mark_home_screen");
    }

    /** Days that a run-out subscription keeps working (0: none). */
    public long getGracePeriod() {
        return getIntConfig(Configuration.GRACE_PERIOD);
    }

    /** The Uninstall (or Disconnect) entry of the screens' menu is offered. */
    public boolean isUninstallOptionShown() {
        return getBoolConfig(Configuration.SHOW_UNINSTALL_OPTION);
    }

    public boolean isTutorialOptionShown() {
        return getBoolConfig(Configuration.SHOW_TUTORIAL_OPTION);
    }

    /** The online help's address, with {0} for the help context. */
    public String getMmsOnlineHelpFile() {
        return getStringConfig(Configuration.MMS_ONLINE_HELP_FILE);
    }

    /** A build whose licence comes through the flex (carrier) subscription. */
    public boolean isFlexBuild() {
        return getStoredBoolean("flx_enabled");
    }

    /** The camera takes a photo after wrong unlocks on this build. */
    public boolean isCaptureCamSupported() {
        return getStoredBoolean("capture_cam_supported");
    }

    public void setConfig(Configuration config, int value) {
        setConfig(config, String.valueOf(value));
    }

    /** The user allowed the app to send SMS (asked only where consent is required). */
    public boolean canSendSmsByUserOptions() {
        return !getBoolConfig(Configuration.REQUIRE_SMS_CONSENT) || getStoredBoolean("sms_consent");
    }

    /** Buddies are told by SMS when an unknown SIM is put in. */
    public boolean isUnsafeSimSmsEnabled() {
        return !getStoredBoolean("unsafe_sim_sms_disabled");
    }

    /** The product activates itself, with no user step, once it is online. */
    public boolean isSilentActivationEnabled() {
        return getStoredBoolean("silent_activation_enabled");
    }

    public boolean isSilentActivationRequired() {
        return getStoredBoolean("silent_activation_required");
    }

    public boolean isSilentActivationStarted() {
        return getStoredBoolean("silent_activation_started");
    }

    /** The EULA_ACCEPTED value under which silent activation may start. */
    public ConfigValue getExpectedEulaState() {
        return new ConfigValue(getString("expected_eula_state", "true"));
    }

    /** The app must be activated before its screens open. */
    public boolean isActivationEnforced() {
        return getStoredBoolean("activation_enforced");
    }

    /** Push messaging is turned off for this device. */
    public boolean isC2dmBlacklisted() {
        return getStoredBoolean("c2dm_blacklisted");
    }

    /** The low-battery location is offered on this build (as the lock settings offer it) unless the branding or server turns it off. */
    public boolean isLocationOnLowBattery() {
        return Boolean.parseBoolean(getString("location_on_low_battery", "true"));
    }

    /** The device's model, as the command server knows devices. */
    public String getDeviceTypeId() {
        return android.os.Build.MODEL;
    }

    /** Commands may come split over several SMS. */
    public boolean isSmsFragmentEnabled() {
        return getStoredBoolean("sms_fragment_enabled");
    }

    /** A new number for a backup data file. */
    public synchronized int getNextFileCount() {
        int next = Integer.parseInt(getString("next_file_count", "0")) + 1;
        setConfig("next_file_count", Integer.toString(next));
        return next;
    }

    /** A build for a business bundle: no purchase or upgrade is offered. */
    public boolean isMssb() {
        return getStoredBoolean("mssb");
    }

    /** The licence as the server sends it: its type as text. */
    public void setLicenseInfo(String licenseType, long expiry, long startTime, boolean notify) {
        setLicenseInfo(Integer.parseInt(licenseType.trim()), expiry, startTime, notify);
    }

    /** The camera capture option is offered on this build. */
    public boolean isCaptureCameraVisible() {
        return !getStoredBoolean("capture_camera_hidden");
    }

    /** Wrong PINs on the lock screen before PIN entry is blocked (0: no limit). */
    public int getMaxPinAttempts() {
        return Integer.parseInt(getString("max_pin_attempts", "5"));
    }

    /** How long PIN entry stays blocked, in milliseconds. */
    public int getPinLockoutTime() {
        return Integer.parseInt(getString("pin_lockout_time", "3600000"));
    }

    /** The plans screen shows the server's prices. */
    public boolean isPricingInfoOnUpsell() {
        return getStoredBoolean("pricing_info_on_upsell");
    }

    /** Buying goes to the web page in the browser. */
    public boolean isBuyNowInBrowser() {
        return getBoolConfig(Configuration.SHOW_BUY_NOW_PAGE_IN_BROWSER);
    }

    /** The stages of the upsell notifications, as JSON ({"upsell_stages":[...]}). */
    public String getUpsellStagesJson() {
        return getString("upsell_stages", getDefaultUpsellStagesJson());
    }

    /** One stage: shown every 7 days over 30 days after 3 quiet days, in the day time. */
    public String getDefaultUpsellStagesJson() {
        return "{\"upsell_stages\":[{\"passive_days\":3,\"day_interval\":7,\"stage_days\":30,"
                + "\"start_time\":\"10:00\",\"end_time\":\"20:00\"}]}";
    }

    /** A preloaded build: it registers before the user opens it. */
    public boolean isPreloadBuildEnabled() {
        return getStoredBoolean("preload_build");
    }

    /** The device is activated (kept with the anti-theft data). */
    public boolean isActivated() {
        return com.ixsarix.dataStorage.DataStorage.getInstance(mContext).isActivated();
    }

    /** The e-mail given in a user update becomes the account's e-mail too. */
    public boolean isEmailSyncEnabled() {
        return getStoredBoolean("email_sync_enabled");
    }

    /** Trial users get their own event notification texts. */
    public boolean isTrialNotificationEnabled() {
        return !getStoredBoolean("trial_notification_disabled");
    }

    /** The app asks to be rated. */
    public boolean isRateTheAppShown() {
        return !getStoredBoolean("rate_the_app_hidden");
    }

    /** The build offers the MLS quick tour. */
    public boolean isMlsQuickTourShown() {
        return getStoredBoolean("mls_quick_tour_shown");
    }

    /** The phone number (MSISDN) step is part of the activation on phones. */
    public boolean isMsisdnFlowShown() {
        return getStoredBoolean("msisdn_flow_shown");
    }

    /** The carrier's subscription info is shown in the menu. */
    public boolean isVzwSubscriptionInfoShown() {
        return getStoredBoolean("vzw_subscription_info_shown");
    }

    public boolean isActivationQuickTourShown() {
        return getStoredBoolean("activation_quick_tour_shown");
    }

    /** The licence turns on at least one feature. */
    public boolean isFeatureEnabled(Context context) {
        return getCurrentMssEnum() != 0;
    }

    public void setUnsafeSimSmsEnabled(boolean enabled) {
        mStore.edit().putBoolean("unsafe_sim_sms_disabled", !enabled).commit();
    }

    /** The branding or the server may withdraw Track SIM ("track_sim_available" "false"). */
    public boolean isTrackSimAvailable() {
        return Boolean.parseBoolean(getString("track_sim_available", "true"));
    }

    /** The branding may take the quick tour out of the help screen. */
    public boolean isQuickTourDisabled() {
        return Boolean.parseBoolean(getString("quick_tour_disabled", "false"));
    }

    /** The multi-licence (MLS) variant, with its own quick tour. */
    public boolean isMlsEnabled() {
        return Boolean.parseBoolean(getString("mls_enabled", "false"));
    }

    public String getHelpUrl() {
        return getStringConfig(Configuration.HELP_URL);
    }

    /** The build that sends an unactivated device to activation before a PIN: the activation enforcement. */
    public boolean isIntelBuildEnabled() {
        return isActivationEnforced();
    }

    /** Protection by device administration ("device admin" labels); else uninstall protection ("old_device_admin" "false"). */
    public boolean isOldDeviceAdministrator() {
        return Boolean.parseBoolean(getString("old_device_admin", "true"));
    }

    /** Neither an Amazon device nor a Kindle. */
    public boolean isNotAmazonOrKindle() {
        return !"Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER) && !isKindleFire();
    }

    /** The branding may warn that locating the device costs data ("data_charge_warning"). */
    public boolean isDataChargeWarningEnabled() {
        return Boolean.parseBoolean(getString("data_charge_warning", "false"));
    }

    /** The server's NPS survey ({"survey_hash":…,"days":…}), or "" when none is offered. */
    public String getNpsSurveyJson() {
        return getString("nps_survey_json", "");
    }

    /** The EULA is taken as accepted for this build and not shown. */
    public boolean isEulaSuppressed() {
        return getStoredBoolean("eula_suppressed");
    }

    /** The licence's length in whole days: from its start, or what is left of it from now. */
    public int getSubscriptionLength(boolean fromStart) {
        return (int) (SettingsStore.getInstance(mContext).getSubscriptionLengthMillis(fromStart)
                / android.text.format.DateUtils.DAY_IN_MILLIS);
    }

    /** The most wrong PINs the user may choose before the capture cam takes a photo (at least the configured count). */
    public int getCaptureCameraMaxAttempts() {
        return Math.max(5, getIntConfig(Configuration.MUGSHOT_WRONG_PWD_ATTEMPT));
    }

    /** The fewest wrong PINs the user may choose before the capture cam takes a photo. */
    public int getCaptureCameraMinAttempts() {
        return 1;
    }

    /** Sending the location to the buddies on a SIM change is offered where SIM tracking is (the SMS the buddies get). */
    public boolean isAutoSendLocationSupported() {
        return true;
    }

    /** The general settings offer the manage-notifications row. */
    public boolean isManageNotificationsInSettings() {
        return Boolean.parseBoolean(mStore.getString("MANAGE_NOTIFICATIONS_IN_SETTINGS", "false"));
    }
}
