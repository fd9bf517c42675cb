/*
 * Sends one analytics event from a coroutine.
 */
package com.lanrinor.sdk.analytics

import com.lanrinor.sdk.model.AnalyticEvent

interface AnalyticsRepository {
    suspend fun sendAnalyticsEvent(analyticEvent: AnalyticEvent)
}
