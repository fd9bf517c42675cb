package com.lanrinor.sdk.analytics

import java.util.UUID

/** One id for the life of the process. */
object AnalyticsSession {
    private val sessionId = UUID.randomUUID().toString()

    @JvmStatic
    fun getSessionId(): String = sessionId
}
