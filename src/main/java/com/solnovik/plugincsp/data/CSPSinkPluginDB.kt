/*
 * A Room database whose one table holds EventData rows. A single instance per process is built
 * lazily by getDB and shared by every caller, and the DAO is reached through eventDAO.
 */
package com.solnovik.plugincsp.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [EventData::class], version = 1)
abstract class CSPSinkPluginDB : RoomDatabase() {

    companion object {

        @Volatile
        private var INSTANCE: CSPSinkPluginDB? = null


        fun getDB(context: Context): CSPSinkPluginDB {

            // Double-checked locking: the outer check skips the lock once the database is built,
            // and the inner check stops two threads that both saw null from each building a
            // database. @Volatile makes the stored instance visible to other threads.
            if (INSTANCE == null) {
                synchronized(CSPSinkPluginDB::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = Room.databaseBuilder(
                            context,
                            CSPSinkPluginDB::class.java,
                            "CSPProfile.db"
                        )
                            .build()
                    }
                }
            }
            return INSTANCE!!
        }
    }

    abstract fun eventDAO(): EventDataDAO
}
