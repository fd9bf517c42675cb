/*
 * Uploads an analytics event to the current API service, together with earlier failed events, and
 * stores the event for later if the upload fails. The callback is notified first, then a service
 * is taken from the priority queue and told whether the request succeeded. A flag shared by all
 * instances lets only one send at a time claim the stored failures, and every outcome resets it.
 */
package com.lanrinor.sdk.analytics

import com.lanrinor.sdk.api.ApiServicePriorityQueue
import com.lanrinor.sdk.client.TBLog
import com.lanrinor.sdk.model.AnalyticEvent
import com.lanrinor.sdk.persistence.PersistenceUtility
import com.lanrinor.sdk.view.PolarCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

class PolarAnalyticsRepository(
    private val callback: PolarCallback?,
    private val persistenceUtility: PersistenceUtility,
    private val apiServicePriorityQueue: ApiServicePriorityQueue
) : AnalyticsRepository {

    companion object {
        /**
         * Lives in the companion object, so every repository instance shares it.
         */
        private val sendInProgress: AtomicBoolean = AtomicBoolean(false)
    }

    override suspend fun sendAnalyticsEvent(analyticEvent: AnalyticEvent) {
        // Runs on the main thread before the request, so the callback fires whether or not the
        // upload succeeds.
        withContext(Dispatchers.Main) {
            callback?.onAnalyticsSent(analyticEvent)
        }
        val apiService = apiServicePriorityQueue.currentApiService
        val analyticEventsToSend = mutableListOf(analyticEvent)
        // The new event goes first, e.g. with two stored failures and no other send holding the
        // flag, three events go in one request.
        analyticEventsToSend.addAll(getFailedAnalytics())
        flow { emit(apiService.polarbearApi.sendConnectionAnalytics("${apiService.url}upload/analytics", analyticEventsToSend as ArrayList<AnalyticEvent>)) }
            .onEach {
                if (it.isSuccessful) {
                    TBLog.d("PolarAnalyticsRepository", "Analytics sent successfully: $analyticEvent")
                    apiServicePriorityQueue.requestSucceeded(apiService.name)
                    // Clears every stored failure, since they were all part of this request.
                    persistenceUtility.deleteAllFailedAnalytics()
                    sendInProgress.set(false)
                } else {
                    TBLog.d("PolarAnalyticsRepository", "Sending analytics failed to send!")
                    apiServicePriorityQueue.requestFailed(apiService.name)
                    persistenceUtility.storeFailedAnalyticsEvents(listOf(analyticEvent))
                    sendInProgress.set(false)
                }
            }.catch {
                // Exceptions are only stored and logged here; unlike the unsuccessful-response
                // branch, the queue is not told of a failure.
                TBLog.d("PolarAnalyticsRepository", "Sending analytics failed with an exception: : ${it.message}")
                persistenceUtility.storeFailedAnalyticsEvents(listOf(analyticEvent))
                sendInProgress.set(false)
            }.collect()
    }

    // Stored failed events are only picked up by one send at a time
    private fun getFailedAnalytics(): List<AnalyticEvent> {
        // Only the caller that flips the flag from false to true reads storage; concurrent callers
        // get an empty list.
        return if (sendInProgress.compareAndSet(false, true)) {
            persistenceUtility.getFailedAnalytics()
        } else listOf()
    }
}
