/*
 * Gson model for one device's traffic, with upload and download byte counts that are zero unless
 * set and an ID that is null unless set.
 */
package com.zenrivio.vpn.data

import com.google.gson.annotations.SerializedName

data class LinkedDevice(@SerializedName("device_id")
                        var deviceId: String? = null,
                           @SerializedName("up_bytes_used")
                           val upBytesUsed: Long = 0L,
                           @SerializedName("down_bytes_used")
                           val downBytesUsed: Long = 0L)
