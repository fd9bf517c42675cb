package com.zenrivio.sdk.dws.ids

/**
 * class defined for holding response details
 * for all user breaches
 */
class UserBreachesResponse(var responseHeader: BreachDetailsResponseHeader) {

    private val mSensitiveBreachInfo = mutableListOf<BreachDetails>()

    /**
     * Exposes the backing list as read-only; entries added later through add show up here.
     */
    val sensitiveBreachInfo:List<BreachDetails>
    get() = mSensitiveBreachInfo

    fun add(breachDetails: BreachDetails){
        mSensitiveBreachInfo.add(breachDetails)
    }
}
