/*
 * Adds platform, app-version and SDK-version headers plus the stored Authorization value to each
 * request, then inspects the response. A non-empty Authorization header from the server that
 * differs from the stored one replaces the credential, so later requests send it. Failed responses
 * are closed and thrown: listed statuses as PolarbearApiError, others as InternalApiError.
 */
package com.lanrinor.sdk.api

import android.content.Context
import android.os.Build

import com.lanrinor.sdk.auth.Credential
import com.lanrinor.sdk.client.TBLog
import com.lanrinor.sdk.error.ErrorStatus
import com.lanrinor.sdk.error.InternalApiError
import com.lanrinor.sdk.error.PolarbearApiError

import java.io.IOException

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class PolarbearInterceptor(private val token: Credential, private val context: Context) : Interceptor {

    /**
     * If the package lookup throws or the version name is null (the !! throws), the error is
     * logged and only the app-version header is skipped; the remaining headers are still added.
     */
    private fun addPlatformHeaders(builder: Request.Builder): Request.Builder {
        return try {
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            builder.header("polarbear-app-version", version!!)
        } catch (e: Exception) {
            TBLog.e("PolarInterceptor", e.localizedMessage)
            builder
        }.header("polarbear-platform-version", Build.VERSION.SDK_INT.toString())
            .header("polarbear-platform", "Android")
            .header("polarbear-sdk-version", "3.0.2")
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(addPlatformHeaders(chain.request().newBuilder()).header("Authorization", token.get()).build())

        // Attempt to extract auth token and save it to the credential object
        val authHeader = extractAuthorization(response.headers)
        if (authHeader != null && authHeader.isNotEmpty() && authHeader != token.get()) {
            token.set(authHeader)
        }

        if (response.isSuccessful) {
            return response
        }

        // The response is not returned on failure, so its body is closed here to release the
        // connection before throwing.
        response.close()
        val status = ErrorStatus.from(response.code)

        when (status) {
            ErrorStatus.INVALID,
            ErrorStatus.UNAUTHORIZED,
            ErrorStatus.RATE_LIMITED,
            ErrorStatus.NOT_FOUND,
            ErrorStatus.SERVER_ERROR,
            ErrorStatus.UNAVAILABLE,
            ErrorStatus.FORBIDDEN,
            ErrorStatus.BRIDGE_SERVER_UNAVAILABLE,
            ErrorStatus.GENERIC -> {
                val message = "Error (" + response.code + "): $status for ${chain.request()}"
                throw PolarbearApiError(message, response.code)
            }
            else -> throw InternalApiError("Server returned unexpected status ($status) for: ${chain.request()}", response.code)
        }
    }

    private fun extractAuthorization(headers: Headers): String? {
        // The remapped header is read only when a plain Authorization header is absent.
        return headers["Authorization"] ?: headers["x-amzn-remapped-authorization"]
    }

    companion object
}
