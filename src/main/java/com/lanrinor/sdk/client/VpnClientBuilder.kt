package com.lanrinor.sdk.client

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import com.lanrinor.sdk.api.ApiServicePriorityQueue
import com.lanrinor.sdk.auth.Credential
import com.lanrinor.sdk.model.VpnConnectionSpec
import com.lanrinor.sdk.security.PinnedHostCertificateSet
import com.lanrinor.sdk.vpnservice.VpnConnection

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.Vector
import java.util.concurrent.TimeUnit

import okhttp3.CertificatePinner

/**
 * Builds a VpnClient given certain values.
 *
 * @constructor Creates an instance of this builder with a specific context.
 *
 * @property context a context for building the VpnClient.
 * Will be converted to an application context.
 */
class VpnClientBuilder(context: Context) {
    /**
     * Only the application context is kept, so the builder never holds on to an Activity passed to
     * the constructor.
     */
    private val context = context.applicationContext
    private val connectionSpec = VpnConnectionSpec()
    private val hostCertificateBuilder = PinnedHostCertificateSet()
    private var partnerName: String? = null
    private var hostName: String? = null
    /**
     * This is assigned only inside build(), so it must not be read before build() has run.
     */
    private lateinit var apiServicePriorityQueue: ApiServicePriorityQueue
    private var manager: VpnConnection? = null
    private var client: VpnClient? = null
    private var token: Credential? = null
    private var clientCredential: Credential? = null
    private var certificateInputStream: InputStream? = null
    /**
     * Defaults are request logging off and analytics on, with no client-defined values.
     */
    private var enableOkHttpRequestLogging = false
    private var enableAnalytics = true
    private var clientValuesAnalytics: Map<String, Any?> = emptyMap()

    init {
        // An Activity passed as the context doubles as the configuration activity.
        if (context is Activity) {
            // Only the Activity's class name is stored, so a later setConfigActivity call replaces
            // it.
            setConfigActivity(context)
        }
    }

    /**
     * In order to allow the VpnService to always show the default notification even when logged out, this
     * function can be invoked.
     *
     * @return This builder, so more builder methods can be chained.
     */
    fun alwaysShowDefaultNotification(): VpnClientBuilder {
        connectionSpec.setAlwaysShowDefaultNotification()
        return this
    }

