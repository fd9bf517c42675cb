/*
 * Maps one row of tb_context, keyed by the pair of key and source, so a source holds each key
 * once. oldValue is left out of the table by @Ignore and defaults to null.
 */
package com.zenrivio.contextstore.database

import androidx.room.Entity
import androidx.room.Ignore

@Entity(tableName = "tb_context", primaryKeys = ["key", "source"])
data class ContextEntity(
    val key: String,
    val source: String,
    val value: String?,
    val createdTime: String,
    val modifiedTime: String,
    val encrypted: Boolean,
    @Ignore
    val oldValue: String? = null,
) {
    // Constructor without the ignored column, used by Room
    constructor(
        key: String,
        source: String,
        value: String?,
        createdTime: String,
        modifiedTime: String,
        encrypted: Boolean
    ) : this(key, source, value, createdTime, modifiedTime, encrypted, null)
}
