package com.zenrivio.contextstore.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

/**
 * The context table's queries. A put of a key that its source already holds replaces the row.
 */
@Dao
interface ContextDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<ContextEntity>)
}
