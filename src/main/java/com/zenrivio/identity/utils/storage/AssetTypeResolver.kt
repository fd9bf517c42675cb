package com.zenrivio.identity.utils.storage

import com.zenrivio.dws.einstein.data.AssetType

/**
 * The monitored item type that a breach filter label (an entry of R.array.identity_elements)
 * stands for; null for the all-breaches label or any other text.
 */
object AssetTypeResolver {
    private val TYPES_BY_LABEL = mapOf(
        "Email" to AssetType.EMAIL,
        "Phone number" to AssetType.PHONE,
        "Social Security number" to AssetType.SSN,
        "Date of birth" to AssetType.DATE_OF_BIRTH,
        "Passport" to AssetType.PASSPORT,
        "Driver's license" to AssetType.DRIVER_LICENSE,
        "Health ID" to AssetType.HEALTH_ID,
        "Credit card" to AssetType.CREDIT_CARD,
        "Bank account" to AssetType.BANK_ACCOUNT
    )

    fun getAssetType(label: String): AssetType? = TYPES_BY_LABEL[label]
}
