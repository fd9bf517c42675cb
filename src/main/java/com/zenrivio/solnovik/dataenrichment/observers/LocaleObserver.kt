/*
 * Reacts to the system locale-change broadcast by refreshing the device_os_locale data item off
 * the main thread. onReceive checks the action, then launches an IO coroutine. That coroutine
 * initializes the shared AnalyticsContext with the received context, looks up the item's rules,
 * and passes a one-item list plus those rules to a new DataEnricher.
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

internal class LocaleObserver: BroadcastReceiver() {

    private val TAG = LocaleObserver::class.java.simpleName
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // String?.equals returns false for a null action, so intents without an action are
            // ignored.
            if (intent != null && intent.action.equals(
                    Intent.ACTION_LOCALE_CHANGED
                )
            ) {
                // launch returns at once, so onReceive finishes before the enrichment runs.
                GlobalScope.launch(Dispatchers.IO) {

                    AnalyticsLogging.d(TAG,"inside Locale Observer")
                    AnalyticsContext.getInstance().initialize(context)

                    // The same key is used for the rule lookup and for the item list below.
                    val dataItemsMap = DataItemsUtils.getDataItemRules("device_os_locale")
                    val dataItemsList = ArrayList<String>()
                    dataItemsList.add("device_os_locale")

                    val dataEnricher = DataEnricher()
                    dataEnricher.validateAndUpdateContextOnChange(
                        dataItemsList,
                        dataItemsMap
                    )
                }
            }
        } catch (e: ExceptionInInitializerError) {
            AnalyticsLogging.e(TAG,"Exception initialize error")
        }
    }
}
