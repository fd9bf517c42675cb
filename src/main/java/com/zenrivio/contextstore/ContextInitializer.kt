package com.zenrivio.contextstore

import android.content.Context
import com.zenrivio.contextstore.database.ContextEntity
import com.zenrivio.contextstore.database.ContextRoomDatabase
import java.util.concurrent.Executors

/**
 * Keeps the store's database and writes the entries a Namespace commits, off the caller's thread;
 * the Namespace is told whether they were written.
 */
internal object ContextInitializer {
    private val executor = Executors.newSingleThreadExecutor()

    @Volatile
    private var database: ContextRoomDatabase? = null

    fun initialize(context: Context) {
        database = ContextRoomDatabase.getDatabase(context)
    }

    fun set(source: String, entries: List<ContextEntity>, namespace: Namespace) {
        val db = database
        if (db == null) {
            namespace.setResult(false)
            return
        }
        executor.execute {
            val written = try {
                db.contextDao().insertAll(entries)
                true
            } catch (e: RuntimeException) {
                false
            }
            namespace.setResult(written)
        }
    }
}
