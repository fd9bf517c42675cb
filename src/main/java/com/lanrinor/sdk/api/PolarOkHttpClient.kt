package com.lanrinor.sdk.api

import android.content.Context
import android.os.Build

import com.lanrinor.sdk.auth.Credential
import com.lanrinor.sdk.client.TBLog
import com.lanrinor.sdk.security.CertificateTrustChecker
import com.lanrinor.sdk.security.PinnedHostCertificateSet

import java.io.InputStream
import java.security.GeneralSecurityException
import java.util.concurrent.TimeUnit

import okhttp3.CertificatePinner
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.internal.tls.OkHostnameVerifier
import okhttp3.logging.HttpLoggingInterceptor

object PolarOkHttpClient {
    /**
     * Builds one pin per non-empty hash. A host mapped to null or to only empty strings gets no
     * pins, so it is not pin-checked at all.
     */
    private fun createCertificatePinner(certs: Map<String, Set<String>>): CertificatePinner {
        val builder: CertificatePinner.Builder = CertificatePinner.Builder()
        for (host in certs.keys) {
            val hashes = certs[host] ?: emptySet()

            for (hash in hashes) {
                if (hash.isNotEmpty()) {
                    builder.add(host, hash)
                }
            }
        }
        return builder.build()
    }

    /**
     * Creates an HTTP client builder which is pre-configured with certificate pinning and default headers
     * such as our server-required Authorization header
     *
     * @param holder                        a credential object holding our auth token
     * @param hostname                      host which must have at least two pins in the certificate set
     * @param certificateSet                PinnedHostCertificateSet containing hosts to pin and their corresponding backup certs
     * @param certificateInputStream        An InputStream containing the Root CA, created from an asset
     * @param context                       Android Context object (Application context to prevent leaks)
     * @param connectionPool                [okhttp3.ConnectionPool]. Used to share a connection pool across multiple OkHttpClient
     * instances.
     * @param enableOkHttpRequestLogging    boolean sets HTTP OkHttp3 interceptor logging
     * @return OkHttpClient.Builder         builder which can be chained before instantiating the client
     */
    @JvmStatic
    fun builder(
        holder: Credential,
        hostname: String,
        certificateSet: PinnedHostCertificateSet,
        certificateInputStream: InputStream?,
        context: Context,
        connectionPool: ConnectionPool,
        enableOkHttpRequestLogging: Boolean
    ): OkHttpClient.Builder {
        // Throws IllegalArgumentException unless the host has a primary pin plus at least one
        // backup, so a single certificate rotation cannot lock clients out.
        require(certificateSet.getPinCount(hostname) >= 2) {
            "Certificate set must contain hostname (or a superseding wildcard if hostname is of form x.y.z) " +
                    "and at least one backup pin."
        }

        // Pin certificates and verify hostnames against the pinned hosts
        val builder = OkHttpClient.Builder()
            .certificatePinner(createCertificatePinner(certificateSet.certificateSet))
            .hostnameVerifier(
                PolarHostnameVerifier(
                    OkHostnameVerifier, certificateSet.certificateSet.keys
                )
            )
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(true)
            .connectionPool(connectionPool)
            .addInterceptor(PolarbearInterceptor(holder, context))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .pingInterval(1, TimeUnit.SECONDS)

        // Added after PolarbearInterceptor, so it logs the request carrying the added headers.
        // BASIC logs only request and response lines, never header values such as Authorization.
        if (enableOkHttpRequestLogging) {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BASIC
            builder.addInterceptor(interceptor)
        }

        // When a root CA is supplied, trust it; devices below Android 5.1 additionally
        // get explicit connection specs enabling TLS 1.2
        if (certificateInputStream != null) {
            try {
                val trustManager =
                    CertificateTrustChecker.buildCertificateCheckingTrustManager(certificateInputStream)
                val sSLSocketFactory =
                    CertificateTrustChecker.getSSLSocketFactory(context, trustManager)
                // LOLLIPOP_MR1 is API 22. On 22 and up only the custom trust manager is installed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    builder.sslSocketFactory(sSLSocketFactory, trustManager)
                } else {
                    // Any failure in this older-device setup is only logged, and the builder is
                    // returned without the TLS 1.2 specs.
                    try {
                        builder.sslSocketFactory(sSLSocketFactory, trustManager)
                        val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2).build()
                        // Order is preference: TLS 1.2 first, then the compatible spec, then
                        // cleartext.
                        val specs: MutableList<ConnectionSpec> = mutableListOf(
                            cs,
                            ConnectionSpec.COMPATIBLE_TLS,
                            ConnectionSpec.CLEARTEXT
                        )
                        builder.connectionSpecs(specs)
                    } catch (exc: Exception) {
                        TBLog.e("PolarOkHttpClient", exc.localizedMessage)
                    }
                }
            } catch (e: GeneralSecurityException) {
                // Wraps the checked security failure, so callers get an unchecked RuntimeException
                // instead of a half-configured builder.
                throw RuntimeException(e)
            }
        }
        return builder
    }
}
