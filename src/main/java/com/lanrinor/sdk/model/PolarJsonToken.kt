/*
 * JSON body pairing an API token with its partner value.
 */
package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName

data class PolarJsonToken(
    @SerializedName("token")
    val token: String,
    @SerializedName("partner")
    val partner: String
)
