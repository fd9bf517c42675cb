/*
 * Defines a fixed table of analytics event descriptors, one enum constant per reportable event,
 * each built from seven string literals: an event id, an action label, a category, a feature label
 * and three flags. The constructor copies the seven arguments in order into final fields, and the
 * getters return them unchanged. A caller picks a constant and reads whichever parts it needs to
 * build a report. Nothing in this enum sends or formats an event, and no state changes after class
 * initialisation.
 */
package com.zenrivio.android.partner.analytics;

/**
 * Each constant's arguments follow the constructor order: id, action, category, feature, then the
 * interactive, user-initiated and desired flags. All seven are Strings, so swapping two of them
 * still compiles and silently reports the wrong values. ordinal() and values() follow this
 * declaration order, so inserting a constant mid-list shifts the ordinal of every constant after
 * it.
 */
public enum VZGAEvent {
    /*
    This enum holds the relevant Google anaytics values for events that need to reported
     */

    PROVISIONING_INITIATE("vzw_provisioning_initiated","Provisioning Initiated", "Lifecycle", "Partner","false","false","true"),
    PROVISIONING_SUCCESS("vzw_provisioning_success","Provisioning Success", "Lifecycle", "Partner","false","false","true"),
    PROVISIONING_FAILURE("vzw_provisioning_failed","Provisioning Failed", "Lifecycle", "Partner","false","false","true"),

    /**
     * SUW_SKIP and SUW_NEXT share a category and feature but differ in all three flags: skip is
     * false, false, false and next is true, true, true. Flags are therefore set per event rather
     * than per group.
     */
    SUW_SKIP("vzw_sw_skip_pressed","suw skip", "Lifecycle", "Partner","false","false","false"),
    SUW_NEXT("vzw_sw_next_pressed","suw next", "Lifecycle", "Partner","true","true","true"),

    ONBOARDING_LICENSE_CHANGED("vzw_subcription_license_changed","License Changed", "Lifecycle", "Partner","true","true","false"),

    GRACE_PERIOD_STARTED("vzw_grace_period_started","Graceperiod Started", "Lifecycle", "Partner","false","false","false"),
    GRACE_PERIOD_EXPIRED("vzw_grace_period_expired","Graceperiod Expired", "Lifecycle", "Partner","false","false","false"),
    GRACE_PERIOD_REPORTING_SUCCESS("vzw_grace_period_reported_success","Graceperiod Reporting Success", "Lifecycle", "Partner","false","false","false"),
    GRACE_PERIOD_REPORTING_FAILED("vzw_grace_period_reported_failure","Graceperiod Reporting Failed", "Lifecycle", "Partner","false","false","false"),
    GRACE_PERIOD_NOTIFICATION_SELECTED("vzw_grace_period_notification_selected","Grace Period Notification Selected", "Lifecycle","Partner","true","true","true"),

    TRIAL_EXPIRY_UPSELL_BANNER_NOTIFICATION_SELECTED("vzw_trial_expiry_upsell_banner_selected","Trial Expiry Upsell Banner Notification Selected", "Lifecycle","Partner","true","true","true"),
    TRIAL_EXPIRY_NOTIFICATION_SELECTED("vzw_trial_expiry_notification_selected", "Trial Expiry Notification Selected","Lifecycle", "Partner", "true","true","true"),
    UPSELL_BANNER_FOR_BASIC_SELECTED("vzw_basic_upsell_banner_selected", "Upsell Banner for Basic Notification Selected","Lifecycle", "Partner", "true","true","true"),

    /**
     * The web security constants use category "Security" and feature "Web Security" instead of
     * "Lifecycle" and "Partner". Turning Safe Web on is marked desired, while turning it off is
     * not.
     */
    WEB_SECURITY_SAFE_WEB("web_security_safe_web","Safe Web","Security", "Web Security","true","true","true"),
    WEB_SECURITY_SAFE_WEB_TURN_ON("web_security_safe_web_turn_on","Safe Web - Turn On","Security", "Web Security","true","true","true"),
    WEB_SECURITY_SAFE_WEB_TURN_OFF("web_security_safe_web_turn_off","Safe Web - Turn OFF","Security", "Web Security","true","true","false"),
    PRODUCT_WEB_PROTECTION_STATUS_CHANGE("product_web_protection_status_change","Web Protection Status Change","Security", "Web Security","false","false","true"),

