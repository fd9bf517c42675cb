package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * One timed step of a connection; time is in seconds, null when no step mark was set.
 */
sealed class ConnectionAnalyticEventStep(
    @SerializedName("step")
    val step: String,
    @SerializedName("time")
    val time: BigDecimal?,
    @SerializedName("success")
    val success: Boolean
) {
    class ClientStep(time: BigDecimal?) : ConnectionAnalyticEventStep("client", time, true)
    class SdkStep(time: BigDecimal?, success: Boolean) : ConnectionAnalyticEventStep("sdk", time, success)
    class ApiStep(time: BigDecimal?, success: Boolean) : ConnectionAnalyticEventStep("api", time, success)
    class UserAuthorizationStep(time: BigDecimal?, success: Boolean) :
        ConnectionAnalyticEventStep("user_authorization", time, success)
    class ConnectionStep(time: BigDecimal?, success: Boolean,
                         @SerializedName("obfuscation") val obfuscation: Boolean) :
        ConnectionAnalyticEventStep("connection", time, success)
}
