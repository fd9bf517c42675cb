package com.zenrivio.dws.impl.ids.cloudservices.breachcount

/** Body of the BreachCount calls: the claim's value and its type label. */
data class BreachCountRequest2(val value: String, val type: String)

data class BreachCountResponse(val totalBreaches: Int, val message: String?)
