/*
 * Builds a list of display-ready scan log entries from the stored scan summaries. The constructor
 * reads every row from the database once through the repository and keeps that list.
 * getSecurityLogs maps this snapshot, so it does not see rows inserted after construction.
 */
package com.zenrivio.scansummarycontrol

import android.content.Context

import com.zenrivio.engagement.AidlEventsDatabase
import com.zenrivio.scansummarycontrol.room.ScanSummary
import com.zenrivio.scansummarycontrol.room.ScanSummaryRepository

class ScanSummaryControl_Log(context: Context) {
    private var appContext: Context? =null
    private val repository: ScanSummaryRepository
    private val scanSummaryList: List<ScanSummary>

    init {
        appContext = context.applicationContext
        val dao = AidlEventsDatabase.getInstance(context).scanSummaryDao()
        repository = ScanSummaryRepository(dao)
        scanSummaryList = repository.allScanSummaryEvents
    }

    /**
     * Returns an empty list, never null, when no summaries were stored; otherwise one entry per
     * row, in the order the query returned them.
     */
    fun getSecurityLogs(): List<ScanSummaryLog>? {
        val securityLogs: MutableList<ScanSummaryLog> = ArrayList()
        if (scanSummaryList.isNotEmpty()) {
            for (scanSummaryEvents in scanSummaryList) {
                securityLogs.add(
                    ScanSummaryLog(
                        scanSummaryEvents.scanCompletedTime, scanSummaryEvents.scanCompleted,
                        scanSummaryEvents.threatCount
                    )
                )
            }
        }
        return securityLogs
    }
}
