/*
 * Request and response for the breach history listing; the request holds only a nullable page
 * reference, and every response field is nullable.
 */
package com.zenrivio.dws.impl.ids.cloudservices.breachhistory

import com.zenrivio.sdk.dws.ids.BreachInfo
import com.zenrivio.sdk.dws.ids.RemediationInfo

data class BreachHistoryRequest(val pageReference: String?)

data class BreachHistoryResponse2(
    val breachInfo: List<BreachInfo>?,
    val remediationInfo: List<RemediationInfo>?,
    val pageReference: String?
)