    CATALOG_SCREEN_PACKAGE_SELECTED("vzw_catalog_package_selected","Package Selected","Lifecycle", "Partner","true","true","true"),
    CATALOG_ACTION("catalog_actions","CatalogAction","Onboarding", "Activation","true","true","true"),

    EULA_NOTIFICATION_SELECTED("vzw_eula_notification_selected","Eula Notification Selected","Lifecycle", "Partner","true","true","false"),
    EULA_NOTIFICATION_ACTION("vzw_eula_notification_action","Notification Action","Lifecycle", "Partner","true","true","false"),

    /**
     * This is one of only two constants whose interactive and user-initiated flags differ, false
     * then true here. The other is CAMPAIGN_MALWARE_DETECTED_NOTIFICATION, with true then false.
     * Every other constant sets those two flags equal, yet one cannot be derived from the other.
     */
    DEVICE_ROOTING_STATUS("vzw_device_rooting_status","Device Rooting Status","Lifecycle", "Partner","false","true","false"),

    CLEAN_APP_SYSTEM_NOTIFICATION_SELECTED("vzw_clean_app_system_notification_selected","Clean App System Notification Selected", "Lifecycle","Partner","true","true","false"),
    CLEAN_APP_SYSTEM_NOTIFICATION_UPSELL_BUTTON_SELECTED("vzw_clean_app_system_notification_upsell_button_selected","Clean App System Notification Upsell Button Selected", "Lifecycle","Partner","true","true","false"),

    SAFE_WIFI_UPSELL_BANNER_SELECTED("vzw_safewifi_upsell_banner_selected", "Safe WiFi Upsell Banner Selected", "Lifecycle","Partner","true","true","false"),
    SAFE_WIFI_UNSECURE_NOTIFICATION_SELECTED("vzw_safewifi_unsecure_notification_selected", "Safe WiFi Unsecure Notification Selected", "Lifecycle", "Partner","true","true","false"),
    SAFE_WIFI_MULTI_DEVICE_PACKAGE_SELECTED("vzw_safewifi_multi_device_package_selected", "Safe WiFi Multi Device Package Selected", "Lifecycle", "Partner","true","true","false"),
    SAFE_WIFI_SINGLE_DEVICE_PACKAGE_SELECTED("vzw_safewifi_single_device_package_selected", "Safe WiFi Single Device Package Selected", "Lifecycle", "Partner","true","true","false"),
    SAFE_WIFI_NO_PACKAGE_SELECTED("vzw_safewifi_no_device_package_selected", "Safe WiFi No Package Selected","Lifecycle", "Partner","true","true","false"),
    SAFE_WIFI_CONFIRMATION_CONTINUE_SELECTED("vzw_safewifi_confirmation_continue_selected", "Safe WiFi Confirmation Continue Selected","Lifecycle","Partner","true","true","false"),

    UPSELL_SYSTEM_NOTIFICATION_SELECTED("vzw_upsell_system_notification_selected", "Upsell System Notification Selected", "Lifecycle","Partner","true","true","false"),

    /**
     * These six constants share the action "feature_selected", and the first three also share
     * category and feature "idtp", so only the event id tells them apart.
     * PROTECT_MORE_DEVICES_CLICKED uses the same action.
     */
    IDTP_FEATURE_SELECTED("idtp_clicked","feature_selected","idtp", "idtp", "true","true","true"),
    CSID_FEATURE_SELECTED("csid_clicked","feature_selected","idtp","idtp","true", "true","true"),
    DWM_FEATURE_SELECTED("dwm_clicked","feature_selected", "idtp","idtp","true","true","true"),
    SAFE_WIFI_FEATURE_SELECTED("safewifi_clicked","feature_selected","safewifi","safewifi","true","true","true"),
    ACTIVITY_REPORT_FEATURE_SELECTED("activityreport_clicked","feature_selected","activityreport","activityreport","true","true","true"),
    SNP_FEATURE_SELECTED("snp_clicked","feature_selected","snp","snp", "true","true","true"),

    VPN_MANUAL_TOGGLE_SELECTED("vpn_manual_toggle", "VPN Home Screen Click", "Security", "VPN", "true","true","true"),
    VPN_ERROR_EVENT("vpn_error_event", "VPN Connection Error", "Security", "VPN", "false","false","false"),
    VPN_SETTINGS_FEATURE_SELECTED("vpn_settings_clicked","VPN Settings Clicked","Security", "VPN", "true","true","false"),

