/*
 * WorkManager worker that initializes the shared AnalyticsContext with the worker's context. It
 * then takes the data item names from the "dataItems" input, looks up their rules through
 * DataItemsUtils and hands both to DataEnricher to recheck and update the context. A failed
 * initialization or any exception ends the run as a failure, with no retry.
 */
package com.zenrivio.solnovik.dataenrichment.scheduler

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.zenrivio.solnovik.AnalyticsContext
import com.zenrivio.solnovik.data.DataItemsUtils
import com.zenrivio.solnovik.dataenrichment.DataEnricher
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging

class SdkContextScheduler(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        val TAG = SdkContextScheduler::class.java.simpleName
        const val isPeriodic = true
    }

    override fun doWork(): Result {
        try {
            AnalyticsLogging.d(TAG, "inside scheduler")
            val success = AnalyticsContext.getInstance().initialize(context)
            if (!success) {
                AnalyticsLogging.e(TAG, "Init from worker failed.Exiting Task.")
                return Result.failure()
            }
            val dataItems = ArrayList<String>()
            // A missing input array leaves the list empty, and the enricher is still called with
            // it.
            inputData.getStringArray("dataItems")?.forEach { dataItems.add(it) }
            val rules = DataItemsUtils.getRulesOfDataItems(dataItems)
            DataEnricher().validateAndUpdateContextOnChange(dataItems, rules)
                return Result.success()
        } catch (e: Exception) {
            return Result.failure()
        }
    }
}
