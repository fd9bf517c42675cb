package com.zenrivio.sdk.settingsstore

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT

/** The settings store service: the user's settings, read and replaced as a whole (the user is the token's). */
interface SettingsStoreApi {
    @GET("/settings/v1/preferences")
    fun getSettings(): Call<Settings>

    @PUT("/settings/v1/preferences")
    fun putSettings(@Body settings: Settings): Call<Settings>
}
