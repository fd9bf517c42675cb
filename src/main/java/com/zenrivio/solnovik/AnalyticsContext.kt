/*
 * Holds one process-wide set of SDK collaborators and run-state flags, reached through instance.
 * initialize stores the Context, builds the shared objects, then hands off to SolnoVikInitializer
 * and returns its result. unInitialize clears the two state flags, so a later initialize runs the
 * full setup again.
 */
package com.zenrivio.solnovik

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.zenrivio.solnovik.api.InitializationException
import com.zenrivio.solnovik.database.SolnoVikDB
import com.zenrivio.solnovik.dataenrichment.ContextChangeListener
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import com.zenrivio.solnovik.jsonconfig.JsonConfiguration
import com.zenrivio.solnovik.messagequeue.JobQueue
import com.zenrivio.solnovik.network.core.ApiService
import com.zenrivio.solnovik.network.core.RetrofitBuilder
import com.zenrivio.solnovik.processor.EventProcessor
import com.zenrivio.solnovik.profile.ProfilePluginManager
import com.zenrivio.solnovik.worker.core.CoreWorkerManager

/**
 * @description This keeps the shared instances to be used across the SDK lifetime.
 */
internal class AnalyticsContext private constructor() {

    /**
     * Holder is a nested object, so the single AnalyticsContext is built only when Holder is first
     * touched; instance defers that further through lazy.
     */
    private object Holder {
        val INSTANCE = AnalyticsContext()
    }

    private val TAG: String = AnalyticsContext::class.java.simpleName

    /**
     * Reading any of these lateinit properties before createSharedInstances has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var jsonConfiguration: JsonConfiguration
    lateinit var profilePluginManager: ProfilePluginManager
    lateinit var apiService: ApiService
    lateinit var scheduleManager: CoreWorkerManager
    lateinit var context: Context
    lateinit var database: SolnoVikDB
    lateinit var eventProcessor: EventProcessor
    lateinit var jobQueue: JobQueue

    private lateinit var solnoVikInitializer: SolnoVikInitializer

    /**
     * initialize returns early while either isInitStarted or isInitialized is true; unInitialize
     * resets both but leaves reInitInProgress unchanged.
     */
    var isInitStarted = false
    var isInitialized = false
    var reInitInProgress = false


    companion object {
        val instance: AnalyticsContext by lazy { Holder.INSTANCE }
    }

    val applicationContext: Context get() = this.context

    /**
     * Assigns every shared lateinit field except context, which initialize sets just before this
     * call.
     */
    private fun createSharedInstances(context: Context) {
        jsonConfiguration = JsonConfiguration.getInstance(context)
        scheduleManager = CoreWorkerManager.getInstance(context)
        apiService= RetrofitBuilder(context).retrofit.create(ApiService::class.java)
        profilePluginManager= ProfilePluginManager.getInstance()
        database= SolnoVikDB.getDatabase(context)
        eventProcessor = EventProcessor()
        jobQueue = JobQueue()
    }


    /**
     * Calling this before initialize throws, because solnoVikInitializer is still unassigned.
     */
    fun getDeviceID(): String? {
        return solnoVikInitializer.getDeviceID()
    }

    @Throws(InitializationException::class,  PackageManager.NameNotFoundException::class)
    @Synchronized
    fun initialize(context: Context?): Boolean {
        Log.d(TAG, "init sdk")
        // The method is synchronized on this instance, so concurrent callers run one at a time,
        // and a repeat call returns true without rebuilding anything.
        if (isInitialized || isInitStarted) {
            AnalyticsLogging.e(TAG, "SDK already initialized " + isInitialized + " ," + "isInitStarted " + isInitStarted + " ")
            return true
        }
        System.currentTimeMillis()
        if (context == null) {
            throw InitializationException("Context cannot be null")
        }
        // Storing the context and building the shared instances first means those fields are set
        // before SolnoVikInitializer is constructed and run.
        this.context = context
        createSharedInstances(context)
        solnoVikInitializer = SolnoVikInitializer();

        return mcInitialized(context);
    }

    @Throws(PackageManager.NameNotFoundException::class, InitializationException::class)
    fun mcInitialized(context: Context): Boolean {
        return solnoVikInitializer.initialize(context);
    }

    /**
     * Calling this before initialize throws, since jsonConfiguration and the other lateinit fields
     * are unassigned.
     */
    fun unInitialize() {

        ContextChangeListener.unregisterListenersAndObservers();
        jsonConfiguration.unitialize()
        profilePluginManager.unitialize()
        eventProcessor.uninitialize()
        isInitialized = false;
        isInitStarted = false;
    }

}
