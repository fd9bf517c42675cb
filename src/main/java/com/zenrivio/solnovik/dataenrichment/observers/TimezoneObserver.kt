/*
 * Reacts to wall-clock and time-zone change broadcasts by refreshing the device_os_timezone_name
 * data item. An IO coroutine initializes the shared AnalyticsContext and fetches that item's
 * rules. It then passes a one-item list plus the rules to a new DataEnricher, in the same order as
 * the locale receiver.
 */
package com.zenrivio.solnovik.dataenrichment.observers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.zenrivio.solnovik.AnalyticsContext
import com.zenrivio.solnovik.data.DataItemsUtils
import com.zenrivio.solnovik.dataenrichment.DataEnricher
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * This class is used to observe any Timezone or Time set event and perform
 * dataenrichment
 */
internal class TimezoneObserver: BroadcastReceiver() {
    private val TAG = TimezoneObserver::class.java.simpleName
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // A manual time set and a zone change both refresh the zone name, and a null action
            // compares false and is ignored.
            if(intent != null && (intent.action.equals(Intent.ACTION_TIME_CHANGED) || intent.action.equals(Intent.ACTION_TIMEZONE_CHANGED)))
            {
                GlobalScope.launch(Dispatchers.IO){
                    AnalyticsLogging.d(TAG,"inside Timezone Observer")
                    AnalyticsContext.getInstance().initialize(context)

                    // The same key feeds the rule lookup and the item list below.
                    val dataItemsMap = DataItemsUtils.getDataItemRules("device_os_timezone_name")
                    val dataItemsList = ArrayList<String>()
                    dataItemsList.add("device_os_timezone_name")

                    val dataEnricher = DataEnricher()
                    dataEnricher.validateAndUpdateContextOnChange(dataItemsList, dataItemsMap)
                }
            }
        } catch (e: ExceptionInInitializerError){
            AnalyticsLogging.e(TAG, "Exception initialize error")
        }
    }

}
