/*
 * Wraps WorkManager to schedule, query and cancel background jobs described by WorkerBuilder
 * values, with the instance obtained through the SingletonHolder companion. scheduleWorker first
 * cancels everything under the builder's tag and then enqueues either a unique periodic request or
 * a unique one-time request. Both requests are named by that same tag under the REPLACE policy, so
 * the tag acts as both the WorkManager tag and the unique work name. getWorkerInfo, stopWorker and
 * resetWorker all look work up by that tag.
 */
package com.zenrivio.solnovik.worker.core

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import com.zenrivio.solnovik.utils.SingletonHolder
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class CoreWorkerManager private constructor(val context: Context) : ISchedulerManager {
    private val TAG = CoreWorkerManager::class.java.simpleName

    /**
     * Schedules a periodic request for the worker. The network constraint is only applied
     * when the worker carries no input data.
     */
    private fun schedulePeriodicWork(worker: WorkerBuilder) {
        val networkConstraints = Constraints.Builder().setRequiredNetworkType(
            NetworkType.CONNECTED
        ).build()

        // Each branch assigns the request exactly once, so the enqueue below always sees an
        // initialized value.
        lateinit var periodicRequest: PeriodicWorkRequest

        //check periodic worker request that has inputData or not. If there is inputData then it
        // goes in with flower braces else second condition holds true.
        if (worker.inputData != null) {
            // With input data, the first run waits 10 seconds and has no network requirement.
            // Without input data, there is no initial delay but a CONNECTED network is required.
            // WorkManager raises intervals below its 15-minute periodic minimum, so an interval of
            // 300 seconds still runs about every 15 minutes.
            periodicRequest = PeriodicWorkRequest.Builder(
                worker.workerClass,
                worker.intervalTimeInSeconds,
                TimeUnit.SECONDS
            ).setInitialDelay(10, TimeUnit.SECONDS)
                .addTag(worker.tag)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    PeriodicWorkRequest.MIN_BACKOFF_MILLIS,
                        TimeUnit.MILLISECONDS
                )
                .setInputData(worker.inputData!!).build()
        } else {
            periodicRequest = PeriodicWorkRequest.Builder(
                worker.workerClass,
                worker.intervalTimeInSeconds,
                TimeUnit.SECONDS
            )
                .setConstraints(networkConstraints)
                .addTag(worker.tag)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    PeriodicWorkRequest.MIN_BACKOFF_MILLIS,
                    TimeUnit.MILLISECONDS
                ).build()
        }
        // REPLACE cancels any existing periodic work with this unique name and enqueues the new
        // request in its place.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            worker.tag,
            ExistingPeriodicWorkPolicy.REPLACE, periodicRequest
        )
        AnalyticsLogging.e(TAG, "Created PeriodicRequest ${worker.tag} and Enqueued for unexecution..")
    }

    private fun scheduleUniqueWork(worker: WorkerBuilder) {
        val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // For one-time work, the interval is used as an initial delay. For example, 60 runs the
        // job once, at least 60 seconds after enqueueing, and only while connected. Exponential
        // backoff applies only when the worker asks for a retry.
        val uniqueWorkRequest = OneTimeWorkRequest.Builder(worker.workerClass)
            .setConstraints(networkConstraints)
            .setInitialDelay(worker.intervalTimeInSeconds, TimeUnit.SECONDS)
            .addTag(worker.tag)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, PeriodicWorkRequest.MIN_BACKOFF_MILLIS,
                TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(worker.tag, ExistingWorkPolicy.REPLACE,
            uniqueWorkRequest)
        AnalyticsLogging.e(TAG, "Created OneTimeWorkRequest ${worker.tag} and Enqueued for unexecution..")
    }

    override fun scheduleWorker(worker: WorkerBuilder) {
        AnalyticsLogging.d(
            TAG,
            "starting scheduler Tag: ${worker.tag} and rescheduling at ${worker.intervalTimeInSeconds} "
        )
        // Clears every job carrying this tag, including ones enqueued under another unique name,
        // before the new request is added.
        WorkManager.getInstance(context).cancelAllWorkByTag(worker.tag)
        if (worker.isPeriodic) {
            schedulePeriodicWork(worker)
        } else {
            scheduleUniqueWork(worker)
        }
    }

    override fun getWorkerInfo(tag: String): State? {
        try {
            // get() below blocks the calling thread until WorkManager returns the list.
            val listofWorkers = WorkManager.getInstance(context).getWorkInfosByTag(tag)
            //if the list is null, means worker is not created with the given tag.
            val listofWorkerInfo = listofWorkers?.get() ?: return null
            // Only the first WorkInfo is checked. On an empty list, first() throws, the generic
            // catch handles it, and the method returns null.
            return when (listofWorkerInfo.first().state) {
                State.RUNNING -> {
                    State.RUNNING
                }
                State.ENQUEUED -> {
                    State.ENQUEUED
                }
                else -> null
            }
        } catch (e: ExecutionException) {
            // Each failure is logged only when it has a message, and then falls through to the
            // null return.
            e.message?.let { AnalyticsLogging.d(TAG, it) }
        } catch (e: InterruptedException) {
            e.message?.let { AnalyticsLogging.d(TAG, it) }
        } catch (e: Exception) {
            e.message?.let { AnalyticsLogging.d(TAG, it) }
        }
        return null
    }

    override fun stopWorker(workerTag: String) {
        AnalyticsLogging.d(TAG, "stop scheduler called")
        // The try is used as an expression: if getting the instance throws, the method returns
        // early, and otherwise the cancel runs on the result.
        try {
            WorkManager.getInstance(context)
        } catch (e : Exception) {
            AnalyticsLogging.e(TAG, "Unabe to get workermanager instance", e)
            return
        }?.cancelAllWorkByTag(workerTag)

    }

    fun clearScheduler() {
        // Cancels all work in the app's WorkManager, not only work scheduled through this class.
        WorkManager.getInstance(context).cancelAllWork()
    }

    override fun resetWorker(worker: WorkerBuilder) {
        // scheduleWorker cancels by tag again and enqueues with REPLACE, so the job ends up with a
        // single fresh request.
        stopWorker(worker.tag)
        scheduleWorker(worker)
    }

    //singleton access, called via CoreWorkerManager.getInstance(Context)
    companion object : SingletonHolder<CoreWorkerManager, Context>(::CoreWorkerManager)
}
