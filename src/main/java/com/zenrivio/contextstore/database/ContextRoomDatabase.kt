/*
 * Lazily builds one Room database file, "context.db", holding ContextEntity rows, and shares it
 * across threads through getDatabase; callers reach the rows through contextDao.
 */
package com.zenrivio.contextstore.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ContextEntity::class], version = 1)
abstract class ContextRoomDatabase : RoomDatabase() {
    public abstract fun contextDao(): ContextDao

    companion object {
        /**
         * Volatile makes the instance assigned inside the lock visible to threads doing the
         * unlocked check.
         */
        @Volatile
        private var INSTANCE: ContextRoomDatabase? = null


        fun getDatabase(context: Context): ContextRoomDatabase {
            if (INSTANCE != null)
                return INSTANCE as ContextRoomDatabase

            synchronized(this) {
                // Rechecked under the lock because two threads can both pass the first check while
                // it is null; only the first builds.
                if (INSTANCE != null)
                    return INSTANCE as ContextRoomDatabase
                // The application context keeps the database from holding a shorter-lived context
                // such as an Activity.
                INSTANCE = Room.databaseBuilder(
                    context.applicationContext,
                    ContextRoomDatabase::class.java,
                    "context.db"
                ).build()
                return INSTANCE as ContextRoomDatabase
            }
        }
    }
}
