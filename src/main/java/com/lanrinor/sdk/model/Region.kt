package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * Holds details per Region
 */
@Parcelize
data class Region(
    @SerializedName("country_iso")
    override var connectableIso: String = "",
    @SerializedName("id")
    override var connectableId: Int = 0,
    @SerializedName("region_name")
    override var connectableName: String = "",
    @SerializedName("dns_prefix")
    var dnsPrefix: String = "",
    @SerializedName("location")
    var loc: Location? = null
) : Connectable(connectableName, connectableIso, connectableId)
