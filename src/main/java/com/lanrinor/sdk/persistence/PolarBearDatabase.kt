/*
 * Provides one shared Room database for the failed analytics event table, built on the first
 * getInstance call and reused after that.
 */
package com.lanrinor.sdk.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lanrinor.sdk.persistence.dao.FailedAnalyticsEventDao
import com.lanrinor.sdk.persistence.entity.FailedAnalyticsEvent

@Database(entities = [(FailedAnalyticsEvent::class)], version = 2)
abstract class PolarBearDatabase : RoomDatabase() {

    abstract fun failedAnalyticsEventDao(): FailedAnalyticsEventDao
    companion object {

        @Volatile private var INSTANCE: PolarBearDatabase? = null

        /**
         * Synchronized, so two threads calling at once cannot both see null and build two
         * databases; it builds from the application context, so no Activity is held.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PolarBearDatabase =
                INSTANCE ?: Room.databaseBuilder(context.applicationContext,
                        PolarBearDatabase::class.java,
                        DATABASE_NAME)
                        .addMigrations(MIGRATION_1_2)
                        .build().also { INSTANCE = it }

        private const val DATABASE_NAME = "polarbear_sdk_database"

        private val MIGRATION_1_2 = object : Migration(1, 2){
            override fun migrate(database: SupportSQLiteDatabase) {
                // Going from version 1 to version 2 deletes every stored row instead of converting
                // it, so events saved under version 1 are lost.
                database.execSQL("DELETE FROM failed_analytics_event_table;")
            }
        }
    }
}
