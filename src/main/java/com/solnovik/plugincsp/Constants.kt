/*
 * Shared keys and defaults for the plugin: config key names, event format names, transport config
 * keys, header name strings, a shared-preferences key for the last upload time, and default upload
 * timing and batch values.
 */
package com.solnovik.plugincsp

internal object Constants {


    object GLOBAL_CONFIG_KEY {
        const val EVENT_THRESHOLD = "eventThreshold"
        const val EVENT_BATCH_SIZE = "eventBatchSize"
        const val RECURRING_EVENT_UPLOAD_TIME = "eventUploadTimeMins"
        const val SCHEDULER_INTERVAL = "schedulerInterval"
    }

    /**
     * A Long default that is paired by name with the RECURRING_EVENT_UPLOAD_TIME config key.
     */
    const val RECURRING_EVENT_UPLOAD_TIME_MINS = 1407L
    const val DEFAULT_BATCH_SIZE = 150
    object EVENT_FORMAT {
        const val JSON = "json"
        const val RAW = "raw"
    }
    object TRANSPORTCONFIG {

        const val APP_ID = "appID"
        const val SOURCE_ID = "sourceID"
        const val CHANNEL_ID = "channelID"
        const val EVENT_TYPE = "eventType"
        const val STORAGE_CODE = "storageCode"
        const val EVENT_FORMAT = "eventFormat"
        const val HEADERS = "headers"
    }

    const val CSP_APPLICATION_ID = "CSP_APPLICATION_ID_PLACEHOLDER"
    const val CSP_ANALYTICS_UPLOAD_SERVICE = "CSP_GenAnalytics"
    const val ANALYTICS_UPLOAD_URL_DEFAULT = "https://analytics-upload.example/"

    object NETWORK {
        const val HEADER_EVENT_TYPE = "CSP-EventType"
        const val HEADER_CSP_TRACK_APP_ID = "CSP-TrackAppId"
        /**
         * HTTP header names are case-insensitive, so the mixed casing in these names does not
         * change how servers match them.
         */
        const val HEADER_EVENT_FORMAT = "csp-eventformat"
        const val HEADER_EVENT_COUNT = "event-count"
        const val HEADER_EVENT_STORAGE_CODE = "storage_code"
        const val HEADER_CLIENT_ID = "cd"
    }

    const val SHARED_PREF_KEY_LAST_UPLOADED_TIME = "event.uploaded.last.time"

    /**
     * const val allows constant arithmetic, so this folds to 180 at compile time.
     */
    const val UPLOAD_INTERVAL_SEC = 3 * 60
}
