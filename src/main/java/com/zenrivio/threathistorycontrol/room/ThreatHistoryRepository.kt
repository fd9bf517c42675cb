/*
 * Wraps ThreatHistoryDao, reading every row once while being constructed and forwarding single
 * inserts to the DAO.
 */
package com.zenrivio.threathistorycontrol.room

import androidx.annotation.WorkerThread

class ThreatHistoryRepository(private val threatHistoryDao: ThreatHistoryDao) {

    /**
     * Read eagerly in the constructor, and later inserts do not update this list.
     */
    private val allThreatHistory: MutableList<ThreatHistorySummary> = threatHistoryDao.getAllThreatHistory()
    val allThreatHistoryList: MutableList<ThreatHistorySummary>
        get() = allThreatHistory

    @WorkerThread
    suspend fun insertWifiAlertEvent(threatHistorySummary: ThreatHistorySummary) {
        threatHistoryDao.insertThreatHistory(threatHistorySummary)
    }

}
