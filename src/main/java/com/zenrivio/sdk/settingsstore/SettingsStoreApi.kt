package com.zenrivio.sdk.settingsstore

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT

/** The settings store service: the user's settings, read and replaced as a whole. */
interface SettingsStoreApi {
    @GET("/settings/v1/preferences")
    fun getSettings(@Header("Authorization") authorization: String): Call<Settings>

    @PUT("/settings/v1/preferences")
    fun putSettings(@Header("Authorization") authorization: String, @Body settings: Settings): Call<Settings>
}
