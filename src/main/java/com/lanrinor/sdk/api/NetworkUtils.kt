/*
 * Classifies the device's current connection as "wifi", "cellular" or "unknown". Wi-Fi is checked
 * first through WifiManager; otherwise ConnectivityManager is asked for a network with a cellular
 * transport and internet capability, using the active network on API 23 and later and scanning all
 * networks on older versions. Any exception results in "unknown".
 */
package com.lanrinor.sdk.api

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build

@SuppressLint("MissingPermission")
object NetworkUtils {
    /**
     * Counts as connected only when Wi-Fi is enabled and connectionInfo reports a network id other
     * than -1, the value WifiManager uses when no network is joined.
     */
    private fun isWifiConnected(context: Context): Boolean {
        val manager: WifiManager? =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        return manager != null && manager.isWifiEnabled && manager.connectionInfo.networkId != -1
    }

    fun getTypeOfNetwork(context: Context): String {
        // Catching Throwable turns any failure, such as a SecurityException from a missing
        // permission, into "unknown" instead of propagating it.
        return try {
            if (isWifiConnected(context)) {
                return "wifi"
            }
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return "unknown"
            // activeNetwork only exists from API 23, so older versions check every network and
            // return on the first cellular one with internet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val capabilities = connMgr.getNetworkCapabilities(connMgr.activeNetwork)
                if (capabilities != null &&
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return "cellular"
                }
            } else {
                connMgr.allNetworks.forEach { network ->
                    val capabilities = connMgr.getNetworkCapabilities(network)
                    if (capabilities != null &&
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        // forEach is inline, so this return leaves getTypeOfNetwork directly
                        // rather than just the lambda.
                        return "cellular"
                    }
                }
            }
            "unknown"
        } catch (_: Throwable) {
            "unknown"
        }
    }
}
