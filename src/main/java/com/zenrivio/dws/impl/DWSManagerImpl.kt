/*
 * Implements the DWS manager on one Retrofit instance, from which every service's API interface is
 * created. The vault, OTP and breach-details services send their calls asynchronously and route
 * the answers through the deliver extension. An OkHttp interceptor adds the optional provider's
 * bearer token to requests under /vault/, and an authenticator retries such a request once with a
 * refreshed token. Breach calls map SDK requests to cloud request bodies and wrap the server's
 * bodies in SDK responses with a synthesized 200 header echoing the caller's trace id.
 */
package com.zenrivio.dws.impl

import android.content.Context
import com.quavevex.suite.R
import com.zenrivio.dws.impl.ids.cloudservices.BreachCountOneimeApiV2
import com.zenrivio.dws.impl.ids.cloudservices.BreachDetailOnetimeApi
import com.zenrivio.dws.impl.ids.cloudservices.BreachHistoryApi
import com.zenrivio.dws.impl.ids.cloudservices.PrivateBreachDetailOnetimeApi
import com.zenrivio.dws.impl.ids.cloudservices.PrivateBreachHistoryApi
import com.zenrivio.dws.impl.ids.cloudservices.breachcount.BreachCountRequest2
import com.zenrivio.dws.impl.ids.cloudservices.breachdetails.PrivateBreachDetailRequest
import com.zenrivio.dws.impl.ids.cloudservices.breachdetails.privatehistory.PrivateBreachHistoryRequest
import com.zenrivio.dws.impl.ids.cloudservices.breachdetails.publicdetails.PublicBreachDetailsRequest
import com.zenrivio.dws.impl.ids.cloudservices.breachhistory.BreachHistoryRequest
import com.zenrivio.dws.impl.ids.cloudservices.remediation.RemediateRequest
import com.zenrivio.sdk.dws.DWSManager
import com.zenrivio.sdk.dws.DWSService
import com.zenrivio.sdk.dws.auth.AccessTokenProvider
import com.zenrivio.sdk.dws.debug.DWSLogger
import com.zenrivio.sdk.dws.ids.AccountBreachesResponse
import com.zenrivio.sdk.dws.ids.BreachDetailsResponse
import com.zenrivio.sdk.dws.ids.BreachDetailsResponseHeader
import com.zenrivio.sdk.dws.ids.BreachDetailsService
import com.zenrivio.sdk.dws.ids.RemediateService
import com.zenrivio.sdk.dws.ids.ResponseHeader
import com.zenrivio.sdk.dws.ids.SensitiveBreachDetailsResponse
import com.zenrivio.sdk.dws.ids.UserBreachesResponse
import com.zenrivio.sdk.dws.otp.OTPService
import com.zenrivio.sdk.dws.vault.VaultService
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.Locale

/**
 * The DWS SDK engine: its services call the identity server named by R.string.dws_server_url.
 */
