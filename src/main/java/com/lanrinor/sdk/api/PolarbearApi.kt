/*
 * Declares the Retrofit calls the SDK makes to its backend. Every call takes its endpoint through
 * @Url, so the caller supplies the address each time, and a relative one is resolved against the
 * Retrofit base URL. Each method suspends, so it must be called from a coroutine.
 */
package com.lanrinor.sdk.api

import com.lanrinor.sdk.model.AnalyticEvent
import com.lanrinor.sdk.model.CountryInternal
import com.lanrinor.sdk.model.DataUsageResponse
import com.lanrinor.sdk.model.PolarJsonToken
import com.lanrinor.sdk.model.Region
import com.lanrinor.sdk.model.RegionResponse
import com.lanrinor.sdk.model.UserInfo

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface PolarbearApi {

    @GET
    suspend fun getUser(@Url url: String): UserInfo

    @GET
    suspend fun getCountries(@Url url: String): List<CountryInternal>?

    @GET
    suspend fun getClosestServers(@Url url: String): RegionResponse

    /**
     * The country code is sent as a country_code query parameter added to the given URL.
     */
    @GET
    suspend fun getCountryServers(@Url url: String, @Query("country_code") countryCode: String): RegionResponse

    @GET
    suspend fun getRegionServers(@Url url: String, @Query("region_id") regionId: String): RegionResponse

    @GET
    suspend fun getRegions(@Url url: String): List<Region>?

    @GET
    suspend fun getDataUsage(@Url url: String): DataUsageResponse?

    @POST
    suspend fun authenticate(@Url url: String, @Body tokenJson: PolarJsonToken): ResponseBody?

    @POST
    suspend fun sendConnectionAnalytics(@Url url: String, @Body analyticEvents: ArrayList<AnalyticEvent>): Response<ResponseBody>

    /**
     * The call posts with no request body, and the response body may come back null.
     */
    @POST
    suspend fun planChange(@Url url: String): ResponseBody?
}
