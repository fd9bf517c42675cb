package com.zenrivio.identity.data.room

import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase

import kotlinx.coroutines.CoroutineScope

abstract class AssetRoomDatabase : RoomDatabase() {

    abstract fun assetDao(): AssetDao

    companion object {

        // for singleton instantiation
        @Volatile
        private var instance: AssetRoomDatabase? = null

        /**
         * Returns the cached database, or builds "asset_database" while holding the companion
         * object's lock.
         */
        fun getDatabase(context: Context, scope: CoroutineScope): AssetRoomDatabase {
            // if the INSTANCE is not null, then return it,
            // if it is, then create the database
            return instance ?: synchronized(this) {
                instance?.let { return it }
                // The application context is passed so the long-lived instance does not hold on to
                // an Activity.
                val databaseInstance = Room.databaseBuilder(
                    context.applicationContext,
                    AssetRoomDatabase::class.java, "asset_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                // Once this is stored, later calls return it straight away without taking the
                // lock.
                instance = databaseInstance
                // return instance
                databaseInstance
            }
        }
    }
}