class DWSManagerImpl(context: Context, private val accessTokenProvider: AccessTokenProvider? = null) :
    DWSManager {

    /**
     * Built once per manager. The base URL is read through the application context, and the
     * Context argument is not stored. On a 401, the authenticator gives up by returning null when
     * there is no provider, when the path is outside /vault/, or when priorResponse is set because
     * this is already a retry. That priorResponse check limits renewal to one attempt.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(context.applicationContext.getString(R.string.dws_server_url))
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            // The vault's calls carry the user's token, fetched here on the network thread.
            val request = chain.request()
            // The request passes unchanged when there is no provider, when the caller already set
            // Authorization, or when the path is outside /vault/. For example, GET
            // /vault/v1/assets without a header gets Bearer plus the current token, while
            // /OTP/v1/requestotp passes through as is.
            if (accessTokenProvider == null || request.header("Authorization") != null ||
                !request.url.encodedPath.startsWith("/vault/")) chain.proceed(request)
            else chain.proceed(request.newBuilder().header("Authorization", "Bearer " + accessTokenProvider.accessToken).build())
        }.authenticator { _, response ->
            // A refused vault token is renewed once.
            if (accessTokenProvider == null || response.priorResponse != null ||
                !response.request.url.encodedPath.startsWith("/vault/")) null
            else response.request.newBuilder().header("Authorization", "Bearer " + accessTokenProvider.refreshToken()).build()
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Each service is created eagerly and builds its Retrofit proxies in its own initializer.
     * Kotlin initializes properties in declaration order, so retrofit above already exists at that
     * point.
     */
    private val vaultService = VaultServiceImpl()
    private val otpService = OTPServiceImpl()
    private val breachDetailsService = BreachDetailsServiceImpl()

    override fun getVaultService(): VaultService = vaultService

    override fun getOTPService(): OTPService = otpService

    override fun getBreachDetailsService(): BreachDetailsService = breachDetailsService

    /**
     * Gives the default locale's BCP 47 tag at call time, for example en-US. It is sent with the
     * breach history and breach details calls.
     */
    private fun language(): String = Locale.getDefault().toLanguageTag()

    /** Hands a call's body to onSuccess, or its status (-1 when no answer came) to the listener. */
    private fun <T> Call<T>.deliver(listener: DWSService.BaseListener?, onSuccess: (T) -> Unit) {
        // enqueue returns at once. The callbacks run later, on Android by default on the main
        // thread through Retrofit's callback executor.
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                // A 2xx answer without a body, such as 204, goes to the failure branch, because
                // onSuccess needs a body.
                if (response.isSuccessful && body != null) {
                    onSuccess(body)
                } else {
                    DWSLogger.w(TAG, "${call.request().url} failed: ${response.code()}")
                    // code() is the HTTP status, for example 404 or 500. With a null listener, the
                    // failure is only logged.
                    listener?.onFailure(response.code(), response.message())
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                DWSLogger.e(TAG, "${call.request().url} failed: $t")
                // Network errors and body conversion failures arrive here rather than in
                // onResponse. When the throwable has no message, its toString is passed instead.
                listener?.onFailure(-1, t.message ?: t.toString())
            }
        })
    }

    /**
     * The paths start with a slash, so Retrofit resolves them against the host of the base URL and
     * drops any path the base URL has. The /vault/ prefix is also what the interceptor and the
     * authenticator test.
     */
    internal interface VaultApi {
        @POST("/vault/v1/assets")
        fun addAsset(@Body request: VaultService.AssetRequest):
                Call<VaultService.AssetResponse>

        /**
         * Null header or query values are left out of the request. A conditional request answered
         * with 304 is not 2xx, so deliver reports it to onFailure with code 304.
         */
        @GET("/vault/v1/assets")
        fun getAssets(
            @Header("If-None-Match") eTag: String?,
            @Query("tag") tag: String?,
            @Query("type") type: String?,
            @Query("monitorState") monitorState: String?
        ): Call<VaultService.GetAssetsResponse>

        /**
         * The same request object supplies both the path id and the PATCH body.
         */
        @PATCH("/vault/v1/assets/{publicId}")
        fun updateAsset(
            @Path("publicId") publicId: String,
            @Body request: VaultService.UpdateAssetRequest
        ): Call<VaultService.AssetResponse>

        @DELETE("/vault/v1/assets/{publicId}")
        fun deleteAsset(@Path("publicId") publicId: String):
                Call<VaultService.AssetResponse>

        @GET("/vault/v1/owner")
        fun getOwner(): Call<VaultService.AssetOwnerResponse>
    }

    /**
     * These paths lie outside /vault/, so the interceptor adds no bearer token to OTP calls.
     */
    internal interface OTPApi {
        @POST("/OTP/v1/requestotp")
        fun requestOTP(@Body request: OTPService.OTPRequest): Call<OTPService.RequestOTPResponse>

        @POST("/OTP/v1/resendotp")
        fun resendOTP(@Body request: OTPService.OTPRequest): Call<OTPService.RequestOTPResponse>

        @POST("/OTP/v1/verifyotp")
        fun verifyOTP(@Body request: OTPService.OTPVerifyRequest): Call<OTPService.VerifyOTPResponse>
    }

    private inner class VaultServiceImpl : VaultService {
        /**
         * inner, so it can reach the outer retrofit. The proxy is created once per service
         * instance.
         */
        private val api = retrofit.create(VaultApi::class.java)

        /**
         * The add and delete listeners are nullable. Without one, the request is still sent, and a
         * failure is only logged.
         */
        override fun addAsset(addAssetRequest: VaultService.AssetRequest, addAssetListener: VaultService.AssetListener?) {
            api.addAsset(addAssetRequest).deliver(addAssetListener) { addAssetListener?.onSuccess(it) }
        }

        override fun getAssets(getAssetsRequest: VaultService.GetAssetsRequest, getAssetsListener: VaultService.GetAssetsListener) {
            // A null tag, type or monitor state leaves that query parameter out. Type and monitor
            // state are sent as their value strings.
            val query = getAssetsRequest.urlQueryBuilder
            api.getAssets(getAssetsRequest.headerBuilder.getETag(), query.getTag(),
                query.getType()?.value, query.getMonitorState()?.value)
                .deliver(getAssetsListener) { getAssetsListener.onSuccess(it) }
        }

        override fun updateAsset(updateAssetRequest: VaultService.UpdateAssetRequest, updateAssetListener: VaultService.AssetListener) {
            api.updateAsset(updateAssetRequest.publicId, updateAssetRequest)
                .deliver(updateAssetListener) { updateAssetListener.onSuccess(it) }
        }

        override fun deleteAsset(assetPublicId: String, deleteAssetListener: VaultService.AssetListener?) {
            api.deleteAsset(assetPublicId).deliver(deleteAssetListener) { deleteAssetListener?.onSuccess(it) }
        }

        override fun getAssetOwnerId(getAssetOwnerIdListener: VaultService.GetAssetOwnerIdListener) {
            api.getOwner().deliver(getAssetOwnerIdListener) { getAssetOwnerIdListener.onSuccess(it) }
        }
    }

    private inner class OTPServiceImpl : OTPService {
        /**
         * Each OTP call posts its request and hands the parsed body to the listener. requestOTP
         * and resendOTP share the request and response types.
         */
        private val api = retrofit.create(OTPApi::class.java)

        override fun requestOTP(otpRequest: OTPService.OTPRequest, otpRequestListener: OTPService.OTPRequestListener) {
            api.requestOTP(otpRequest).deliver(otpRequestListener) { otpRequestListener.onSuccess(it) }
        }

        override fun resendOTP(otpRequest: OTPService.OTPRequest, otpRequestListener: OTPService.OTPRequestListener) {
            api.resendOTP(otpRequest).deliver(otpRequestListener) { otpRequestListener.onSuccess(it) }
        }

        override fun verifyOTP(otpVerifyRequest: OTPService.OTPVerifyRequest, otpVerifiedListener: OTPService.OTPVerifiedListener) {
            api.verifyOTP(otpVerifyRequest).deliver(otpVerifiedListener) { otpVerifiedListener.onSuccess(it) }
        }
    }

    private inner class BreachDetailsServiceImpl : BreachDetailsService {
        /**
         * One proxy per cloud API, all built on the outer retrofit, so they share its client,
         * interceptor and authenticator.
         */
        private val countApi = retrofit.create(BreachDetailOnetimeApi::class.java)
        private val countApiV2 = retrofit.create(BreachCountOneimeApiV2::class.java)
        private val historyApi = retrofit.create(BreachHistoryApi::class.java)
        private val privateHistoryApi = retrofit.create(PrivateBreachHistoryApi::class.java)
        private val privateDetailApi = retrofit.create(PrivateBreachDetailOnetimeApi::class.java)
        private val remediateService = RemediateServiceImpl()

        /**
         * Builds the header every breach response gets: a synthesized 200 and OK, the caller's
         * trace id, and a PageReference only when the server returned a page reference.
         */
        private fun header(context: BreachDetailsService.APIHeaderContext, pageReference: String? = null) =
            BreachDetailsResponseHeader(200, "OK", context.traceId,
                pageReference?.let { BreachDetailsService.PageReference(it) })

        override fun getUserBreaches(userBreachesRequest: BreachDetailsService.UserBreachesRequest,
                                     userBreachesListener: BreachDetailsService.UserBreachesListener) {
            val ctx = userBreachesRequest.apiHeaderContext
            // Combines the claim's value and type string, the authorization's transaction id and
            // the optional page reference string.
            val request = PrivateBreachHistoryRequest(userBreachesRequest.claim.value,
                userBreachesRequest.claim.type.typeAsString, userBreachesRequest.authorization.transactionId,
                userBreachesRequest.pageReference?.pageReference)
            // The Bearer prefix is added here, so callers pass the bare token. A missing client
            // context is sent as an empty string, as in the other breach calls.
            privateHistoryApi.getPrivateBreachDetails(request, "Bearer " + userBreachesRequest.authorization.token,
                ctx.traceId, ctx.clientContext ?: "", language()).deliver(userBreachesListener) { body ->
                val response = UserBreachesResponse(header(ctx, body.pageReference))
                // A missing breachDetails list yields an empty response rather than a failure.
                body.breachDetails?.forEach { response.add(it) }
                userBreachesListener.onSuccess(response)
            }
        }

        override fun getAccountBreaches(accountBreachesRequest: BreachDetailsService.AccountBreachesRequest,
                                        accountBreachesListener: BreachDetailsService.AccountBreachesListener) {
            val ctx = accountBreachesRequest.apiHeaderContext
            // No authorization argument is passed for the account history. Missing breach or
            // remediation lists become empty lists in the response.
            historyApi.getBreachHistory(BreachHistoryRequest(accountBreachesRequest.pageReference?.pageReference),
                ctx.traceId, ctx.clientContext ?: "", language()).deliver(accountBreachesListener) { body ->
                accountBreachesListener.onSuccess(AccountBreachesResponse(header(ctx, body.pageReference),
                    body.breachInfo ?: emptyList(), body.remediationInfo ?: emptyList()))
            }
        }

        override fun getBreachCount(breachCountRequest: BreachDetailsService.BreachCountRequest,
                                    breachCountListener: BreachDetailsService.BreachesCountListener) {
            val ctx = breachCountRequest.apiHeaderContext
            val claim = breachCountRequest.claim
            // The claim's value and type string form the body. The server's message, or OK when it
            // is absent, goes into a synthesized 200 header with the caller's trace id, and
            // totalBreaches is passed through unchanged.
            countApi.getTotalBreaches(BreachCountRequest2(claim.value, claim.type.typeAsString), ctx.traceId,
                ctx.clientContext ?: "").deliver(breachCountListener) { body ->
                breachCountListener.onSuccess(BreachDetailsService.BreachCountResponse(
                    ResponseHeader(200, body.message ?: "OK", ctx.traceId), body.totalBreaches))
            }
        }

        override fun getBreachCountForBasicUser(basicUserbreachCountRequest: BreachDetailsService.BasicUserBreachCountRequest,
                                                breachCountListener: BreachDetailsService.BreachesCountListener) {
            val ctx = basicUserbreachCountRequest.apiHeaderContext
            val claim = basicUserbreachCountRequest.claim
            // Same mapping as getBreachCount, but through the V2 interface, which also takes the
            // basic user's JWT as a bearer header built here.
            countApiV2.getTotalBreachesV2(BreachCountRequest2(claim.value, claim.type.typeAsString),
                "Bearer " + basicUserbreachCountRequest.jwtToken, ctx.traceId, ctx.clientContext ?: "")
                .deliver(breachCountListener) { body ->
                    breachCountListener.onSuccess(BreachDetailsService.BreachCountResponse(
                        ResponseHeader(200, body.message ?: "OK", ctx.traceId), body.totalBreaches))
                }
        }

        override fun getBreachDetails(breachDetailsRequest: BreachDetailsService.BreachDetailsRequest,
                                      breachDetailsListener: BreachDetailsService.BreachDetailsListener) {
            val ctx = breachDetailsRequest.apiHeaderContext
            val claim = breachDetailsRequest.claimByReference
            // Public details need only the breach reference and the asset's public id. Breach
            // details and then remediation entries are added to one response.
            historyApi.getPublicBreachDetails(PublicBreachDetailsRequest(claim.breachRefId, claim.assetPublicId),
                ctx.traceId, ctx.clientContext ?: "", language()).deliver(breachDetailsListener) { body ->
                val response = BreachDetailsResponse(header(ctx))
                body.breachDetails?.forEach { response.add(it) }
                body.remediationInfo?.forEach { response.add(it) }
                breachDetailsListener.onSuccess(response)
            }
        }

        override fun getSensitiveBreachDetails(sensitiveBreachDetailRequest: BreachDetailsService.SensitiveBreachDetailRequest,
                                               sensitiveBreachDetailsListener: BreachDetailsService.SensitiveBreachDetailsListener) {
            val ctx = sensitiveBreachDetailRequest.apiHeaderContext
            val claim = sensitiveBreachDetailRequest.claimByReference
            val auth = sensitiveBreachDetailRequest.authorization
            // Sensitive details need the OTP transaction id in the body and the token as a bearer
            // header, like the private history call.
            privateDetailApi.getBreachDetails(PrivateBreachDetailRequest(claim.breachRefId, claim.assetPublicId,
                auth.transactionId), "Bearer " + auth.token, ctx.traceId, ctx.clientContext ?: "", language())
                .deliver(sensitiveBreachDetailsListener) { body ->
                    val response = SensitiveBreachDetailsResponse(header(ctx))
                    body.breachDetails?.forEach { response.add(it) }
                    body.remediationInfo?.forEach { response.add(it) }
                    sensitiveBreachDetailsListener.onSuccess(response)
                }
        }

        /**
         * Returns the single remediation service created along with this service.
         */
        override fun getRemediateService(): RemediateService = remediateService

        /**
         * Nested inner class, so it reaches historyApi of the enclosing breach service.
         */
        private inner class RemediateServiceImpl : RemediateService {
            override fun remediate(remediateRequest: RemediateService.RemediateRequest,
                                   remediateListener: RemediateService.RemediateListener) {
                val ctx = remediateRequest.apiHeaderContext
                val claim = remediateRequest.claimByReference
                val attribute = remediateRequest.remediationAttribute
                // The body combines the claim's breach and asset ids with the remediation
                // attribute's key and status.
                val body = RemediateRequest(claim.breachRefId, claim.assetPublicId, attribute.remediationKey,
                    attribute.remediationStatus)
                // An apiVersion of 2 or higher picks the V2 endpoint: 3 goes to remediateBreachV2,
                // and 1 or 0 to remediateBreach. Both take the same body and headers.
                val call = if (remediateRequest.apiVersion >= 2) {
                    historyApi.remediateBreachV2(body, ctx.traceId, ctx.clientContext ?: "")
                } else {
                    historyApi.remediateBreach(body, ctx.traceId, ctx.clientContext ?: "")
                }
                // Only the answer's message is used, and a missing message becomes OK in the
                // synthesized header.
                call.deliver(remediateListener) { answer ->
                    remediateListener.onSuccess(RemediateService.RemediateResponse(
                        ResponseHeader(200, answer.message ?: "OK", ctx.traceId)))
                }
            }
        }
    }

    companion object {
        private const val TAG = "DWSManagerImpl"
    }
}
