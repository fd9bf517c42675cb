/*
 * Holds one read result: a value with its created and modified times.
 */
package com.zenrivio.contextstore.data

data class ContextData(
    val value: String?,
    val createdTime: String,
    val modifiedTime: String,
)
