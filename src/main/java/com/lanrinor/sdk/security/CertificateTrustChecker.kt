/*
 * Builds an X509 trust manager whose trust anchors are only the certificates read from a stream,
 * then builds a TLSv1.2 socket factory around a given trust manager. The intended order is to call
 * buildCertificateCheckingTrustManager first and pass its result to getSSLSocketFactory. Parsed
 * certificates go into an empty in-memory KeyStore, which then initializes a TrustManagerFactory.
 * Before building the SSL context on older Android, the socket factory path may update the
 * security provider through Google Play services. Besides the log tag, the object keeps no state.
 */
package com.lanrinor.sdk.security

import android.content.Context
import android.os.Build
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.lanrinor.sdk.api.PolarbearSSLSocketFactory
import com.lanrinor.sdk.client.TBLog
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object CertificateTrustChecker {

    private const val TAG = "CertificateTrustChecker"

    /**
     * KeyStore.load(null) creates an empty, initialized store, and setCertificateEntry would throw
     * on a store that was never loaded; an IOException is wrapped in AssertionError because no
     * stream is read.
     */
    private fun createEmptyKeyStore(): KeyStore {
        try {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            keyStore.load(null)
            return keyStore
        } catch (e: IOException) {
            throw AssertionError(e)
        }
    }

    @Throws(GeneralSecurityException::class)
    fun buildCertificateCheckingTrustManager(trustedCertificatesInputStream: InputStream) : X509TrustManager {
        // Parse the trusted certificates from the stream.
        val certificateCollection = CertificateFactory.getInstance("X.509").generateCertificates(trustedCertificatesInputStream)
        // An empty collection is rejected up front instead of producing a trust manager that
        // accepts no server.
        if (certificateCollection.isEmpty()) {
            throw IllegalArgumentException("expected non-empty set of trusted certificates")
        }

        val keyStore = createEmptyKeyStore()
        // Aliases are the running index as a string, in stream order, so three certificates get
        // "0", "1" and "2" and none overwrites another.
        var alias = 0
        certificateCollection.forEach {
            val certificateAlias = Integer.toString(alias++)
            keyStore.setCertificateEntry(certificateAlias, it)
        }

        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, null)

        // Get the default trust manager
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Initializing with this keystore makes its certificate entries the only trust anchors,
        // instead of the platform's default CA set.
        trustManagerFactory.init(keyStore)

        val trustManagers = trustManagerFactory.trustManagers
        // The first trust manager is the one returned, so the factory must yield at least one and
        // it must be an X509TrustManager.
        if (trustManagers.isEmpty() || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException("Unexpected default trust managers:${trustManagers.contentToString()}")
        }

        return trustManagers[0] as X509TrustManager
    }

    @Throws(NoSuchAlgorithmException::class, KeyManagementException::class)
    fun getSSLSocketFactory(context: Context, trustManager: X509TrustManager) : SSLSocketFactory {
        // Below API 22, ProviderInstaller may update the security provider; both Play services
        // failures are only logged, and the context is still built with the existing provider.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                ProviderInstaller.installIfNeeded(context)
            } catch (e: GooglePlayServicesRepairableException) {
                TBLog.e(TAG, e.message)
            } catch (e: GooglePlayServicesNotAvailableException) {
                TBLog.e(TAG, e.message)
            }
        }

        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        val sslContext = SSLContext.getInstance("TLSv1.2")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        return PolarbearSSLSocketFactory(sslContext.socketFactory)
    }
}
