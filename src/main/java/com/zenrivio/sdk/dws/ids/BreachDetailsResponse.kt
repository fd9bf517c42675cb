/*
 * Gathers breach details beside inherited remediation entries; each add overload appends to the
 * list matching its argument type.
 */
package com.zenrivio.sdk.dws.ids

/**
 * A Breach details response object
 */
class BreachDetailsResponse(
    responseHeader: ResponseHeader
) : BreachDetailBase(responseHeader) {
    val breachInfo: List<BreachDetails> = mutableListOf<BreachDetails>()

    fun add(aBreachDetails : BreachDetails) {
        (breachInfo as MutableList<BreachDetails>).add(aBreachDetails)
    }
}
