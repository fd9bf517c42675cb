/*
 * Room database at schema version 2 with tables for ScanSummary, ThreatHistorySummary,
 * WifiAlertSummary and AVThreatSummary, and one DAO accessor per table. The companion builds one
 * shared instance lazily, under double-checked locking, and hands it to every caller.
 */
package com.zenrivio.engagement

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zenrivio.avthreats.AVSummaryDao
import com.zenrivio.avthreats.AVThreatSummary
import com.zenrivio.scansummarycontrol.room.ScanSummary
import com.zenrivio.scansummarycontrol.room.ScanSummaryDao
import com.zenrivio.threathistorycontrol.room.ThreatHistoryDao
import com.zenrivio.threathistorycontrol.room.ThreatHistorySummary
import com.zenrivio.wifithreatalertcontrol.wifiRoom.WifiAlertSummary
import com.zenrivio.wifithreatalertcontrol.wifiRoom.WifiAlertSummaryDao

/**
 * Class for creating DB
 */
@Database(entities = [ScanSummary::class,
                    ThreatHistorySummary::class,
                    WifiAlertSummary::class,
                    AVThreatSummary::class],
        version = 2)
abstract class AidlEventsDatabase : RoomDatabase() {
    abstract fun wifiAlertSummaryDao(): WifiAlertSummaryDao
    abstract fun avSummaryDao() : AVSummaryDao
    abstract fun scanSummaryDao() : ScanSummaryDao
    abstract fun threatHistoryDao(): ThreatHistoryDao

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to threads that read it on
         * the unlocked first check.
         */
        @Volatile
        private var database: AidlEventsDatabase? = null
        const val dbName = "aidlEventsDB"
        fun getInstance(context: Context): AidlEventsDatabase {
            if (database == null) {
                synchronized(this) {
                    // The second null check stops a thread that waited on the lock from building
                    // another database. The application context keeps the singleton from holding
                    // an Activity. If no migration path to the new version exists, the destructive
                    // fallback drops and recreates all tables and loses their rows.
                    if (database == null) database =
                            Room.databaseBuilder(context.applicationContext,
                                                AidlEventsDatabase::class.java,
                                                dbName).fallbackToDestructiveMigration().build()
                }
            }
            return database!!
        }
    }
}
