package com.zenrivio.identity.einstein.network

import com.google.gson.JsonObject
import com.zenrivio.dws.einstein.data.UpdateAssetRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.PATCH
import retrofit2.http.Path

/**
 * Determines the different API calls to be made
 */
interface UpdateAssetApi {
    /**
     * Update an existing asset
     */
    @PATCH("/identity/v1/assets/{publicId}")
    fun updateAsset(
        @Path("publicId") publicId: String,
        @Body updateAssetRequest: UpdateAssetRequest
    ): Call<JsonObject>
}
