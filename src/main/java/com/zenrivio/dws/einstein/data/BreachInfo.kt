package com.zenrivio.dws.einstein.data

/**
 * The details of one breach of one item: where it happened, the item's masked value, its
 * remediation status (BreachStatus ordinal) and what was exposed.
 */
data class BreachInfo(
    val id: String,
    val siteName: String?,
    val maskedValue: String?,
    val status: Int,
    val flags: Flags?,
    val description: String?,
    val password: String?
) {
    data class Flags(val hasPhoneNumber: Boolean, val hasPassword: Boolean)
}

data class BreachResponse(val breaches: List<BreachInfo>?)
