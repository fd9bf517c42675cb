package com.zenrivio.verizon.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The carrier flow's own settings: onboarding, upgrade, grace period, upsell and coach-mark state,
 * kept in one preferences file.
 */
public class VerizonSettings {

    private static final String PREFS = "verizon.settings";
    private static VerizonSettings sInstance;
    private static Context sContext;

    private final SharedPreferences prefs;

    private VerizonSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized VerizonSettings getInstance(Context context) {
        if (sInstance == null || sContext != context.getApplicationContext()) {
            sContext = context.getApplicationContext();
            sInstance = new VerizonSettings(context);
        }
        return sInstance;
    }

    private boolean bool(String key, boolean def) { return prefs.getBoolean(key, def); }
    private void put(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    private void put(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    private void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    public long getLong(String key, long def) { return prefs.getLong(key, def); }

    // onboarding
    public boolean isVerizonFlowInitialised() { return bool("verizon_flow_initialised", false); }
    public void initVerizonFlow() { put("verizon_flow_initialised", true); }
    public boolean isOobeStarted() { return bool("oobe_started", false); }
    public void setOobeStarted(boolean started) { put("oobe_started", started); }
    public boolean isActivated() { return bool("activated", false); }
    public boolean isSetupComplete() { return bool("setup_complete", false); }
    public boolean isOnboardingComplete() { return bool("onboarding_complete", true); }
    public boolean isMdnCollectionSkipped() { return bool("mdn_collection_skipped", false); }
    public String getMdn() { return prefs.getString("mdn", ""); }
    public void setMdn(String mdn) { put("mdn", mdn); }
    public String getAccountSyncedMdn() { return prefs.getString("account_synced_mdn", ""); }
    public void setAccountSyncedMdn(String mdn) { put("account_synced_mdn", mdn); }
    /** The partner state: keeps the stored phone number current when the device knows one. */
    public void refresh() {
        String mdn = com.zenrivio.utils.MdnResolver.getMdn(sContext);
        if (!android.text.TextUtils.isEmpty(mdn)) setMdn(mdn);
    }
    public void setMdnNoticeAccepted(boolean accepted) { put("mdn_notice_accepted", accepted); }
    public void setPhonePermissionGranted(boolean granted) { put("phone_permission_granted", granted); }
    public long getEulaTime() { return getLong("eula_time", 0L); }
    public void setEulaTime(long time) { put("eula_time", time); }
    public long getEulaAcceptedTime() { return getLong("eula_accepted_time", 0L); }
    public void setEulaAcceptedTime(long time) { put("eula_accepted_time", time); }
    public void setEulaAcceptedDate(String date) { put("eula_accepted_date", date); }
    public void setRemindLater(boolean remind) { put("remind_later", remind); }
    public long getActivationTime() { return getLong("activation_time", 0L); }
    public long getRegistrationTime() { return getLong("registration_time", 0L); }
    public long getFirstEnrollTime() { return getLong("first_enroll_time", 0L); }
    public int getRoleType() { return (int) getLong("role_type", 0L); }
    public void refreshSessionState() { put("session_start_time", System.currentTimeMillis()); }
    public void setProtectionStatus(int status) { put("protection_status", status); }
    public void setPendingAction(String action) { put("pending_action", action); }
    public void setLastUpdateTime(long time) { put("last_update_time", time); }
    public void setAppLoggingEnabled(boolean enabled) { put("app_logging_enabled", enabled); }
    public void setFcmToken(String token) { put("fcm_token", token); }
    public void setChatMessagePending(boolean pending) { put("chat_message_pending", pending); }
    public void setChatSessionActive(boolean active) { put("chat_session_active", active); }
    public boolean isDeepLinkEnabled() { return bool("deep_link_enabled", true); }
    public boolean isMainMenuButtonVisible() { return bool("main_menu_button_visible", true); }
    public boolean isProtectMoreEnabled() { return bool("protect_more_enabled", true); }
    public void setCdcSliderShown(boolean shown) { put("cdc_slider_shown", shown); }
    public void setCdcSliderLaunched(boolean launched) { put("cdc_slider_launched", launched); }
    public void setCdcSliderVisible(boolean visible) { put("cdc_slider_visible", visible); }

    // upgrade and grace period
    public boolean isLaunchRequired() { return bool("launch_required", false); }
    public void setLaunchRequired(boolean required) { put("launch_required", required); }
    public void setUpgradeDetected(boolean detected) { put("upgrade_detected", detected); }
    public boolean isUpgradeDetected() { return bool("upgrade_detected", false); }
    public void setUpgradeHandled(boolean handled) { put("upgrade_handled", handled); }
    public void setSkippedReason(String reason) { put("skipped_reason", reason); }
    public void clearUpgradeFlag() { prefs.edit().remove("upgrade_detected").remove("upgrade_handled").apply(); }
    public boolean isUpgradeFlowActive() { return bool("upgrade_detected", false) && !bool("upgrade_handled", false); }
    public String getGracePeriodStartDate() { return prefs.getString("grace_period_start_date", null); }
    public void setGracePeriodStatus(String status) { put("grace_period_status", status); }
    public String getGracePeriodReportStatus() { return prefs.getString("grace_period_report_status", ""); }
    public void setGracePeriodReportStatus(String status) { put("grace_period_report_status", status); }
    public String getUpgradeStatusWithEula() { return prefs.getString("upgrade_status_with_eula", "EulaAccepted"); }
    public String getUpgradeStatusWithoutEula() { return prefs.getString("upgrade_status_without_eula", "EulaNotAccepted"); }
    public boolean isStatusReported() { return bool("status_reported", false); }
    public void setStatusReported(boolean reported) { put("status_reported", reported); }
    public boolean hasRetryCounter() { return prefs.contains("OOBE_RETRY_COUNT"); }
    public void setRetryExhausted(boolean exhausted) { put("retry_exhausted", exhausted); }
    public void setLastReportTime(long time) { put("last_report_time", time); }

    // in-app update and rating
    public boolean isInAppUpdateEnabled() { return bool("in_app_update_enabled", true); }
    public void setInAppUpgradePending(boolean pending) { put("in_app_upgrade_pending", pending); }
    public void setInAppUpdateNotificationShown() {
        put("in_app_update_notification_shown", getInAppUpdateNotificationShownCount() + 1);
    }
    public int getInAppUpdateNotificationShownCount() { return (int) getLong("in_app_update_notification_shown", 0L); }
    public int getInAppUpdateNotificationSelectedCount() { return (int) getLong("in_app_update_notification_selected", 0L); }
    public boolean isAppRateDialogToShow() { return bool("app_rate_dialog_to_show", false); }
    public boolean isAppRateTimerCompleted() { return bool("app_rate_timer_completed", false); }
    public long getAutoRevokeTimestamp() { return getLong("auto_revoke_timestamp", 0L); }
    public void setAutoRevokeTimestamp(long time) { put("auto_revoke_timestamp", time); }

    // coach marks
    public boolean isBasicCoachMarkPending() { return bool("basic_coach_mark_pending", true); }
    public boolean isBasicCoachMarkSkipped() { return bool("basic_coach_mark_skipped", false); }
    public boolean isPremiumCoachMarkPending() { return bool("premium_coach_mark_pending", true); }
    public boolean isUpgradedCoachMarkPending() { return bool("upgraded_coach_mark_pending", true); }
    public boolean isSecurityHubPending() { return bool("security_hub_pending", true); }
    public boolean isAdvisorPending() { return bool("advisor_pending", true); }
    public void setBasicCoachMarkPending(boolean pending) { put("basic_coach_mark_pending", pending); }
    public void setPremiumCoachMarkPending(boolean pending) { put("premium_coach_mark_pending", pending); }
    public void setUpgradedCoachMarkPending(boolean pending) { put("upgraded_coach_mark_pending", pending); }
    public void setSecurityHubPending(boolean pending) { put("security_hub_pending", pending); }
    public void setAdvisorPending(boolean pending) { put("advisor_pending", pending); }
    public boolean shouldShowVpnCoachmark() { return bool("vpn_coach_mark_pending", true); }
    public void setVpnCoachmarkShown() { put("vpn_coach_mark_pending", false); }

    // catalog, upsell and purchase
    public boolean isBasicTierEnabled() { return bool("basic_tier_enabled", true); }
    public boolean isUpsellEnabled() { return bool("upsell_enabled", true); }
    public void setEligibilityStatus(boolean eligible) { put("eligibility_status", eligible); }
    public void setCatalogAvailable(boolean available) { put("catalog_available", available); }
    public boolean isCatalogAvailable() { return bool("catalog_available", false); }
    public void setCatalogPending(boolean pending) { put("catalog_pending", pending); }
    public boolean isCatalogActionReported() { return bool("catalog_action_reported", false); }
    public void setUpsellPending(boolean pending) { put("upsell_pending", pending); }
    public boolean isUpsellNotificationScheduled() { return bool("upsell_notification_scheduled", false); }
    public int getUpsellNotificationCount() { return (int) getLong("upsell_notification_count", 0L); }
    public void increaseUpsellNotificationCount() { put("upsell_notification_count", getUpsellNotificationCount() + 1); }
    public boolean isRemindMeLaterShown() { return bool("remind_me_later_shown", false); }
    public long getRemindMeLaterClickedTime() { return getLong("remind_me_later_clicked_time", 0L); }
    public void setRemindMeLaterClickedTime(long time) { put("remind_me_later_clicked_time", time); }
    public String getLastTriggerAction() { return prefs.getString("last_trigger_action", ""); }
    public void setLastTriggerAction(String action) { put("last_trigger_action", action); }
    public void setPurchaseTrigger(String trigger) { put("purchase_trigger", trigger); }
    public void setPurchaseDesired(boolean desired) { put("purchase_desired", desired); }
    public void setPurchaseStarted(boolean started) { put("purchase_started", started); }
    public void setPurchaseInitiated(boolean initiated) { put("purchase_initiated", initiated); }
    public void setPostRegistrationLaunched(boolean launched) { put("post_registration_launched", launched); }
    public void setUpgradeRequested(boolean requested) { put("upgrade_requested", requested); }
    public void setUpgradeInitiated(boolean initiated) { put("upgrade_initiated", initiated); }
    public void setUpgradeInProgress(boolean inProgress) { put("upgrade_in_progress", inProgress); }
    public void setUpgradeLaunchedFromMenu(boolean fromMenu) { put("upgrade_launched_from_menu", fromMenu); }
    public void setUpsellInitiated(boolean initiated) { put("upsell_initiated", initiated); }
    /** The phone number's Safe Wi-Fi devices are all in use (as the account sync last answered). */
    public boolean isVpnLimitReached() { return bool("vpn_limit_reached", false); }
    public void setVpnLimitReached(boolean reached) { put("vpn_limit_reached", reached); }
    /** The post-registration check found the user eligible for the upgrade offer. */
    public boolean getEligibilityStatus() { return bool("eligibility_status", false); }
    public void setUpsellShown(boolean shown) { put("upsell_shown", shown); }

    /** An eligibility answer has been stored. */
    public boolean hasEligibilityStatus() { return prefs.contains("eligibility_status"); }
    public void setCatalogActionReported(boolean reported) { put("catalog_action_reported", reported); }
    public void setMdnCollectionSkipped(boolean skipped) { put("mdn_collection_skipped", skipped); }

    public boolean isAppLoggingEnabled() { return bool("app_logging_enabled", false); }
}
