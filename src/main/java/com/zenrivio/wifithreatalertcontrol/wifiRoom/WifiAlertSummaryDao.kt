/*
 * Room access to wifi_alerts_table: an insert that skips existing dates, per-date count updates, a
 * full read, a date lookup and a bulk delete.
 */
package com.zenrivio.wifithreatalertcontrol.wifiRoom

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.TypeConverters
import java.util.Date

@Dao
interface WifiAlertSummaryDao {

    /**
     * With IGNORE, inserting a date that already exists is dropped without error, so changes to
     * that row's counts must go through the update queries.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertWifiAlertDate(wifiAlertSummary: WifiAlertSummary)

    /**
     * The Date argument is converted to its millisecond Long, so LIKE with no wildcards matches
     * only rows with that exact value.
     */
    @TypeConverters(DateConverters::class)
    @Query("UPDATE wifi_alerts_table SET wifiAlertIgnoredCount=:alertIgnoredCount WHERE wifiAlertReceivedDate like :alertedDate")
    fun updateAlertIgnoredCount(alertIgnoredCount: Int, alertedDate: Date)

    @TypeConverters(DateConverters::class)
    @Query("UPDATE wifi_alerts_table SET wifiAlertReceivedCount=:alertReceivedCount WHERE wifiAlertReceivedDate like :alertedDate")
    fun updateAlertReceivedCount(alertReceivedCount: Int, alertedDate: Date)

    @Query("SELECT * from wifi_alerts_table")
    fun getAllWifiAlerts(): List<WifiAlertSummary>

    @TypeConverters(DateConverters::class)
    @Query("SELECT * from wifi_alerts_table where wifiAlertReceivedDate like :alertedDate")
    fun isAlertDateSame(alertedDate: Date): Boolean

    /**
     * Room deletes each listed entity by its primary key, the received date.
     */
    @Delete
    fun deleteWifiAlertEvents(wifiAlertSummary: List<WifiAlertSummary>)
}
