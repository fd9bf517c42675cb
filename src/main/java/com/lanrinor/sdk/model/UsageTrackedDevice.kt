/*
 * One device's upload and download byte counts from JSON, with zero for any absent field.
 */
package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName

data class UsageTrackedDevice(
    @SerializedName("device_id")
    val deviceId: String = "",
    @SerializedName("up_bytes_used")
    val upBytesUsed: Long = 0,
    @SerializedName("down_bytes_used")
    val downBytesUsed: Long = 0
)