    /**
     * Constructs a new VpnClient object with the provided configuration.
     *
     * @return an instance of [VpnClient]
     */
    @Throws(IllegalArgumentException::class)
    fun build(): VpnClient {
        // Ensure we have a host name and at least two SPKI pins.
        require(!(hostName.isNullOrEmpty() || hostCertificateBuilder.getPinCount(hostName!!) < 2)) {
            "Please provide a hostname and implement " +
                    "certificate pinning using VpnClientBuilder#setHostname. " +
                    "At least one backup pin is required."
        }

        // Require a partner name.
        require(!(partnerName.isNullOrEmpty())) {
            "Please provide a valid partner name."
        }

        // Require a configuration activity.
        requireNotNull(connectionSpec.configActivity) {
            "Please specify a Launch Activity by using PolarbearClient.Builder#setConfigActivity," +
                    " or by supplying an Activity in the Builder's constructor."
        }

        // Handling the case for blue bear API failover: pin the fallback hosts to the bundled root certificates.
        if (connectionSpec.useFallbackApi) {
            val fallbackCertList = arrayListOf(
                    "certificates/AmazonRootCA1.pem",
                    "certificates/AmazonRootCA2.pem",
                    "certificates/AmazonRootCA3.pem",
                    "certificates/AmazonRootCA4.pem",
                    "certificates/BaltimoreCyberTrustCA.pem",
                    "certificates/SFSRootCAClass2.pem",
                    "certificates/SFSRootCAG2.pem")
            try {
                // A Vector is used because SequenceInputStream takes an Enumeration, which
                // Vector.elements() supplies.
                val inputStreamList: Vector<BufferedInputStream> = Vector()
                try {
                    fallbackCertList.map {
                        inputStreamList.add(BufferedInputStream(context.assets.open(it)))
                    }
                } catch (ex: IOException) {
                    inputStreamList.forEach { stream -> runCatching { stream.close() } }
                    throw ex
                }
                // SequenceInputStream reads the opened PEM files back to back as one stream, so
                // generateCertificates parses every bundled certificate in a single pass.
                val certInputStream = SequenceInputStream(inputStreamList.elements())
                val certFactory = CertificateFactory.getInstance("X.509")
                try {
                    val bbCertificates: Collection<Certificate> = certFactory.generateCertificates(certInputStream)
                    bbCertificates.map {
                        // Every parsed certificate is pinned for both fallback hosts. Seven files
                        // holding one certificate each give seven pins per host.
                        hostCertificateBuilder.add("fallback-api-one.example",
                                CertificatePinner.pin(it))
                        hostCertificateBuilder
                                .add("fallback-api-two.example",
                                        CertificatePinner.pin(it))
                    }
                } catch (e: Exception) {
                    // A parse failure is only logged and build() goes on, so the fallback hosts
                    // may end up with no pins from this block.
                    TBLog.e(TAG, e.localizedMessage)
                } finally {
                    // Closing the sequence stream also closes every asset stream it still holds.
                    certInputStream.close()
                }
            } catch (ex: IOException) {
                // If any bundled certificate asset fails to open, the IOException is rethrown
                // unchecked and build() does not return a client.
                throw RuntimeException(ex)
            }
        }

        // Fetch/Initialize components needed for a VpnClient
        token = Provider.encryptedCredential(context)
        // This is recorded before the in-memory substitute is chosen, so the client can tell
        // whether the caller supplied its own credential storage.
        val hasClientCredential = clientCredential != null
        val credential = clientCredential ?: Provider.inMemoryCredential()

        //Instantiate APIServicePriorityQueue object
        apiServicePriorityQueue = ApiServicePriorityQueue()
        // hostName is non-null here because the require check at the top of build() already
        // rejected null or empty values. The pin set passed in also holds any fallback pins added
        // above.
        apiServicePriorityQueue.configureBaseApiService(hostName!!, credential,
                hostCertificateBuilder, certificateInputStream, context, enableOkHttpRequestLogging)
        if (connectionSpec.useFallbackApi) {
            // This runs after the base service is configured, and it gets the same credential, pin
            // set, certificate stream and logging flag.
            apiServicePriorityQueue.enableBlueBear(credential, hostCertificateBuilder,
                    certificateInputStream, context, enableOkHttpRequestLogging)
        }

        // A connection created by an earlier build() call is kept in the builder and reused by
        // later builds.
        if (manager == null) {
            manager = Provider.vpnConnection(context)
        }
        val vpnClient = client ?: Provider.client(context, manager!!, token!!,
                connectionSpec, partnerName!!, hasClientCredential, apiServicePriorityQueue)
        // This is applied on every build, so with no enableAnalytics call analytics is enabled
        // with an empty value map.
        @Suppress("UNCHECKED_CAST")
        vpnClient.enableAnalytics(enableAnalytics, clientValuesAnalytics as Map<String, Any>)
        return vpnClient
    }

    /**
     * Sets the value for initialization and analytics.
     *
     * @param[enableAnalytics] Use this to enable/disable analytics.
     * @param[clientValuesAnalytics] A map with client defined key-values.
     * @return This builder, so more builder methods can be chained.
     */
    fun enableAnalytics(enableAnalytics: Boolean, clientValuesAnalytics: Map<String, Any?>):
            VpnClientBuilder {
        this.enableAnalytics = enableAnalytics
        // The caller's map is stored as given and passed to the client at build time.
        this.clientValuesAnalytics = clientValuesAnalytics
        return this
    }

    /**
     * Enables or disables the kill switch on the VPN.
     *
     * @param[enableKillSwitch] Use this to enable/disable kill switch.
     * @return This builder, so more builder methods can be chained.
     */
    fun enableKillSwitch(enableKillSwitch: Boolean): VpnClientBuilder {
        connectionSpec.enableKillSwitch = enableKillSwitch
        return this
    }

