/*
 * Reacts to network-country and carrier-identity broadcasts by refreshing three SIM and network
 * data items on an IO coroutine. The coroutine first initializes the shared AnalyticsContext. It
 * then fetches the rules for all three items in one call and hands the list and rules to a new
 * DataEnricher.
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
 * This class is used to observe any telephony event like NETWORK COUNTRY CHANGES or
 * SIM IDENTITY CHANGES for data item related to SIM data
 */
internal class TelephonyManagerObserver: BroadcastReceiver() {
    private val TAG = TelephonyManagerObserver::class.java.simpleName
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // Both actions trigger the same refresh, and a null action compares false, so such
            // intents are skipped.
            if (intent != null && (intent.action.equals("android.telephony.action.NETWORK_COUNTRY_CHANGED") || intent.action.equals("android.telephony.action.SUBSCRIPTION_CARRIER_IDENTITY_CHANGED"))) {

                GlobalScope.launch(Dispatchers.IO) {
                    AnalyticsLogging.d(TAG,"inside Telephony Observer")
                    AnalyticsContext.getInstance().initialize(context)

                    // This one list serves as the keys for the rule lookup and as the items given
                    // to the enricher, so an item added here reaches both.
                    val dataItemsList =
                        arrayListOf(
                            "device_network_mccmnc",
                            "device_country_code",
                            "device_network_operator_name"
                        )
                    val dataItemsMap = DataItemsUtils.getRulesOfDataItems(dataItemsList)

                    val dataEnricher = DataEnricher()
                    dataEnricher.validateAndUpdateContextOnChange(dataItemsList, dataItemsMap)
                }
            }
        } catch (e:ExceptionInInitializerError){
            // Only errors raised before the coroutine is launched reach this handler, because the
            // coroutine body runs later on an IO thread.
            AnalyticsLogging.e(TAG,"Exception initialize error")
        }
    }
}
