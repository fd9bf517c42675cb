/*
 * Room query that returns every stored threat summary row at once.
 */
package com.zenrivio.avthreats

import androidx.room.Dao
import androidx.room.Query

@Dao
interface AVSummaryDao {
    @Query("SELECT * from av_threat_summary")
    fun getAllAVThreats(): List<AVThreatSummary>
}
