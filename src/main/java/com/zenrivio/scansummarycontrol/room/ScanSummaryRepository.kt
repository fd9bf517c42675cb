/*
 * Wraps the scan summary DAO for reads and inserts.
 */
package com.zenrivio.scansummarycontrol.room

import androidx.annotation.WorkerThread

class ScanSummaryRepository (private val scanSummaryDao: ScanSummaryDao) {

    /**
     * Queried once when the repository is built; the list is not refreshed later.
     */
    val allScanSummaryEvents = scanSummaryDao.getAllScanSummary()

    @WorkerThread
    suspend fun insertScanSummaryEvent(scanSummary: ScanSummary) {
        scanSummaryDao.insertScanSummary(scanSummary)
    }
}
