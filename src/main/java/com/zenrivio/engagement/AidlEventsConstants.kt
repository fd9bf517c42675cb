/*
 * Holds shared compile-time constants: category type names, snake_case event names, dotted
 * attribute keys, two identifiers and one expiry duration.
 */
package com.zenrivio.engagement

/**
 * Class list all constants
 */
object AidlEventsConstants {

    const val TYPE_WIFI = "Wifi"
    const val TYPE_MALWARE = "Malware"
    const val TYPE_DARKWEB = "DarkWeb"
    const val TYPE_APPPRIVACY = "App Privacy"

    const val EVENT_INAPP = "in_app"

    const val EVENT_TYPE = "Event.Type"
    const val EVENT_ACTION = "Event.Action"
    const val EVENT_LABEL = "Event.Label"
    const val EVENT_TIMING = "Timing"
    const val EVENT_TRIGGER = "Event.Trigger"

    const val ALL_THE_TIME_VPN_ID = "All_The_Time_VPN"
    const val WI_FI_WEAK_SECURITY_ID = "Weak_Wifi_Security"

    /**
     * Each const val is inlined into every class that references it at compile time, so a changed
     * value reaches a user only after that user is recompiled.
     */
    const val WIFI_REMAIN_CONNECTED_EVENT = "wifi_security_remain_connected"
    const val WIFI_SECURITY_REMAIN_CONNECTED_EVENT = "wifi_security_remain_connected"
    const val WIFI_SECURITY_DISCONNECTED_EVENT = "wifi_security_disconnect"
    const val WIFI_THREAT_ALERT_EVENT = "wifi_security_threat_alert"

    const val SECURITY_SCAN_COMPLETE_EVENT = "security_scan_complete"
    const val SECURITY_SCAN_MALWARE_DETECTED_EVENT = "security_scan_malware_detected"
    const val SECURITY_SCAN_MALWARE_REMOVED_EVENT = "security_scan_malware_removed"

    const val PRIVACY_AP_ISSUE_DETECTED_EVENT = "privacy_ap_issue_detected"
    const val PRIVACY_AP_ISSUE_EXPOSURE_TRUST_EVENT = "privacy_data_exposure_trust"
    const val PRIVACY_AP_ISSUE_EXPOSURE_UNINSTALLED_EVENT = "privacy_data_exposure_uninstall"
    const val PRIVACY_AP_ISSUE_EXPOSURE_UNINSTALLED_ALL_EVENT = "privacy_data_exposure_uninstall_all"

    const val DARK_WEB_BREACH_EVENT = "mms_id_breach_history"
    const val DARK_WEB_BREACH_REMEDIATED_EVENT = "remediation_complete"

    /**
     * Thirty days in milliseconds: 1000 * 60 * 60 * 24 * 30 = 2,592,000,000, which is above Int's
     * maximum of 2,147,483,647. Starting the product with 1000L keeps the whole multiplication in
     * Long so it cannot overflow.
     */
    const val EXPIRYTIME = (1000L * 60 * 60 * 24 * 30).toLong()
}
