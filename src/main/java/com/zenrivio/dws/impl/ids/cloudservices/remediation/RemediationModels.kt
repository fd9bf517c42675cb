/*
 * Sets one remediation key's integer status on a breach and asset; the reply's message is
 * nullable.
 */
package com.zenrivio.dws.impl.ids.cloudservices.remediation

data class RemediateRequest(
    val breachRefId: String,
    val assetPublicId: String,
    val remediationKey: String,
    val remediationStatus: Int
)

data class RemediateResponse(val message: String?)
