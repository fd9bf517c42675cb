/*
 * Turns event maps into JSON strings and hands them to a report provider. `post` looks up the
 * profile's transport config and adds a client id through the base helper. It then stamps
 * application id, event type, storage code and timing fields taken from that config, runs the base
 * transform, serialises the result with JSONObject and passes the string to the provider.
 * `initPlugin` must run before `post` because it assigns the provider. The companion flag is
 * shared by all instances and is flipped by `initPlugin` and `uninitialize`.
 */
package com.solnovik.plugincsp

import com.zenrivio.solnovik.api.InitializationException
import com.zenrivio.solnovik.data.profiles.TransportConfig
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import com.zenrivio.solnovik.plugincsp.CspProviderImpl
import com.zenrivio.solnovik.profile.ProfileBaseHelper
import com.zenrivio.solnovik.profile.protocol.IProfile
import com.zenrivio.solnovik.providers.protocol.IReportEventProvider
import com.zenrivio.solnovik.utils.Utility
import com.solnovik.plugincsp.rawsink.CSPRawJsonKeys
import com.solnovik.plugincsp.rawsink.CSPRawTransportKeys
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class CSPJsonSinkPlugin : ProfileBaseHelper(), IProfile {

    /**
     * Per-instance guard, so the provider lookup in initPlugin happens only on the first call.
     */
    private val isPluginInitialized = AtomicBoolean(false)
    companion object {
        // Shared by every instance: uninitialize sets it to true, and each initPlugin call resets
        // it to false.
        val isUninitialized = AtomicBoolean(false)
        private val TAG = CSPJsonSinkPlugin::class.java.simpleName
    }

    /**
     * Read in post, so calling post before initPlugin throws UninitializedPropertyAccessException.
     */
    private lateinit var reportEventProvider: IReportEventProvider

    /**
     * All three config values are checked before anything is written, so a false return leaves
     * eventData unchanged; for example, a missing storage code returns false with no keys added.
     */
    private fun attachAdditionalInfo(transportConfig: TransportConfig, eventData: HashMap<String, String>): Boolean {
        val transportConfigMap = transportConfig.map
        val appId = transportConfigMap[CSPRawTransportKeys.APP_ID.value] as String?
        if (appId.isNullOrEmpty()) {
            AnalyticsLogging.e(TAG, "Application id is null or empty")
            return false
        }
        val eventType = transportConfigMap[CSPRawTransportKeys.EVENT_TYPE.value] as String?
        if (eventType.isNullOrEmpty()) {
            AnalyticsLogging.e(TAG, "Event Type is null or empty")
            return false
        }
        var storageCode =
            transportConfigMap[CSPRawTransportKeys.STORAGE_CODE.value] as String?
        if (storageCode.isNullOrEmpty()) {
            AnalyticsLogging.e(TAG, "Storage Code is null or empty")
            return false
        }
        // The two clock reads are taken back to back, so queueTime is their difference, e.g. 1000
        // and 1001 give "1".
        val timeStart = System.currentTimeMillis()
        val timeEnd = System.currentTimeMillis()
        val timestamp = Utility.formatDate(timeStart, "yyyy-MM-dd'T'HH:mm:ss.SSS")
        val hitUploadTime = Utility.formatDate(timeEnd, "yyyy-MM-dd'T'HH:mm:ss.SSS")
        val queueTime = timeEnd - timeStart

        eventData["__queue_time_milliseconds"] = queueTime.toString()
        eventData["hit_upload_time"] = hitUploadTime
        eventData[CSPRawJsonKeys.CSP_JSON_HEADER_KEY_APPLICATION_ID.value] = appId
        eventData[CSPRawJsonKeys.CSP_JSON_HEADER_KEY_EVENT_TYPE.value] = eventType
        // The timestamp header holds raw epoch milliseconds from a fresh currentTime read, written
        // as a decimal string.
        eventData[CSPRawJsonKeys.CSP_JSON_HEADER_KEY_TIMESTAMP.value] = currentTime.toString()
        eventData[CSPRawJsonKeys.CSP_JSON_HEADER_KEY_STORAGE_CODE.value] = storageCode

        return true
    }

    override fun getPluginAttributes(): Map<String, String>? {
        AnalyticsLogging.d(TAG, "Inside attach additional data")
        // Returning null means the plugin contributes no extra attributes.
        return null
    }

    @Throws(InitializationException::class)
    override fun initPlugin(globalConfig: HashMap<String, Any>?) {
        AnalyticsLogging.d(TAG, "Initializing plugin with config : $globalConfig")
        // Cleared before the early return, so a re-init after uninitialize resets the shared flag
        // even when the instance is already initialised.
        isUninitialized.set(false)
        // Repeat calls return here and keep the provider obtained first.
        if (isPluginInitialized.get()) {
            AnalyticsLogging.d(TAG, "Plugin already initialized")
            return
        }

        reportEventProvider = getReportEventProvider()

        AnalyticsLogging.d(TAG, "Inside initPlugin")
        isPluginInitialized.set(true)
    }

    override fun post(profileName: String, eventData: HashMap<String, String>) {
        // A missing hit_guid yields the tag "Event_null".
        val eventTag = "Event_" + eventData["hit_guid"]
        AnalyticsLogging.d(eventTag,"$TAG :Inside post event with eventData :$eventData")

        //Get Transport Config from profile
        val transport = getTransportConfig(profileName)
        if (transport == null) {
            AnalyticsLogging.e(eventTag, "$TAG :Transport config not found. returning...")
            return
        }

        // Adding Client Id
        val clientIdAddSuccess = addClientID(eventData)
        // Without a client id, the event is dropped and nothing is reported.
        if (!clientIdAddSuccess) {
            AnalyticsLogging.e(TAG, "Client id adding failed")
            return
        }

        //Add Additional info
        val additionalSuccess = attachAdditionalInfo(transport, eventData)
        if (!additionalSuccess) {
            AnalyticsLogging.e(eventTag,"$TAG :Adding additional info failed")
            return
        }

        AnalyticsLogging.d(eventTag,"$TAG :Before Transformation -$eventData")
        //Transform based on profile data
        val transformedEventData = super.transform(profileName, HashMap<String, Any>(eventData))
        // A null or empty transform result drops the event.
        if (transformedEventData.isNullOrEmpty()) {
            AnalyticsLogging.e(eventTag, "$TAG :transformedEventData is null or empty")
            return
        }

        val jsonBody = JSONObject(transformedEventData)
        val jsonEventBody = jsonBody.toString()
        AnalyticsLogging.d(eventTag,"$TAG :after::Json Body= $jsonEventBody")
        reportEventProvider.reportJsonEvent(jsonEventBody)
    }

    private fun getReportEventProvider(): IReportEventProvider {
        // Uses the context inherited from ProfileBaseHelper.
        return CspProviderImpl.getInstance(context)
    }

    /**
     * Returns current time in milliseconds
     */
    private val currentTime: Long
        get() = System.currentTimeMillis()

    override fun setAppInstallStatus(appInstallStatus: String) {
        AnalyticsLogging.d(TAG,"Inside Set app install status with $appInstallStatus")
    }

    /**
     * Only the shared flag changes; isPluginInitialized stays true, so the next initPlugin skips
     * the provider lookup.
     */
    override fun uninitialize() {
        AnalyticsLogging.d(TAG, "Uninitialize()")
        isUninitialized.set(true)
    }
}
