package com.zenrivio.identity.data.network

import android.content.Context
import com.zenrivio.sdk.dws.auth.AccessTokenProvider

/** Hands the DWS SDK the token that the identity token service issued to this install. */
class IdentityTokenProvider(context: Context) : AccessTokenProvider {
    private val appContext = context.applicationContext

    override val accessToken: String
        get() = IdentityNetwork.accessToken(appContext)

    override fun refreshToken(): String = IdentityNetwork.refreshToken(appContext)
}
