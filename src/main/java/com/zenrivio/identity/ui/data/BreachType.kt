/*
 * Six breach categories. The Int constructor argument is not kept as a property, so only name and
 * ordinal can be read.
 */
package com.zenrivio.identity.ui.data

enum class BreachType(breachType: Int) {
    TXT_PWD_KNOWN(0),
    HASH_PWD_KNOWN(1),
    EMAIL_PII_KNOWN(2),
    TXT_PWD_UNKNOWN(3),
    HASH_PWD_UNKNOWN(4),
    EMAIL_PII_UNKNOWN(5)
}
