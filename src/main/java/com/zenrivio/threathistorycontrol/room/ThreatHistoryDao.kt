/*
 * Room data access for threat_history_table: a single-row insert, a batch delete, a full read,
 * reference-id checks and setting the resolved time.
 */
package com.zenrivio.threathistorycontrol.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ThreatHistoryDao {
    @Insert
    fun insertThreatHistory(threatHistorySummary: ThreatHistorySummary)

    @Delete
    fun deleteThreatHistory(threatHistorySummary: MutableList<ThreatHistorySummary>)

    @Query("SELECT * from threat_history_table")
    fun getAllThreatHistory(): MutableList<ThreatHistorySummary>

    /**
     * LIKE treats % and _ inside threatRefId as wildcards and ignores ASCII case, so more than one
     * reference id can match.
     */
    @Query("SELECT * from threat_history_table WHERE threatRefId like :threatRefId")
    fun doesThreatRefIdExist(threatRefId : String): Boolean

    @Query("SELECT * from threat_history_table where threatRefId like :threatRefId and resolvedTimeStamp is 0 or resolvedTimeStamp=''")
    fun doesThreatRefIdHasResolvedTimeStamp(threatRefId : String): Boolean

    /**
     * Every row that matches the pattern gets the same resolved time.
     */
    @Query("UPDATE threat_history_table SET resolvedTimeStamp=:resolvedTime WHERE threatRefId like :threatRefId")
    fun updateThreatResolvedTime(threatRefId : String, resolvedTime: Long)

}
