/*
 * Starts and restarts the analytics SDK by running its setup steps in a fixed order. initialize
 * loads the JSON configuration and profile plugins and clears cached configuration when the app's
 * version name has changed. It then runs data enrichment, queued event processing and download
 * setup on an IO coroutine. reinitialize runs only once the shared AnalyticsContext is marked
 * initialized; it tears components down and repeats configuration and enrichment on the caller's
 * thread.
 */
package com.zenrivio.solnovik

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.zenrivio.solnovik.api.InitializationException
import com.zenrivio.solnovik.api.store.CoreDataStorage
import com.zenrivio.solnovik.data.AttributeConfig
import com.zenrivio.solnovik.data.DataParsingException
import com.zenrivio.solnovik.data.update.UpdateConfig
import com.zenrivio.solnovik.dataenrichment.ContextStoreListener
import com.zenrivio.solnovik.dataenrichment.DataEnricher
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import com.zenrivio.solnovik.internal.base.logging.LogUtils
import com.zenrivio.solnovik.jsonconfig.JsonConfiguration
import com.zenrivio.solnovik.network.JsonDownloadManager
import com.zenrivio.solnovik.processor.MISPMigrator
import com.zenrivio.solnovik.profile.ProfilePluginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date

internal class SolnoVikInitializer {
    private val TAG = SolnoVikInitializer::class.java.simpleName
    /**
     * initialize replaces this on every call; initCoreDataStorage creates it only if unset, so
     * performVersionCheck and reinitialize can read it safely.
     */
    private lateinit var coreDataStorage: CoreDataStorage

    private fun initCoreDataStorage(context: Context) {
        if (!::coreDataStorage.isInitialized) {
            coreDataStorage = CoreDataStorage(context)
        }
    }

    /**
     * Either returns true or throws InitializationException; a DataParsingException from the JSON
     * load is logged and turned into that exception.
     */
    @Throws(InitializationException::class)
    private fun initInternal(context: Context): Boolean {
        LogUtils.init(context)
        // Logging first follows whether the app is debuggable, covering the JSON load, until the
        // configuration's allowDebug value replaces it below.
        LogUtils.setLoggingFlag(context, isDebug(context), true)

        val isJsonInitialized = try {
            JsonConfiguration.getInstance(context).initialize()
        } catch (e: DataParsingException) {
            AnalyticsLogging.e(TAG, e.exceptionMsg)
            false
        }
        if (!isJsonInitialized) {
            throw InitializationException("Failed to init json JsonConfiguration")
        }

        JsonConfiguration.getInstance(context).globalConfig.data.allowDebug
        LogUtils.setLoggingFlag(
            context,
            JsonConfiguration.getInstance(context).globalConfig.data.allowDebug,
            true
        )

        if (!ProfilePluginManager.getInstance().initialize()) {
            throw InitializationException("Failed to ProfilePluginManager")
        }

        return true
    }

    /**
     * Keeps only items whose source is SolnoVik; e.g. items a (SolnoVik) and b (other source) give
     * the key list [a] and a map from a to a's rule.
     */
    private fun initializeDataEnrichment(context: Context) {
        val dataItemList = JsonConfiguration.getInstance(context).dataItems.data
        // With no data items configured, nothing is collected and only an error is logged.
        if (dataItemList.isEmpty()) {
            AnalyticsLogging.e(TAG, "No Context keys are present hence no data context collection")
            return
        } else {
            val startCollectionForTheseKeys = arrayListOf<String>()
            val attributeConfigMap = hashMapOf<String, AttributeConfig>()
            for (entry in dataItemList) {
                // Only items whose source is "SolnoVik" are collected here; such an item must
                // carry a rule, or the !! throws a NullPointerException.
                if (entry.value.source == "SolnoVik") {
                    startCollectionForTheseKeys.add(entry.key)
                    attributeConfigMap.put(entry.key,entry.value.rule!!)
                }
            }
            DataEnricher().collectAndStoreDataDuringSDKInit(startCollectionForTheseKeys, attributeConfigMap)
        }
    }

