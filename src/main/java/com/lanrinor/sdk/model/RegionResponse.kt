/*
 * Describes one region as Gson decodes it from JSON, with each field's JSON key given by its
 * SerializedName.
 */
package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName
import com.lanrinor.pub.aidl.VpnServerItem

/**
 * regionName is private, so code outside this class cannot read the name.
 */
data class RegionResponse(@SerializedName("country_iso")
                          val countryIso: String,
                          @SerializedName("region_id")
                          val id: Int,
                          @SerializedName("region_name")
                          private val regionName: String,
                          @SerializedName("vpns")
                          val servers: List<VpnServerItem>,
                          @SerializedName("ipsec")
                          val ipsecHost: String)
