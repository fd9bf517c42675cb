/*
 * Request and response for a breach's public details, keyed without a transaction id; either
 * response list may be null.
 */
package com.zenrivio.dws.impl.ids.cloudservices.breachdetails.publicdetails

import com.zenrivio.sdk.dws.ids.BreachDetails
import com.zenrivio.sdk.dws.ids.RemediationInfo

data class PublicBreachDetailsRequest(val breachRefId: String, val assetPublicId: String)

data class PublicBreachDetailsResponse(
    val breachDetails: List<BreachDetails>?,
    val remediationInfo: List<RemediationInfo>?
)
