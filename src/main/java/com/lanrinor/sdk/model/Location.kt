package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName

data class Location(
    @SerializedName("lat")
    var lat: Double = 0.0,
    @SerializedName("lon")
    var lon: Double = 0.0
)