    /**
     * In case of app update, we are checking if there is any change in the Version name of the app
     * If Version name is changed, we are removing cached JSON And applicable preference items
     *
     * @param context Application Context
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun performVersionCheck(context: Context) {
        val pManager: PackageManager = context.packageManager
        val name = context.packageName
        // A NameNotFoundException here propagates out of initialize.
        val pInfo: PackageInfo = pManager.getPackageInfo(name, 0)
        val appVersion = pInfo.versionName


        initCoreDataStorage(context)

        val previousVersion: String = coreDataStorage.appVersion

        // An empty stored version is only overwritten; e.g. stored 2.0 and installed 2.1 clears
        // the persisted update record, its expiry and the JSON cache, then stores 2.1. Equal
        // versions change nothing.
        if (previousVersion.isEmpty()) {
            coreDataStorage.setAppVersion(appVersion)
        } else if (appVersion != previousVersion) {
            AnalyticsLogging.d(TAG, "App updated. Removing cached files")
            UpdateConfig.removePersistedRecord(context)
            coreDataStorage.removeUpdateConfigExpiry()
            JsonConfiguration.getInstance(context).deleteCache()
            AnalyticsLogging.d(TAG, "JSON Version: $appVersion")
            coreDataStorage.setAppVersion(appVersion)
        }
    }

    private fun processQueuedEvents() {
        AnalyticsContext.getInstance().eventProcessor.processQueueEvents()
    }

    /** This function will uninitialize all required components for re-initialization*/
    private fun unInitComponents() {
        AnalyticsContext.getInstance().unInitialize()
    }

    fun getDeviceID(): String? {
        return AnalyticsContext.getInstance().eventProcessor.getDeviceId()
    }


    /**
     * The lock covers only the steps before the coroutine launch, not the background work.
     */
    @Synchronized
    @Throws(InitializationException::class, PackageManager.NameNotFoundException::class)
    fun initialize(context: Context): Boolean {
        coreDataStorage = CoreDataStorage(context)
        if (!initInternal(context)) {
            AnalyticsLogging.e(TAG, "Failed to initialize Analytics SDK")
            return false
        }

        performVersionCheck(context)

        AnalyticsContext.getInstance().initStarted = true
        ContextStoreListener.getInstance(context).initialize()

        // initialize returns true before this block finishes, so a reinitialize call made before
        // isInitialized is set here is skipped.
        GlobalScope.launch(Dispatchers.IO) {
            initializeDataEnrichment(context)
            AnalyticsContext.getInstance().isInitialized = true
            processQueuedEvents()
            JsonDownloadManager.getInstance(context).initialize()
            AnalyticsLogging.d(TAG, "SDK initialization successful. SDK VERSION :- *******1.0.553*******")
            AnalyticsLogging.d(TAG, "initialization time is: " +SimpleDateFormat("dd/M/yyyy hh:mm:ss").format(Date()))
            MISPMigrator(context).upgrade()
        }
        return true
    }

    fun intializePluginManager(): Boolean {
        // Now initialize Plugin manager
        return ProfilePluginManager.getInstance().initialize()
    }

    fun isDebug(context: Context): Boolean {
        // Kotlin's infix and binds tighter than !=, so this tests the FLAG_DEBUGGABLE bit of the
        // application flags.
        return 0 != context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
    }

    /**
     * Reinitialize the Analytics SDK
     * @param context: Application context object
     */
    fun reinitialize(context: Context) {
        AnalyticsLogging.d(TAG, "reinitialize Called")
        // Requires that the background step of initialize, or an earlier reinitialize, has set
        // isInitialized.
        val isSdkInitialized = AnalyticsContext.getInstance().isInitialized
        if (!isSdkInitialized) {
            AnalyticsLogging.d(TAG, "SDK is not initialized. Skipping the re-init")
            return
        }
        initCoreDataStorage(context)
        // reInitInProgress stays true until enrichment completes and is cleared just before queued
        // events are processed.
        AnalyticsContext.getInstance().reInitInProgress = true
        unInitComponents()
        AnalyticsContext.getInstance().initStarted = true
        if (!initInternal(context)) {
            AnalyticsLogging.e(TAG, "Re-initialization failed")
            return
        }
        // Unlike initialize, enrichment and event processing run on the caller's thread here, and
        // the download manager and migrator are not started again.
        initializeDataEnrichment(context)
        AnalyticsContext.getInstance().isInitialized = true
        AnalyticsContext.getInstance().reInitInProgress = false
        processQueuedEvents()
        AnalyticsLogging.d(TAG, "Analytics SDK Re-initialized")

    }
}
