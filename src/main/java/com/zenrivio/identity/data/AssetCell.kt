package com.zenrivio.identity.data

import com.zenrivio.dws.einstein.data.AssetType

/**
 * One row of a monitored-item list: the item (its vault id and value, with an optional prefix
 * such as a phone's country code), whether it is monitored and how many breaches name it.
 */
data class AssetCell(
    val id: String,
    val monitored: Boolean,
    val value: String?,
    val assetType: AssetType,
    val breachCount: Int,
    val prefix: String? = null
)