    VPN_MANUAL_CONNECTION_SELECTED("vpn_manual_connection","VPN Manual Connection","Security", "VPN", "true","true","true"),
    VPN_MANUAL_DISCONNECTION_SELECTED("vpn_manual_disconnection","VPN Manual Disconnection","Security", "VPN", "true","true","false"),
    VPN_STARTED_STATUS("vpn_started_status","VPN Started Status","Security", "VPN", "true","true","true"),
    VPN_STOPPED_STATUS("vpn_stopped_status","VPN Stopped Status","Security", "VPN", "true","true","false"),

    VPN_SETTINGS_WIFI_AUTO_CONNECTION_TOGGLE_SELECTED("vpn_settings_wifi_auto_connection_toggle","Wifi Auto Connection Toggle","Security","VPN", "true","true","true"),
    VPN_SETTINGS_TRUST_NETWORK_ACTION_SELECTED("vpn_trust_network_action","Trust_Network_action","Security","VPN", "true","true","true"),
    /**
     * Adding and removing a trusted network report the same action text "VPN Settings Click"; only
     * their ids differ.
     */
    VPN_SETTINGS_ADD_TRUST_NETWORK_ACTION_SELECTED("vpn_add_trusted_network","VPN Settings Click","Security","VPN", "true","true","true"),
    VPN_SETTINGS_REMOVE_TRUST_NETWORK_ACTION_SELECTED("vpn_remove_trusted_network","VPN Settings Click","Security","VPN", "true","true","true"),
    VPN_ACTIVITY_ACTION_SELECTED("vpn_activity_action","VPN Activity Action","Security","VPN", "true","true","true"),

    IDTP_USER_ENROLL("idtp_enrollment", "Enrolled", "IDTP", "idtp","true","true","true"),
    IDTP_ACTIVATE_ACCOUNT("idtp_activation","Activate", "IDTP", "idtp","true","true","true"),
    IDTP_CONTINUE_LOGIN("idtp_login","Login", "IDTP", "idtp","true","true","true"),

    PROTECT_MORE_DEVICES_CLICKED("protect_more_device_clicked","feature_selected","protect_more_device","protect_more_device", "true","true","true"),

    /**
     * All four purchase constants share id "purchase", category, feature and all-true flags; only
     * the action text separates them. A lookup by event id would therefore match four constants,
     * so name() or the action is what identifies one.
     */
    PURCHASE_INITIATED("purchase","Purchase Initiated","purchase", "purchase","true","true","true"),
    PURCHASE_SUCCESS("purchase","Purchase Success", "purchase", "purchase", "true", "true", "true"),
    PURCHASE_FAIL("purchase","Purchase Fail","purchase", "purchase", "true", "true", "true"),
    PURCHASE_DESIRED("purchase","Purchase Desired","purchase", "purchase","true","true","true"),

    EULA_ACCEPTED("lifecycle_eulaAccepted", "Eula Accepted", "Lifecycle", "General", "true", "true", "true"),

    /**
     * These success and failure pairs are all non-interactive and not user-initiated, and even the
     * failures are marked desired.
     */
    FIDO_FAILURE("vzw_fido_failed","FIDO MDN Fail", "Verizon FIDO", "fido","false","false","true"),
    FIDO_SUCCESS("vzw_fido_success","FIDO MDN Success", "Verizon FIDO", "fido","false","false","true"),

    ANDROID_MDN_SUCCESS("vzw_android_mdn_success","ANDROID MDN Success", "Verizon Android MDN", "ANDROID MDN","false","false","true"),
    ANDROID_MDN_FAILURE("vzw_android_mdn_failed","ANDROID MDN Fail", "Verizon Android MDN", "ANDROID MDN","false","false","true"),

    COACH_MARKS_INITIATED("coach_mark_initiated","Coach Mark Initiated","Lifecycle", "CoachMarks","true","true","true"),
    COACH_MARKS_SKIPPED("coach_mark_skipped","Coach Mark Skipped","Lifecycle", "CoachMarks","true","true","true"),
    COACH_MARKS_COMPLETED("coach_mark_completed","Coach Mark Completed","Lifecycle", "CoachMarks","true","true","true"),

