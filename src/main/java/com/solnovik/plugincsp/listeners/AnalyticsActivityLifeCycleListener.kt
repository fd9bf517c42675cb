/*
 * Counts started activities to detect when the app moves between foreground and background. The
 * first start launches the upload scheduler, and the count returning to zero stops it. Both
 * transitions also queue an immediate upload of stored events on a single-thread executor, which
 * is created lazily and kept in the companion with the counter. An upload is skipped while
 * EventsUploadManager reports one already running.
 */
package com.solnovik.plugincsp.listeners

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import com.solnovik.plugincsp.scheduler.CSPSinkPluginUploadWorker
import com.solnovik.plugincsp.upload.EventsUploadManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class AnalyticsActivityLifeCycleListener(mContext: Context) : Application.ActivityLifecycleCallbacks {
    /**
     * Holds the application context, not the passed one, so an Activity given here is not kept
     * alive by this listener.
     */
    private val mContext: Context = mContext.applicationContext
    private val mapStartedActivities: HashSet<String>






    /**
     * Fetched from EventsUploadManager.getInstance on each access rather than cached in a field.
     */
    private val eventUploadManager: EventsUploadManager
        get() = EventsUploadManager.getInstance(mContext)

    /**
     * Requires executorService to be set already; uploadEvents creates it before it calls this.
     */
    private fun submit(r: Runnable) {
        executorService!!.submit(r)
    }

    private fun uploadEvents() {
        if (!EventsUploadManager.isUploading()) {
            if (executorService == null) {
                // A pool of one thread runs queued uploads one after another, in submission order.
                executorService = Executors.newFixedThreadPool(1)
            }
            AnalyticsLogging.d(TAG, "Trying to upload event")
            submit(Runnable { eventUploadManager.uploadEvents() })
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        activitiesCount++
        mapStartedActivities.add(activity.localClassName)

        AnalyticsLogging.d(TAG, "Activity start().. count after increment =" + activitiesCount +
                ", name=" + activity.localClassName)
        // Example: with no activities visible the count goes from 0 to 1 here and the scheduler
        // starts. A second activity starting makes it 2 and triggers nothing.
        if (activitiesCount == 1) {
            // became foreground...
            AnalyticsLogging.d(TAG, "Starting scheduler")
            val applicationContext = activity.applicationContext
            CSPSinkPluginUploadWorker.startScheduler(applicationContext)
            uploadEvents()
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        activitiesCount--
        AnalyticsLogging.d(TAG, "Activity stopped.. count after decrement =" + activitiesCount +
                ", name=" + activity.localClassName)

        // Example: two started activities stop in turn, taking the count from 2 to 1 with no
        // action, then to 0, which stops the scheduler and uploads. Clamping to 0 keeps a stop
        // that has no matching start from leaving the count negative.
        if (activitiesCount <= 0) {
            activitiesCount = 0
            AnalyticsLogging.d(TAG, "Stopping scheduler on app going to background")
            val applicationContext = activity.applicationContext
            CSPSinkPluginUploadWorker.stopScheduler(applicationContext)
            uploadEvents()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    companion object {
        /**
         * Static, so every listener instance shares one count, and init resets it to 0 whenever a
         * listener is created.
         */
        private var activitiesCount = 0
        private var executorService: ExecutorService? = null
        private val TAG = AnalyticsActivityLifeCycleListener::class.java.simpleName

        /**
         * True only while at least one activity counted by onActivityStarted has not yet been
         * stopped.
         */
        fun isAppInForeGround(): Boolean {
            return activitiesCount > 0
        }
    }

    init {
        activitiesCount = 0
        mapStartedActivities = HashSet()
    }
}
