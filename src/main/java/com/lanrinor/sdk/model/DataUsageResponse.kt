package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Holds data usage response details
 */
data class DataUsageResponse(
    @SerializedName("account_id")
    val accountId: String = "",
    @SerializedName("devices")
    val devices: List<UsageTrackedDevice> = listOf()
)
