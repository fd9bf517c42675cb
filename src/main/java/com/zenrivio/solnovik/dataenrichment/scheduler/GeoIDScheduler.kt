/*
 * A background worker that refreshes the device geo id once the analytics context is initialized.
 * It fetches the id with GeoIdUseCase, stores it in SDKContextCollector.geoId, then has
 * DataEnricher revalidate the "device_geo_id" item against its rules. An uninitialized context or
 * a null id returns retry, so the work manager runs it again later. Any exception ends the run
 * with failure and no retry.
 */
package com.zenrivio.solnovik.dataenrichment.scheduler

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.zenrivio.solnovik.AnalyticsContext
import com.zenrivio.solnovik.data.DataItemsUtils
import com.zenrivio.solnovik.dataenrichment.DataEnricher
import com.zenrivio.solnovik.dataenrichment.SDKContextCollector
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import com.zenrivio.solnovik.network.usecase.GeoIdUseCase

class GeoIDScheduler(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {


    companion object {
        val TAG = GeoIDScheduler::class.java.simpleName
        const val isPeriodic = true
    }

    private fun onFailure(): Result {
        AnalyticsLogging.d(TAG, "scheduler failed to connect, retrying...")
        return Result.retry()
    }

    private fun onSuccess(geoId: String) {
        val rules = DataItemsUtils.getDataItemRules("device_geo_id")

        // The new id is stored before the enricher runs, so it is in place when "device_geo_id" is
        // revalidated.
        SDKContextCollector.geoId = geoId

        AnalyticsLogging.d(TAG, "inside onSuccess, new geo id: $geoId")
        DataEnricher().validateAndUpdateContextOnChange(arrayListOf("device_geo_id"), rules)
    }

    override fun doWork(): Result {
        return try {
            AnalyticsLogging.d(TAG, "entering dowork")

            val success = AnalyticsContext.getInstance().isInitialized()
            // Retry rather than failure keeps the task alive until initialization completes.
            if (!success) {
                AnalyticsLogging.e(TAG, "Init from worker failed.Exiting Task.")
                Result.retry()
            } else {
                AnalyticsLogging.d(TAG, "inside scheduler")
                val geoIdInfo = GeoIdUseCase().execute()
                if (geoIdInfo != null) {
                    onSuccess(geoIdInfo)
                } else {
                    // Returns directly, skipping the success log and Result.success().
                    return onFailure()
                }
                AnalyticsLogging.d(TAG, " success")
                Result.success()
            }
        } catch (e: Exception) {
            // The exception is not logged and the work is not retried.
            Result.failure()
        }
    }
}
