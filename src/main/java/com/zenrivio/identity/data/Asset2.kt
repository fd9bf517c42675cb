package com.zenrivio.identity.data

/** A monitored email of the vault as the email list shows it. */
data class Asset2(val value: String?, val isValidated: Boolean, val assetPublicId: String) {
    fun getEmail(): String? = value

    fun getAssetId(): String = assetPublicId
}