    /**
     * Enables or disables obfuscation of the VPN traffic.
     *
     * @param[enableObfuscation] Use this to enable/disable Obfuscation.
     * @return This builder, so more builder methods can be chained.
     */
    fun enableObfuscation(enableObfuscation: Boolean): VpnClientBuilder {
        connectionSpec.enableObfuscation = enableObfuscation
        return this
    }

    /**
     * Enable/disable OkHttp logging.
     *
     * @param enableOkHttpRequestLogging
     * @return This builder, so more builder methods can be chained.
     */
    fun enableOkHttpRequestLogging(enableOkHttpRequestLogging: Boolean): VpnClientBuilder {
        this.enableOkHttpRequestLogging = enableOkHttpRequestLogging
        return this
    }

    /**
     * Sets the BroadcastReceiver class whose name is passed on to the connection spec.
     *
     * @param[broadcastReceiver] supplied as:
     *  {BROADCAST_RECEIVER}::class.java
     * @return This builder, so more builder methods can be chained.
     */
    fun setBundleBroadcastReceiver(broadcastReceiver: Class<out BroadcastReceiver>):
            VpnClientBuilder {
        connectionSpec.setBroadcast(broadcastReceiver.name)
        return this
    }

    /**
     * Set the client credential storage system. When null, an in-memory credential is used.
     *
     * @param[clientCredential] a class that implements [Credential].
     * @return This builder, so more builder methods can be chained.
     */
    fun setClientCredential(clientCredential: Credential?): VpnClientBuilder {
        this.clientCredential = clientCredential
        return this
    }

    /**
     * Sets the Activity that will be used as the configuration activity.
     *
     * @param[activityClass] the Activity instance whose class will be used.
     * @return This builder, so more builder methods can be chained.
     */
    fun <T : Activity> setConfigActivity(activityClass: T?): VpnClientBuilder {
        // A null argument throws IllegalArgumentException with this message.
        requireNotNull(activityClass) { "Config activity class must not be null" }
        // javaClass gives the runtime class, so a subclass instance records the subclass name.
        connectionSpec.configActivity = activityClass.javaClass.name
        return this
    }

    /**
     * Sets the Activity that will be used as the configuration activity.
     *
     * @param[activityClass] the Activity that will take the user
     * to configure the VPN credentials.
     * @return This builder, so more builder methods can be chained.
     */
    fun setConfigActivity(activityClass: Class<out Activity>): VpnClientBuilder {
        connectionSpec.configActivity = activityClass.name
        return this
    }

    /**
     * Sets the certificate pinning SPKI certificates for the provided hostname.
     *
     * @param[hostname] The formatted hostname. Protocol is optional and defaults to https, but
     * port is not required.
     * @param[spkiPins] The SPKI pins to check the provided hostname against. A minimum of two
     * pins is required.
     * @return This builder, so more builder methods can be chained.
     */
    fun setHostname(hostname: String, vararg spkiPins: String): VpnClientBuilder {
        // Ensure the stored hostname ends with a '/'
        var formattedHostname = hostname
        if (!hostname.endsWith("/")) {
            formattedHostname += "/"
        }
        this.hostName = formattedHostname

        val serverNoProtocol = Regex("^https?://").replaceFirst(formattedHostname, "")
        val trimmedHostName = serverNoProtocol.replace("/$".toRegex(), "")
        hostCertificateBuilder.add(trimmedHostName, *spkiPins)
        return this
    }

    /**
     * Enables or disables logging from the library.
     *
     * @param[loggingEnabled] Use this to enable/disable logging.
     * @return This builder, so more builder methods can be chained.
     */
    fun setLoggingEnabled(loggingEnabled: Boolean): VpnClientBuilder {
        connectionSpec.loggingEnabled = loggingEnabled
        return this
    }

    /**
     * Set the maximum number of connection attempts the VPN may make.
     *
     * @param[maximumConnectionAttempts] The maximum number of attempts.
     * @return This builder, so more builder methods can be chained.
     */
    fun setMaximumConnectionAttempts(maximumConnectionAttempts: Int): VpnClientBuilder {
        connectionSpec.maxConnectionAttempts = maximumConnectionAttempts
        return this
    }

