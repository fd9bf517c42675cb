package com.zenrivio.identity.data.repository

import android.content.Context
import com.google.gson.Gson
import com.zenrivio.dws.einstein.data.AssetResponse
import com.zenrivio.identity.utils.storage.IdentityPreferences
import com.zenrivio.sdk.dws.vault.VaultService

/** The monitored emails as the email list last kept them ("EMAIL_LIST"). */
class BreachEmailRepository(private val context: Context) {

    /** The vault id of the email, or null when the kept list has none such. */
    fun getAssetIdForEmail(email: String): String? {
        val list = IdentityPreferences.getString(context, "EMAIL_LIST", "")
        if (list.isNullOrEmpty()) return null
        return Gson().fromJson(list, AssetResponse::class.java).assets.firstOrNull { it.value == email }?.id
    }

    /** The kept monitored emails as vault assets; empty when the list was never kept. */
    fun getAssets(): List<VaultService.AssetResponse> {
        val list = IdentityPreferences.getString(context, "EMAIL_LIST", "")
        if (list.isNullOrEmpty()) return emptyList()
        return Gson().fromJson(list, AssetResponse::class.java).assets.map {
            val monitor = if (it.status.monitored == true) VaultService.DWSMonitor.ENABLED else VaultService.DWSMonitor.DISABLED
            val meta = VaultService.AssetMeta(VaultService.AssetType.EMAIL, monitor, it.status.verified)
            VaultService.AssetResponse(VaultService.AssetMetaResponse(meta, "", ""), it.name, it.value, it.id, it.key)
        }
    }

    /** The address of the kept email with this vault id, or null when the kept list has none such. */
    fun getEmailForAsset(assetId: String): String? = getAssets().firstOrNull { it.publicId == assetId }?.value

    /** Marks the kept emails' breaches as not yet fetched, so the next breach load fetches them. */
    fun fetchBreaches() = com.zenrivio.identity.utils.storage.IdentityStorage.getInstance(context).setBreachesFetched(false)
}
