/*
 * Keeps one process-wide bearer token and one Retrofit for the identity servers. Each request
 * sends the held token, or fetches one first when none is held. A refused request is retried once
 * with a newly fetched token. Building the Retrofit for another application context drops the held
 * token.
 */
package com.zenrivio.identity.data.network

import android.content.Context
import com.quavevex.suite.R
import com.zenrivio.identity.einstein.network.EinsteinApi
import com.zenrivio.identity.jwttoken.ClientCredentials
import com.zenrivio.identity.jwttoken.CspAuthTokenService
import com.zenrivio.identity.utils.storage.IdentityStorage
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.UUID

/**
 * The identity API client: calls carry the token that the token service issued to this install
 * (its unique id); a refused token is fetched anew once.
 */
object IdentityNetwork {
    /**
     * Volatile because the interceptor reads it without taking the lock.
     */
    @Volatile
    private var token: String? = null
    private var einsteinApi: EinsteinApi? = null
    private var retrofit: Retrofit? = null

    private var tokenService: CspAuthTokenService? = null

    /** The token of this install, fetched when none is held yet. */
    fun accessToken(context: Context): String = token ?: refreshToken(context)

    fun refreshToken(context: Context): String {
        val appContext = context.applicationContext
        // The token service is built once, under the object's lock, and every later refresh reuses
        // it.
        val service = synchronized(this) {
            tokenService ?: Retrofit.Builder().baseUrl(appContext.getString(R.string.dws_server_url))
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(CspAuthTokenService::class.java).also { tokenService = it }
        }
        // Asks the server even when a token is held, and keeps the new one.
        return fetchToken(appContext, service)
    }

    @Synchronized
    fun einsteinApi(context: Context): EinsteinApi {
        return einsteinApi ?: create(context, EinsteinApi::class.java).also { einsteinApi = it }
    }

    private var retrofitContext: Context? = null

    /** A service of the identity servers whose calls carry this install's token. */
    @Synchronized
    fun <T> create(context: Context, service: Class<T>): T {
        // Bound to the application it was built for, as the identity storage it reads is.
        val appContext = context.applicationContext
        // A client built for another application context reads that context's storage, so the old
        // token is dropped with the old client.
        if (retrofit == null || retrofitContext !== appContext) {
            retrofit = retrofit(appContext)
            retrofitContext = appContext
            token = null
        }
        return retrofit!!.create(service)
    }

    private fun retrofit(context: Context): Retrofit {
        val baseUrl = context.getString(R.string.dws_server_url)
        val tokenService = Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(CspAuthTokenService::class.java)
        // The authenticator gives up, by returning null, when the refused request was already a
        // retry, so each call refetches its token at most once.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer " + (token ?: fetchToken(context, tokenService))).build())
            }
            .authenticator { _, response ->
                if (response.priorResponse != null) null
                else response.request.newBuilder()
                    .header("Authorization", "Bearer " + fetchToken(context, tokenService)).build()
            }
            .build()
        return Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build()
    }

    @Synchronized
    private fun fetchToken(context: Context, service: CspAuthTokenService): String {
        val storage = IdentityStorage.getInstance(context)
        // The first fetch on an install creates the client id, and every later fetch reuses it.
        if (storage.uniqueId.isEmpty()) {
            storage.uniqueId = UUID.randomUUID().toString()
        }
        val response = service.getToken(emptyMap(), ClientCredentials(storage.uniqueId)).execute()
        // A missing body yields an empty token, which is kept and sent until a refusal forces a
        // new fetch.
        return (response.body()?.accessToken ?: "").also { token = it }
    }
}
