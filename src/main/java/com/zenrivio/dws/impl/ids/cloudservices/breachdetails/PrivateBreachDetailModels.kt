/*
 * Request and response bodies for one breach's details and remediation info; either response list
 * may be null.
 */
package com.zenrivio.dws.impl.ids.cloudservices.breachdetails

import com.zenrivio.sdk.dws.ids.BreachDetails
import com.zenrivio.sdk.dws.ids.RemediationInfo

data class PrivateBreachDetailRequest(
    val breachRefId: String,
    val assetPublicId: String,
    val transactionId: String
)

data class PrivateBreachDetailResponse(
    val breachDetails: List<BreachDetails>?,
    val remediationInfo: List<RemediationInfo>?
)