    /**
     * Set the duration of time the VPN client can be inactive before it goes into a disconnected
     * state.
     *
     * @param[networkInactivityTimeout] The amount of time the VPN client would like to go without connectivity.
     * @param[timeUnit] The unit of time of the timeout such as seconds, minutes, hours
     * @return This builder, so more builder methods can be chained.
     * @throws[IllegalArgumentException] if the provided timeout is less than 30 seconds.
     */
    fun setNetworkInactivityTimeout(networkInactivityTimeout: Int, timeUnit: TimeUnit): VpnClientBuilder {
        // TimeUnit.toSeconds truncates, so 29999 milliseconds becomes 29 and is rejected, while 1
        // minute becomes 60 and passes. A value of exactly 30 seconds is accepted.
        val timeoutInSeconds = timeUnit.toSeconds(networkInactivityTimeout.toLong())
        if (timeoutInSeconds < 30) {
            throw IllegalArgumentException("Timeout must be greater than 30 seconds.")
        }
        connectionSpec.networkInactivityTimeout = timeoutInSeconds
        return this
    }

    /**
     * Sets the name of the partner.
     *
     * @param[partnerName] The name of the partner.
     * @return This builder, so more builder methods can be chained.
     */
    fun setPartnerName(partnerName: String): VpnClientBuilder {
        this.partnerName = partnerName
        return this
    }

    /**
     * Set to true if you would like the VPN to attempt to reconnect using another API location
     * should set hostnames fail or otherwise be unresponsive.
     *
     * @param[useFallbackApi] true to enable a failover hostname to retry VPN connection.
     * @return This builder, so more builder methods can be chained.
     */
    fun useFallbackApi(useFallbackApi: Boolean): VpnClientBuilder {
        connectionSpec.useFallbackApi = useFallbackApi
        return this
    }

    /** Custom notification (Android O) **/

    /**
     * Optional value to be used to overload the notificationId value to be used for the default
     * notification of the VPN service.
     *
     * @param[notificationId] The custom ID supplied by the client application.
     * @return This builder, so more builder methods can be chained.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @RequiresApi(Build.VERSION_CODES.O)
    fun withCustomNotification(notificationId: Int): VpnClientBuilder {
        connectionSpec.notificationId = notificationId
        return this
    }

    /**
     * Optionally set actions for the Status column of the notification action interface.
     *
     * @param[actions] This defines the actions that the user can take on the onscreen column.
     * @return This builder, so more builder methods can be chained.
     */
    fun withNotificationAction(actions: VpnConnectionSpec.NotificationAction?): VpnClientBuilder {
        connectionSpec.setNotificationAction(actions)
        return this
    }

    /**
     * Optionally set the messages for the Status column of the notification.
     *
     * @param[messages] This defines the messages on the onscreen notifications.
     * @return This builder, so more builder methods can be chained.
     */
    fun withNotificationStatus(messages: VpnConnectionSpec.NotificationStatus?): VpnClientBuilder {
        // A null argument throws NullPointerException here even though the parameter type is
        // nullable.
        connectionSpec.setNotificationStatuses(messages!!)
        return this
    }

    /**
     * Enable VPN protection for a set of applications.
     *
     * @param[whitelistPackageNames] A set of packageNames for the system to route through the vpn.
     * @return This builder, so more builder methods can be chained.
     */
    fun withWhitelistEnabled(whitelistPackageNames: Set<String>): VpnClientBuilder {
        // An empty set is logged and ignored, which leaves any whitelist set by an earlier call in
        // place.
        if (whitelistPackageNames.isEmpty()) {
            TBLog.w(TAG, "Supplied application whitelist of size " + whitelistPackageNames.size +
                    ", ignoring")
        } else {
            connectionSpec.whiteListPackages = whitelistPackageNames
        }
        return this
    }

    companion object {
        // Tag for logging
        private const val TAG = "VpnClientBuilder"
    }
}
