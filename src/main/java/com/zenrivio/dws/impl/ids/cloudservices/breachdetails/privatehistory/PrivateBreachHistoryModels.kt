/*
 * Request and response for paged breach history of one value and type; both carry a nullable page
 * reference.
 */
package com.zenrivio.dws.impl.ids.cloudservices.breachdetails.privatehistory

import com.zenrivio.sdk.dws.ids.BreachDetails

data class PrivateBreachHistoryRequest(
    val value: String,
    val type: String,
    val transactionId: String,
    val pageReference: String?
)

data class PrivateBreachHistoryResponse(val breachDetails: List<BreachDetails>?, val pageReference: String?)
