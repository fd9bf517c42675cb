/*
 * Parcelable latitude and longitude pair; each defaults to 0.0 when absent from the JSON.
 */
package com.lanrinor.sdk.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Location(
    @SerializedName("lat")
    var lat: Double = 0.0,
    @SerializedName("lon")
    var lon: Double = 0.0
) : Parcelable
