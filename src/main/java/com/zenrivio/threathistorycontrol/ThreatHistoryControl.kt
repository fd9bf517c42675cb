/*
 * Turns the rows of threat_history_table into ThreatHistoryLog objects. The constructor gets the
 * DAO from AidlEventsDatabase and builds a ThreatHistoryRepository. That repository reads its row
 * list once, on the constructing thread, and keeps it, so rows added later are not picked up here.
 */
package com.zenrivio.threathistorycontrol

import android.content.Context

import com.zenrivio.engagement.AidlEventsDatabase
import com.zenrivio.threathistorycontrol.room.ThreatHistoryRepository
import com.zenrivio.threathistorycontrol.room.ThreatHistorySummary

class ThreatHistoryControl(context: Context) {

    private var appContext: Context? = null
    private val threatHistoryList: MutableList<ThreatHistorySummary>
    private val threatHistoryRepository : ThreatHistoryRepository

    init {
        appContext = context.applicationContext
        val threatHistoryDao =
            AidlEventsDatabase.getInstance(context).threatHistoryDao()

        threatHistoryRepository = ThreatHistoryRepository(threatHistoryDao)
        threatHistoryList = threatHistoryRepository.allThreatHistoryList
    }

    /**
     * Returns a new list on each call. When no rows were read, the list is empty rather than null.
     */
    fun getThreatHistoryLogs(): MutableList<ThreatHistoryLog>? {
        val threatHistoryLogsList = mutableListOf<ThreatHistoryLog>()
        if (threatHistoryList.isNotEmpty()) {
            threatHistoryList.forEach {
                threatHistoryLogsList.add(
                    ThreatHistoryLog(
                        it.threatType, it.threatDetectedTimestamp, it.threatResolvedTimestamp
                    )
                )
            }
        }
        return threatHistoryLogsList
    }
}
