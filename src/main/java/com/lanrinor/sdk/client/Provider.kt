package com.lanrinor.sdk.client

import android.content.Context
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.security.crypto.MasterKeys
import com.lanrinor.sdk.api.ApiServicePriorityQueue
import com.lanrinor.sdk.api.PolarOkHttpClient
import com.lanrinor.sdk.api.PolarbearApi
import com.lanrinor.sdk.auth.Credential
import com.lanrinor.sdk.model.VpnConnectionSpec
import com.lanrinor.sdk.security.PinnedHostCertificateSet
import com.lanrinor.sdk.vpnservice.VpnConnection
import com.lanrinor.sdk.vpnservice.VpnObserver
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Provider {
  private const val TAG = "Provider"

  private const val TOKEN_KEY = "PolarVpnToken"

  /**
   * Starts with a pool that keeps no idle connections. api() swaps in the built client's pool, and
   * only client() calls made after that share it.
   */
  private var connectionPool = ConnectionPool(0, 1, TimeUnit.NANOSECONDS)

  /**
   * Public interface for getting a VpnClient.
   *
   * @param context result of getActivity or getApplicationContext
   * @param connectionSpec VpnConnectionSpec
   * @param partnerIdentifier client's string identifier
   * @return VpnClient
   */
  @JvmStatic
  fun client(
      context: Context,
      manager: VpnConnection,
      prefs: Credential,
      connectionSpec: VpnConnectionSpec,
      partnerIdentifier: String,
      useClientAuthentication: Boolean,
      apiServicePriorityQueue: ApiServicePriorityQueue,
  ): VpnClient {
    return PolarbearVpnClient(
        context,
        manager,
        prefs,
        connectionSpec,
        connectionPool,
        partnerIdentifier,
        useClientAuthentication,
        apiServicePriorityQueue,
    )
  }

  /**
   * Public interface for getting a Credential implementation which uses the androidx security
   * crypto library to persist auth token data in encrypted SharedPreferences.
   *
   * @param context result of getActivity or getApplicationContext
   * @return Credential backed by EncryptedSharedPreferences
   */
  @JvmStatic
  fun encryptedCredential(context: Context): Credential {
    return try {
      // The master key is built per SDK level: from AES256_GCM_SPEC on M and later, from a key
      // scheme before it.
      val mainKey: MasterKey =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MasterKey.Builder(context).setKeyGenParameterSpec(MasterKeys.AES256_GCM_SPEC).build()
          } else {
            @Suppress("DEPRECATION")
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
          }
      val prefs =
          EncryptedSharedPreferences.create(
              context,
              "Encrypted_Prefs",
              mainKey,
              EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
              EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
          )
      object : Credential {
        override fun clear() {
          // Removes every entry in "Encrypted_Prefs", not just the token. apply() writes
          // asynchronously.
          prefs.edit().clear().apply()
        }

        override fun get(): String {
          // A missing token reads as an empty string.
          return prefs.getString(TOKEN_KEY, "") ?: ""
        }

        override fun set(value: String) {
          prefs.edit().putString(TOKEN_KEY, value).apply()
        }
      }
    } catch (e: IOException) {
      // Both key and prefs failures become an unchecked RuntimeException, so callers get no
      // Credential at all.
      TBLog.e(TAG, e.message)
      throw RuntimeException(("Aborting due to catastrophic encryption failure:" + e.message).trimIndent())
    } catch (e: GeneralSecurityException) {
      TBLog.e(TAG, e.message)
      throw RuntimeException(("Aborting due to catastrophic encryption failure:" + e.message).trimIndent())
    }
  }

  /**
   * Public interface for getting a Credential implementation which keeps the auth token in memory
   * only, without any encryption.
   *
   * @return an insecure in-memory implementation of the Credential interface
   */
  @JvmStatic
  fun inMemoryCredential(): Credential {
    return object : Credential {
      /**
       * Held only in this object, so the token is gone when the process ends.
       */
      var authToken: String = ""

      override fun clear() {
        authToken = ""
      }

      override fun get(): String {
        return authToken
      }

      override fun set(newToken: String) {
        authToken = newToken
      }
    }
  }

  @JvmStatic
  fun vpnConnection(context: Context): VpnConnection {
    return VpnObserver(context)
  }

  fun api(
      credential: Credential,
      baseUrl: String,
      pinnedHostCertificateSet: PinnedHostCertificateSet?,
      certificateInputStream: InputStream?,
      context: Context,
      enableOkHttpRequestLogging: Boolean,
  ): PolarbearApi {
    val host =
        baseUrl
            .replaceFirst(Regex("^https?://"), "") // protocol
            .replace(Regex("/$"), "") // trailing slash
            .replace("/prod/polarbear", "") // API route
    // pinnedHostCertificateSet must be non-null despite its type, or this throws NullPointerException.
    val client =
        PolarOkHttpClient.builder(
                credential,
                host,
                pinnedHostCertificateSet!!,
                certificateInputStream,
                context,
                connectionPool,
                enableOkHttpRequestLogging,
            )
            .build()
    // Later client() and api() calls reuse this client's pool.
    connectionPool = client.connectionPool
    // Retrofit gets the unstripped hostname, so it needs a scheme and must end in "/".
    val retrofit =
        Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    return retrofit.create(PolarbearApi::class.java)
  }
}
