/*
 * Holds one catalog entry's item names, read from JSON key data_items, plus optional refresh
 * settings.
 */
package com.zenrivio.solnovik.data.dataset

import com.google.gson.annotations.SerializedName

data class CatalogData (
    @SerializedName("data_items")
    var dataItems: ArrayList<String>,
    var refresh: Refresh? = null
)
