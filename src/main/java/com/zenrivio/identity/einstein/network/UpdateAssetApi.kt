package com.zenrivio.identity.einstein.network

import com.google.gson.m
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
    @PATCH("/identity/v1/assets")
    fun updateAsset(
        @Path("publicId") publicId: String,
        @Body updateAssetRequest: UpdateAssetRequest
    ): Call<m>
}
