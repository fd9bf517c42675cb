package com.lanrinor.sdk.model

import android.os.Parcel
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
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(iso)
        dest.writeInt(id)
        dest.writeInt(code)
        dest.writeString(name)
        dest.writeDouble(lat)
        dest.writeDouble(lon)
    }
}
