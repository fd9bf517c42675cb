package com.zenrivio.launch;

import android.content.Context;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.verizon.models.GetVZSecureSubscriptionResponse;
import com.zenrivio.verizon.models.GracePeriodTrackerRequest;
import com.zenrivio.verizon.models.GracePeriodTrackerResponse;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.web.BackendConnection;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONObject;

/**
 * What the carrier flow asks about the launch: the move from the legacy package and its grace
 * period, and the reports that go with it.
 */
public final class LaunchIntents {

    private LaunchIntents() {
    }

    private static ConfigFile gracePeriod(Context context) {
        return (ConfigFile) new ConfigStorage(context).getStorage("grace.period.cfg");
    }

    /** Moved here from the legacy basic package (set by the upgrade from it). */
    public static boolean isMigratedFromSnpBasic(Context context) {
        return ConfigManager.getInstance(context).getStoredBoolean("migrated_from_snp_basic");
    }

    /** This launch continues a move from the legacy package whose upgrade EULA is still open. */
    public static boolean isMigration(Context context) {
        return isGracePeriodActive(context) && !gracePeriod(context).getBoolean("upgrade_eula_accepted", false);
    }

    public static boolean isGracePeriodActive(Context context) {
        ConfigFile config = gracePeriod(context);
        return config.getBoolean("grace_period_started", false) && !config.getBoolean("grace_period_expired", false);
    }

    /** The security advisor is part of this licence. */
    public static boolean isAdvisorAvailable(Context context) {
        return com.zenrivio.wsstorage.MSSComponentConfig.ESECURITY_ADVISOR.isEnabled(context);
    }

    /** No catalog is on offer, so a deep link to it opens nothing. */
    public static boolean isCatalogSuppressed(Context context) {
        return !VerizonSettings.getInstance(context).isCatalogAvailable();
    }

    /** A user moved from the legacy basic package already knows the basic features. */
    public static boolean isBasicCoachMarkExempt(Context context) {
        return isMigratedFromSnpBasic(context);
    }

    /** The app must be opened once after an upgrade. */
    public static boolean isLaunchRequired(Context context) {
        return VerizonSettings.getInstance(context).isLaunchRequired();
    }

    /** A free or trial licence can be upgraded. */
    public static boolean canUpgrade(Context context) {
        ConfigManager config = ConfigManager.getInstance(context);
        return config.isFree() || config.isTrial();
    }

    /** "Your trial ends in N days", or that it has ended. */
    public static String getTrialExpiryHeading(Context context) {
        long left = ConfigManager.getInstance(context).getLicenseExpiry() - System.currentTimeMillis();
        if (left <= 0) {
            return context.getString(com.quavevex.suite.R.string.trial_ended_heading);
        }
        int days = (int) Math.max(1, (left + 86399999L) / 86400000L);
        return context.getString(com.quavevex.suite.R.string.trial_ends_heading, days);
    }

    public static String getExpiryHeading(Context context) {
        return context.getString(com.quavevex.suite.R.string.protection_expired_heading);
    }

    public static GracePeriodTrackerResponse sendGracePeriodReport(Context context, GracePeriodTrackerRequest request)
            throws Exception {
        JSONObject body = new JSONObject()
                .put("mdn", VerizonSettings.getInstance(context).getMdn())
                .put("eulaAccepted", request.isEulaAccepted())
                .put("upgradeStatus", request.getUpgradeStatus());
        return new GracePeriodTrackerResponse(BackendConnection.post(context, "gracetracker", body).optInt("code", -1) == 0);
    }

    /**
     * A licence that cannot be upgraded and still lacks identity protection: its seats are used up.
     */
    public static boolean isIdentityLicenseExhausted(Context context) {
        return !canUpgrade(context) && !com.zenrivio.wsstorage.MSSComponentConfig.EIDTP.isEnabled(context);
    }

    /** The same for Safe Wi-Fi. */
    public static boolean isSafeWifiLicenseExhausted(Context context) {
        return !canUpgrade(context) && !com.zenrivio.wsstorage.MSSComponentConfig.ESAFE_WIFI.isEnabled(context);
    }

    /**
     * Asks the carrier backend ("subscriptiontype") for the subscription of the stored phone number:
     * its sub type and package id.
     */
    public static GetVZSecureSubscriptionResponse getSubscription(Context context) throws Exception {
        JSONObject answer = BackendConnection.post(context, "subscriptiontype",
                new JSONObject().put("mdn", VerizonSettings.getInstance(context).getMdn()));
        GetVZSecureSubscriptionResponse response = new GetVZSecureSubscriptionResponse(
                answer.optInt("subType", 0), answer.optInt("packageId", 0));
        response.setResponseCode(answer.optInt("code", -1));
        response.setResponseDescription(answer.optString("desc", null));
        response.setTransactionSuccessful(response.getResponseCode() == 0);
        return response;
    }

