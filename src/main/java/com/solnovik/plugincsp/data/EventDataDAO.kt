package com.solnovik.plugincsp.data

import androidx.room.Dao
import androidx.room.Query

/**
 * The kept events of the CSP sink, one row a profile's event.
 */
@Dao
interface EventDataDAO {

    @Query("INSERT INTO TableEvent (ProfileName, EventData) VALUES (:profileName, :eventData)")
    fun insertEvent(profileName: String, eventData: String): Long

    @Query("DELETE FROM TableEvent WHERE rowid IN (:rowIds)")
    fun deleteEvents(rowIds: List<String>?): Int

    @Query("SELECT * FROM TableEvent WHERE ProfileName = :profileName ORDER BY rowid LIMIT :no_of_rows")
    fun getEventByProfile(profileName: String, no_of_rows: Int): List<EventData>

    @Query("SELECT DISTINCT ProfileName FROM TableEvent")
    fun allProfiles(): List<String>

    @Query("SELECT COUNT(*) FROM TableEvent")
    fun eventCount(): Int

    @Query("SELECT COUNT(*) FROM TableEvent WHERE ProfileName = :profileName")
    fun getCountOnProfileType(profileName: String): Int
}
