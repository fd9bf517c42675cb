/*
 * Room access to stored failed analytics events: read them all, insert a batch that replaces rows
 * with equal keys, or delete them all.
 */
package com.lanrinor.sdk.persistence.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lanrinor.sdk.persistence.entity.FailedAnalyticsEvent

@Dao
interface FailedAnalyticsEventDao {
    @get:Query("SELECT * FROM failed_analytics_event_table")
    val all: List<FailedAnalyticsEvent>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(events: List<FailedAnalyticsEvent>)

    @Query("DELETE FROM failed_analytics_event_table")
    fun deleteAll()
}
