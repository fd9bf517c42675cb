package com.zenrivio.scansummarycontrol.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

/**
 * Data Access Object (DAO) for ScanSummary
 **/
@Dao
interface ScanSummaryDao {
    /**
     * Uses Room's default conflict strategy, so a duplicate timestamp throws instead of replacing
     * the row.
     */
    @Insert
    fun insertScanSummary(scanSummary: ScanSummary)

    /**
     * There is no ORDER BY, so row order is not guaranteed.
     */
    @Query("SELECT * from scan_complete_table")
    fun getAllScanSummary() : List<ScanSummary>

    // Timestamps are stored in milliseconds; removes entries older than 30 days
    @Query("DELETE FROM scan_complete_table WHERE scanCompleteTimeStamp <= strftime('%s', 'now', '-30 day') * 1000")
    fun deleteScanSummary()

    /**
     * Deletes the rows whose primary keys match the given items.
     */
    @Delete
    fun deleteScanSummary(scanSummaryList: List<ScanSummary>)
}
