package com.zenrivio.identity.data.repository

import android.content.Context
import com.google.gson.Gson
import com.zenrivio.dws.einstein.data.AssetResponse
import com.zenrivio.identity.utils.storage.IdentityPreferences

/** The monitored emails as the email list last kept them ("EMAIL_LIST"). */
class BreachEmailRepository(private val context: Context) {

    /** The vault id of the email, or null when the kept list has none such. */
    fun getAssetIdForEmail(email: String): String? {
        val list = IdentityPreferences.getString(context, "EMAIL_LIST", "")
        if (list.isNullOrEmpty()) return null
        return Gson().fromJson(list, AssetResponse::class.java).assets.firstOrNull { it.value == email }?.id
    }
}
