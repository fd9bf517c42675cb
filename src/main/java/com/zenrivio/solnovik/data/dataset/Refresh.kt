/*
 * Refresh setting that a CatalogData entry may carry or leave null.
 */
package com.zenrivio.solnovik.data.dataset

data class Refresh (
    val useEngineDefaultTimeout: Boolean
)
