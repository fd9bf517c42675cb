/*
 * Collects the SDK's fixed strings in one place: date patterns, configuration file names, network
 * generation labels, enrichment attribute keys, device type labels, rule markers and logging limit
 * keys. All are const values in a companion object, so callers write Constants.NAME and embed the
 * value at each use. Changing a value therefore means rebuilding every module that reads it, and a
 * key changed on one side only will stop matching stored or sent data.
 */
package com.zenrivio.solnovik

/**
 * @description Constant class should contain the following value.
 */
internal open class Constants {
    companion object{
        const val SOURCE_CONTEXT_STORE = "SolnoVik"
        /**
         * The pattern letters follow SimpleDateFormat style. The quoted 'T' prints as a literal
         * letter, giving output such as 2020-01-31T13:45:07.123 with millisecond precision and no
         * zone.
         */
        const val TIME_STAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS"
        /**
         * The quoted 'Z' is a literal, not a zone pattern letter. The letter Z is printed whatever
         * time zone the formatter uses, so a UTC conversion has to come from setting that zone.
         */
        const val TIME_STAMP_TIMEZONE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        const val DATE_FORMAT_SUFFIX = "Z"


        //File path and name
        const val  folder_name = "analytics_config"
        /**
         * These are the names of the configuration JSON files, and folder_name above gives the
         * folder name declared alongside them. Each name must match the file on disk exactly.
         */
        const val file_global_config_json = "global_config.json"
        const val file_profile_json = "profile.json"
        const val file_event_json = "events.json"
        const val file_data_set_json = "dataset.json"
        const val file_data_items_json = "data_items.json"
        const val file_dictionary_json = "dictionary.json"
        const val file_data_set_catalog_json = "datasets_catalog.json"
        const val UPDATE_FILE_NAME: String = "update.json"
        const val G2 = "2G"
        const val G3 = "3G"
        const val G4 = "4G"
        const val G5 = "5G"
        /**
         * This is the four-character text "null", not a Kotlin null. A plain null check will not
         * match it, so compare it as a string.
         */
        const val ATTRIBUTE_NOT_AVAILABLE = "null"

        //ProfileManager params
        const val EVENT_MESSAGING_PROFILE = "analytics_common_context"

        //Rules Engine
        const val NAMESPACE_PP = "analytics_pp"
        const val NAMESPACE_SDK = "analytics_sdk"

        //Event enrichment
        const val CLIENT_ID = "client_id"
        const val DEVICE_GEO_ID = "device_geo_id"
        const val DEVICE_COUNTRY_CODE = "device_country_code"
        const val DEVICE_CITY = "device_city"
        const val DEVICE_TYPE = "device_type"

        const val TELEPHONY_MANAGER_IS_REGISTERED = "TelephonyManagerIsRegistered"
        const val DEVICE_PLATFORM = "device_platform"
        const val DEVICE_PLATFORM_VERSION = "device_platform_version"
        const val DEVICE_MANUFACTURER_NAME = "device_manufacturer_name"
        const val DEVICE_MANUFACTURER_MODEL = "device_manufacturer_model"
        const val DEVICE_SCREEN_RESOLUTION = "device_screen_resolution"
        const val DEVICE_LOCALE = "device_os_locale"
        const val DEVICE_TIMEZONE_NAME = "device_os_timezone_name"
        const val ANALYTICS_SDK_VERSION = "analytics_sdk_version"
        const val GOVERNANCE_VERSION = "analytics_governance_version"
        const val DEVICE_ID = "device_id"
        const val NETWORK_MCCMNC = "device_network_mccmnc"
        const val NETWORK_OPERATORNAME = "device_network_operator_name"

        const val DEVICE_NETWORK_TYPE = "device_network_type"
        const val HIT_EVENT_ID = "hit_event_id"
        const val EVENT_GUID = "hit_guid"
        const val EVENT_QUEUE_TIME = "__queue_time_milliseconds"
        const val SESSION_ID = "hit_session_id"
        const val EVENT_GUID_TRANSFORMED = "hguid"
        const val EVENT_UPLOAD_TIME = "hit_upload_time"

        const val DEVICE_USERAGENT = "device_useragent"
        const val SESSION_START_TIME = "hit_session_start_time"

        const val EVENT_LOG_PREFIX = "Event_"
        const val ANDROID = "android"
        const val CHROMEBOOK = "chromebook"
        const val CHROMEOS = "chrome_os"
        /**
         * These labels are capitalised, while the platform names above are lowercase. Any
         * case-sensitive comparison must use the exact spelling.
         */
        const val DESKTOP = "Desktop"
        const val MOBILE = "Mobile"
        const val WATCH = "Watch"
        const val TABLET = "Tablet"
        const val TELEVISION = "Television"

        //Event
        const val PRIORITY_CRITICAL = "Critical"
        /**
         * The square brackets are part of each value, so a match needs them included.
         */
        const val RuleError = "[ruleError]"
        const val RuleMismatch = "[ruleMismatch]"
        const val NotAssigned = "[not assigned]"

        //Allow debug param values
        const val ALLOW_DEBUG = "allow_debug"
        const val DEBUG = "debug"

        //Logging constants
        const val DAILY_MAX = "dailyMax"
        const val WEEKLY_MAX = "weeklyMax"
        const val MONTHLY_MAX = "monthlyMax"
        const val YEARLY_MAX = "yearlyMax"
        const val WIFI = "Wifi"

        //Config api expiry time
        const val UPDATE_CONFIG_EXPIRY_TIME: Long = 3600
    }

}
