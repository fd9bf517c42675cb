package com.zenrivio.identity.utils.storage

import android.content.Context
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.ui.data.BreachType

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

    /** The day a breach was reported (its breach date), in the device's date format. */
    fun getReportedLabel(breachInfo: BreachInfo, context: Context): String =
        StorageHelper.maskAsset(context, breachInfo.breachDate)

    /**
     * The kind of a breach from its details: a password breach when it exposed a password (known
     * once the password itself is at hand), else a breach of the item with other personal data
     * (known when the item's value is).
     */
    fun getBreachType(details: com.zenrivio.dws.einstein.data.BreachInfo): BreachType =
        if (details.flags?.hasPassword == true) {
            if (details.password != null) BreachType.TXT_PWD_KNOWN else BreachType.TXT_PWD_UNKNOWN
        } else {
            if (details.maskedValue != null) BreachType.EMAIL_PII_KNOWN else BreachType.EMAIL_PII_UNKNOWN
        }

    /** The day a breach of the account's history was reported, in the device's date format. */
    fun getReportedLabel(breachInfo: com.zenrivio.sdk.dws.ids.BreachInfo, context: Context): String =
        StorageHelper.maskAsset(context, breachInfo.breachDate)

    /** The kind of a breach from the SDK's details, by the same rule as above. */
    fun getBreachType(details: com.zenrivio.sdk.dws.ids.BreachDetails): BreachType =
        if (details.passwordAvailable) {
            if (details.password.isNotEmpty()) BreachType.TXT_PWD_KNOWN else BreachType.TXT_PWD_UNKNOWN
        } else {
            if (details.emailUsernameAvailable) BreachType.EMAIL_PII_KNOWN else BreachType.EMAIL_PII_UNKNOWN
        }
}
