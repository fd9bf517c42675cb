package com.zenrivio.identity.data

/** A selected email of the vault: its address and its public id. */
data class AssetData(val email: String?, val assetPublicId: String?)
