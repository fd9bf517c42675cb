/*
 * Saves analytics events that failed to send into the Room database as JSON and reads them back as
 * typed objects. storeFailedAnalyticsEvents serialises each event with Gson. getFailedAnalytics
 * picks the concrete class from each row's event_type field. deleteAllFailedAnalytics empties the
 * table.
 */
package com.lanrinor.sdk.persistence

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.Gson
import com.lanrinor.sdk.client.TBLog
import com.lanrinor.sdk.model.AnalyticEvent
import com.lanrinor.sdk.model.AnalyticEventType
import com.lanrinor.sdk.model.ConnectionAnalyticEvent
import com.lanrinor.sdk.model.RatingAnalyticEvent
import com.lanrinor.sdk.persistence.entity.FailedAnalyticsEvent
import org.json.JSONObject

class PersistenceUtility(val context: Context) {

    /**
     * Built on first use and then reused by every call.
     */
    private val gson by lazy { Gson() }

    @SuppressLint("CheckResult")
    fun deleteAllFailedAnalytics() {
        PolarBearDatabase.getInstance(context).failedAnalyticsEventDao().deleteAll()
    }

    fun getFailedAnalytics(): List<AnalyticEvent> {
        val events = PolarBearDatabase.getInstance(context).failedAnalyticsEventDao().all
        val analytics = ArrayList<AnalyticEvent>()
        events.forEach { event ->
            val eventType = JSONObject(event.value).getString("event_type")
            analytics.add(
                    if (eventType == AnalyticEventType.CONNECT.eventTypeString) {
                        gson.fromJson(event.value, ConnectionAnalyticEvent::class.java)
                    } else if (eventType == AnalyticEventType.RATING.eventTypeString) {
                        gson.fromJson(event.value, RatingAnalyticEvent::class.java)
                    } else {
                        TBLog.e(TAG, "Found an AnalyticEvent that neither a connect or rating event_id")
                        // Unknown types still decode as the base AnalyticEvent, so they are
                        // returned rather than dropped.
                        gson.fromJson(event.value, AnalyticEvent::class.java)
                    })
        }
        return analytics
    }

    @SuppressLint("CheckResult")
    fun storeFailedAnalyticsEvents(analyticEvents: List<AnalyticEvent>) {
        val failedAnalyticsEvents : MutableList<FailedAnalyticsEvent> = ArrayList()

        analyticEvents.forEach {
            // The row key is the event's hashCode, so two events with equal hash codes get the
            // same key; what happens then depends on the DAO's conflict rule.
            analyticEvent -> failedAnalyticsEvents.add(FailedAnalyticsEvent(analyticEvent.hashCode(), gson.toJson(analyticEvent)))
        }

        PolarBearDatabase.getInstance(context).failedAnalyticsEventDao().insertAll(failedAnalyticsEvents)
    }

    companion object {

        private const val TAG = "PersistenceUtility"
    }
}
