package com.zenrivio.dws.einstein.data

/**
 * The kinds of personal data that can be monitored; value is the type's name on the identity API.
 */
enum class AssetType(val value: String) {
    EMAIL("email"),
    PHONE("phone"),
    SSN("ssn"),
    DATE_OF_BIRTH("dob"),
    PASSPORT("passport"),
    DRIVER_LICENSE("driver_license"),
    HEALTH_ID("health_id"),
    CREDIT_CARD("credit_card"),
    BANK_ACCOUNT("bank_account"),
    ALL_BREACHES("all");

    companion object {
        fun fromValue(value: String?): AssetType? = values().firstOrNull { it.value == value }
    }
}
