/*
 * Describes a country read from JSON by Gson, together with its regions, and is parcelable so it
 * can be passed between Android components.
 */
package com.lanrinor.sdk.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class CountryInternal(
    @SerializedName("iso")
    var iso: String = "",
    @SerializedName("id")
    var id: Int = 0,
    @SerializedName("code")
    var code: Int = 0,
    @SerializedName("name")
    var name: String = "",
    @SerializedName("lat")
    var lat: Double = 0.0,
    @SerializedName("lon")
    var lon: Double = 0.0,
    var listOfRegions: List<Region> = listOf()
) : Parcelable
