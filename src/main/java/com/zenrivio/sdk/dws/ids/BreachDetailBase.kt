package com.zenrivio.sdk.dws.ids

/**
 * Abstract class to hold a response header and a list of remediation information
 */
abstract class BreachDetailBase(var responseHeader: ResponseHeader) {
    /**
     * Exposed read-only, but add() relies on the backing list being mutable.
     */
    val remediationInfo: List<RemediationInfo> = mutableListOf<RemediationInfo>()

    fun add(aRemediationInfo : RemediationInfo) {
        (remediationInfo as MutableList<RemediationInfo>).add(aRemediationInfo)
    }
}
