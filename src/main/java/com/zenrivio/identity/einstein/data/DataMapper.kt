package com.zenrivio.identity.einstein.data

import android.os.Bundle
import com.google.gson.Gson
import com.zenrivio.identity.einstein.network.Status
import retrofit2.Response

/**
 * The identity API's answers as Bundles: "status" (a Status name), "response" (the body as JSON),
 * and on failure "error_code" (the HTTP status, or -1 when no answer came) and "error_msg".
 */
class DataMapper {
    fun isSuccess(bundle: Bundle?): Boolean = bundle?.getString("status") == Status.SUCCESS.name

    fun isError(bundle: Bundle?): Boolean = bundle?.getString("status") == Status.FAILURE.name

    fun toBundle(response: Response<*>): Bundle {
        val bundle = Bundle()
        if (response.isSuccessful) {
            bundle.putString("status", Status.SUCCESS.name)
            bundle.putString("response", Gson().toJson(response.body()))
        } else {
            bundle.putString("status", Status.FAILURE.name)
            bundle.putString("error_code", response.code().toString())
            bundle.putString("error_msg", response.errorBody()?.string() ?: response.message())
        }
        return bundle
    }

    fun toBundle(t: Throwable): Bundle {
        val bundle = Bundle()
        bundle.putString("status", Status.FAILURE.name)
        bundle.putString("error_code", "-1")
        bundle.putString("error_msg", t.message ?: t.toString())
        return bundle
    }
}
