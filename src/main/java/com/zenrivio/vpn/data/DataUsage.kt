/*
 * Gson model for an account's usage, with one LinkedDevice entry for each device listed.
 */
package com.zenrivio.vpn.data

import com.google.gson.annotations.SerializedName

data class DataUsage(@SerializedName("account_id")
                     var accountId: String? = null,
                     @SerializedName("devices")
                     var devices: MutableList<LinkedDevice> = mutableListOf())
