/*
 * Declares Retrofit endpoints for assets and breaches: listing, adding, updating and deleting
 * assets, reading asset limits, fetching breach detail and history, running one-time breach counts
 * and updating breach status. Each method returns an unexecuted Call, so nothing reaches the
 * network until the caller executes or enqueues it. Some paths are shared by two methods that
 * differ only in body type or declared response, so the caller has to pick the method whose
 * response type fits the reply it expects.
 */
package com.zenrivio.identity.einstein.network

import com.zenrivio.dws.einstein.data.AddAssetRequest
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.dws.einstein.data.AssetLimitResponse
import com.zenrivio.dws.einstein.data.AssetResponse
import com.zenrivio.dws.einstein.data.BreachCountRequest
import com.zenrivio.dws.einstein.data.BreachDetailRequest
import com.zenrivio.dws.einstein.data.BreachResponse
import com.zenrivio.dws.einstein.data.PrivateBreachOTPRequest
import com.zenrivio.dws.einstein.data.RemediationRequest
import com.zenrivio.dws.einstein.data.RequestOTPResponse
import com.zenrivio.dws.einstein.data.UpdateAssetRequest
import com.zenrivio.dws.einstein.data.breachhistory.BreachHistoryResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Determines the different API calls to be made
 */
interface EinsteinApi {
    /**
     * Get all assets
     */
    @GET("/identity/v1/assets")
    fun getAsset(
        @Query("monitored") monitoredAssets: String,
        @Query("type") type: String
    ): Call<AssetResponse>

    @GET("/identity/v1/assets/limits")
    fun getAssetLimit(): Call<AssetLimitResponse>

    @GET("/identity/v1/breaches/detail")
    fun getBreachDetail(
        @Query("breach_ref_id") breachRefId: String,
        @Query("asset_public_id") assetPublicId: String,
        @Query("locale") locale: String
    ): Call<BreachResponse>

    @POST("/identity/v1/breaches/detail/private")
    fun getPrivateBreachDetail(@Body breachDetailRequest: BreachDetailRequest): Call<BreachResponse>

    /**
     * This uses the same path as getPrivateBreachDetail, but it takes a PrivateBreachOTPRequest
     * body and declares a RequestOTPResponse instead of breach detail.
     */
    @POST("/identity/v1/breaches/detail/private")
    fun requestOTPForPrivateBreach(@Body breachDetailRequest: PrivateBreachOTPRequest):
            Call<RequestOTPResponse>

    /**
     * Post a new asset
     */
    @POST("/identity/v2/assets")
    fun addAsset(@Body addAssetRequest: AddAssetRequest): Call<Asset>

    /**
     * The request type and path are the same as addAsset; only the declared response type differs.
     */
    @POST("/identity/v2/assets")
    fun requestOTPForAddAsset(@Body addAssetRequest: AddAssetRequest): Call<RequestOTPResponse>

    /**
     * Update an existing asset
     */
    @PATCH("/identity/v2/assets")
    fun updateAsset(@Body updateAssetRequest: UpdateAssetRequest): Call<Asset>

    /**
     * The page number is sent as a string query parameter.
     */
    @GET("/identity/v1/breaches")
    fun getBreachHistory(
        @Query("page") page: String
    ) : Call<BreachHistoryResponse>

    /**
     * The response is declared as Any, so the body arrives with no fixed model and callers must
     * check its runtime type.
     */
    @POST("/identity/v1/one-time-scan")
    fun getBreachCount(@Body breachCountRequest: BreachCountRequest ) : Call<Any>

    /**
     * Call<Void> means only the HTTP status matters to the caller, and no response body is
     * modelled.
     */
    @POST("/identity/v1/breaches/status")
    fun remediateBreach(@Body remediationRequest: RemediationRequest) : Call<Void>

    // Delete Asset API start
    @DELETE("/identity/v2/assets/{publicId}")
    fun deleteAsset(@Path("publicId") publicId: String): Call<Asset>
    // Delete Asset API end
}
