package com.lanrinor.pub.aidl

import com.google.gson.annotations.SerializedName

/**
 * One VPN server of a region, as the servers API lists it.
 */
data class VpnServerItem(
    @SerializedName("host")
    val host: String = "",
    @SerializedName("port")
    val port: Int = 0,
    @SerializedName("obfuscation")
    val isObfuscation: Boolean = false
)