    /** The console's action for the current licence (the protect-more-devices tile's target), or null. */
    public static String getCdcIntentAction(Context context) {
        return new com.zenrivio.navigation.ProtectMoreDevicesTileFragment().getTargetIntent(context);
    }

    /**
     * Opens the app from its start (the splash), in a task of its own, as a launch from the
     * launcher does. The listener is not told anything by this launch.
     */
    public static void launch(Context context, com.ixsarix.managers.PriceStateListener listener) {
        android.content.Intent intent = com.ixsarix.utils.QuaveVexIntents.SHOW_SPLASH.getIntentObj(context);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The upgrade offer may be shown: the post-registration check found the user eligible. */
    public static boolean isUpsellEligible(Context context) {
        return VerizonSettings.getInstance(context).getEligibilityStatus();
    }

    /** The account holds a premium licence. */
    public static boolean isPremiumAccount(Context context) {
        return com.zenrivio.wsstorage.SettingsStore.getInstance(context).isPremiumUser();
    }

    /** The post-registration eligibility check has stored an answer. */
    public static boolean hasCheckedEligibility(Context context) {
        return VerizonSettings.getInstance(context).hasEligibilityStatus();
    }

    /**
     * Asks the carrier backend ("eligibility") which offers the stored phone number may take: the
     * answer's code (245: eligible) and its catalog items.
     */
    public static com.zenrivio.verizon.models.CheckEligibilityResponse checkEligibility(Context context) throws Exception {
        JSONObject answer = BackendConnection.post(context, "eligibility",
                new JSONObject().put("mdn", VerizonSettings.getInstance(context).getMdn()));
        com.zenrivio.verizon.models.CheckEligibilityResponse response = new com.zenrivio.verizon.models.CheckEligibilityResponse();
        response.setResponseCode(answer.optInt("responseCode", answer.optInt("code", -1)));
        response.setTransactionSuccessful(answer.optBoolean("transactionSuccessful", false));
        response.setEligible(response.getResponseCode() == 245);
        org.json.JSONArray items = answer.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            com.zenrivio.verizon.models.Item item = new com.zenrivio.verizon.models.Item();
            item.populateFromJson(items.getJSONObject(i));
            response.addItem(item);
        }
        return response;
    }

    /** The catalog is shown to an eligible user with items on offer and no subscription yet. */
    public static boolean shouldShowCatalog(Context context, com.zenrivio.verizon.models.CheckEligibilityResponse response) {
        return response != null && response.isEligible() && response.getItems() != null
                && !response.getItems().isEmpty() && !isSubscribed(context);
    }

    /** The account holds a paid subscription (a premium licence). */
    public static boolean isSubscribed(Context context) {
        return isPremiumAccount(context);
    }

    /** The account already bought an account-level subscription (licence types 1015 and 1030). */
    public static boolean hasAccountLevelPurchase(android.app.Activity activity) {
        int type = ConfigManager.getInstance(activity).getLicenseTypeSafe();
        return type == 1015 || type == 1030;
    }

    /**
     * The renewal banner: always for an expired licence (type 2); for a trial (1) or a subscription
     * (3, 4) with an expiry, inside the renewal window (ODT_RENEWAL_BANNER_CHECK_DAY days before it),
     * until the user closes it, and again from ODT_RENEWAL_BANNER_REAPPER_DAY days before it.
     */
    public static boolean shouldShowRenewalBanner(Context context, int licenseType) {
        if (licenseType == 2) {
            return true;
        }
        ConfigManager config = ConfigManager.getInstance(context);
        long expiry = config.getLicenseExpiry();
        if ((licenseType != 1 && licenseType != 3 && licenseType != 4) || expiry <= 0) {
            return false;
        }
        long left = expiry - System.currentTimeMillis();
        long days = left > 0 ? (left + android.text.format.DateUtils.DAY_IN_MILLIS - 1) / android.text.format.DateUtils.DAY_IN_MILLIS : 0;
        if (days > config.getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY)) {
            return false;
        }
        return !config.getBoolConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED)
                || days <= config.getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_REAPPER_DAY);
    }

    /** A trial licence (sub type 1) has run out. */
    public static boolean isPostTrialPeriod(Context context) {
        long expiry = ConfigManager.getInstance(context).getLicenseExpiry();
        return expiry > 0 && expiry <= System.currentTimeMillis()
                && com.zenrivio.license.LicenseManager.getInstance(context).getSubType() == 1;
    }

    /** The licence lets the user protect more devices: the protect-more-devices tile has a target. */
    public static boolean canProtectMoreDevices(Context context) {
        return getCdcIntentAction(context) != null;
    }
}
