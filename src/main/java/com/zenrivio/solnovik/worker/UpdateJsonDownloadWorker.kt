/*
 * Background WorkManager job that first initializes AnalyticsContext with the worker's context and
 * then starts JsonDownloadManager's background initialization. It reports success once both calls
 * return; exceptions from either call are not caught here and leave doWork.
 */
package com.zenrivio.solnovik.worker

import android.content.Context
import android.content.pm.PackageManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zenrivio.solnovik.AnalyticsContext
import com.zenrivio.solnovik.api.InitializationException
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import com.zenrivio.solnovik.network.JsonDownloadManager

class UpdateJsonDownloadWorker(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        val TAG = UpdateJsonDownloadWorker::class.java.simpleName
        const val isPeriodic = true
    }

    @Throws(PackageManager.NameNotFoundException::class, InitializationException::class)
    override fun doWork(): Result {
        AnalyticsLogging.d(TAG, "UpdateJsonDownloadWorker - BG Work Started")
        // Runs before the download step, so the analytics context is already initialized when
        // initializeFromBG is called.
        AnalyticsContext.getInstance().initialize(context)
        JsonDownloadManager.getInstance(context).initializeFromBG()
        return Result.success()

    }

}
