/*
 * Collects sensitive breach details under a response header; add appends in call order and keeps
 * duplicates, and sensitiveBreachInfo exposes that same list read-only.
 */
package com.zenrivio.sdk.dws.ids

class SensitiveBreachDetailsResponse(responseHeader: ResponseHeader) :
    BreachDetailBase(responseHeader) {
    private val mSensitiveBreachInfo: MutableList<BreachDetails> = arrayListOf()

    val sensitiveBreachInfo: List<BreachDetails>
        get() {
            return mSensitiveBreachInfo
        }

    fun add(aBreachDetails: BreachDetails) {
        mSensitiveBreachInfo.add(aBreachDetails)
    }
}