    IN_APP_UPDATE_NOTIFICITATION_SHOWN_COUNT("in_app_update_notification_shown_count", "In-app Update Notification Shown", "Lifecycle", "In-app Update Notification","true","true","false"),
    IN_APP_UPDATE_NOTIFICATION_SELECTED_COUNT("in_app_update_notification_selected_count", "In-app Update Notification Selected", "Lifecycle", "In-app Update Notification","true","true","false"),
    CAMPAIGN_SAFE_WIFI_ON_NOTIFICATION("campaign_safe_wifi_on_notification","In-app Safe Wifi Notification clicked ","safewifi","In App notification for Safe Wifi ", "true","true","true"),
    CAMPAIGN_MALWARE_DETECTED_NOTIFICATION("campaign_malware_detected_notification","In-app Malware Detected Notification clicked","security", "In App notification when Malware Detected","true", "false","true"),

    /**
     * The inactive check is marked not desired and the active one desired, while both are
     * non-interactive and not user-initiated.
     */
    INACTIVE_PROTECT_USER("inactive_protect_user","Inactive protect user - Retry flow","Lifecycle","Activation check for protect user","false","false","false"),
    ACTIVE_PROTECT_USER("active_protect_user","Active protect user - PartnerBackgroundRegistration","Lifecycle","Activation check for protect user","false","false","true"),

    SECURITY_ADVISOR_CHAT_ATTEMPTED("security_advisor_chat_attempted","Chat button clicked","Security Advisor", "Security Advisor Chat", "true", "true","true"),
    SECURITY_ADVISOR_LOGGED_IN("security_advisor_logged_in","Chat login successful", "Security Advisor", "Security Advisor Chat", "false", "false","true"),
    SECURITY_ADVISOR_LOGIN_FAILED("security_advisor_login_failed","Chat login failed", "Security Advisor", "Security Advisor Chat", "false", "false","false"),
    SECURITY_ADVISOR_MESSAGE_SENT("security_advisor_message_sent","Message sent", "Security Advisor", "Security Advisor Chat", "true", "true","true"),
    KNOWLEDGE_PORTAL_LAUNCHED("knowledge_portal_launched", "Knowledge Portal clicked","Security Advisor", "Security Advisor Chat", "true", "true","true"),



    /**
     * The semicolon after the last constant closes the constant list. A new constant goes before
     * it with a comma, or the semicolon moves to the new last entry.
     */
    DARK_WEB_BASIC_SCAN_COMPLETE("dark_web_basic_scan_complete","Basic Scan Complete","Dark Web Basic Scan", "Dark Web Basic Scan", "true", "true","true");






    /**
     * Fields are final and set only by the constructor, so each constant's values are fixed once
     * the enum is initialised and are shared by every caller.
     */
    private final String eventId;
    private final String eventAction;
    private final String eventCatagory;
    private final String eventFeature;
    /**
     * Kept as the String "true" or "false" exactly as given in the constant, with no parsing.
     */
    private final String isInterActive;
    private final String isUserInitiated;
    private final String isDesired;

    /**
     * Assigns each parameter to its field by position; the sixth parameter, userInitiated, is
     * stored in isUserInitiated. An enum constructor is private in any case, so the constants
     * above are the only instances.
     */
    private VZGAEvent(String eventId, String eventAction, String eventCatagory, String eventFeature, String isInterActive, String userInitiated, String isDesired){

        this.eventId = eventId;
        this.eventAction= eventAction;
        this.eventCatagory = eventCatagory;
        this.eventFeature = eventFeature;
        this.isInterActive = isInterActive;
        this.isUserInitiated =userInitiated;
        this.isDesired=isDesired;
    }

    /**
     * Returns the id as written, which is not unique: the four purchase constants all return
     * "purchase".
     */
    public String getVZGAEventId() {
        return eventId;
    }

    public String getVZGAEventAction() {
        return eventAction;
    }

    public String getVZGAEventCatagory() {
        return eventCatagory;
    }

    /**
     * Returns flag text, not a boolean, so compare it with "true" or parse it before using it in a
     * condition.
     */
    public String getVZGAIsInterActive() {
        return isInterActive;
    }

    public String getVZGAIsUserInitiated() {return isUserInitiated;}

    public String getVZGAIsDesired() {
        return isDesired;
    }

    /**
     * Returns the fourth constructor argument, even though this getter is declared last; for
     * example, VPN_ERROR_EVENT returns "VPN".
     */
    public String getVZGAEventFeature() {
        return eventFeature;
    }
}
