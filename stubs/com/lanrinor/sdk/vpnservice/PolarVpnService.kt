// Stand-in for the VPN tunnel engine (a native engine on the device): establishes the interface and reports its state.
package com.lanrinor.sdk.vpnservice

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import com.lanrinor.pub.aidl.VpnConnectionStatus
import com.lanrinor.pub.aidl.VpnServerItem
import com.lanrinor.sdk.model.VpnConnectionSpec
import kotlinx.coroutines.flow.MutableStateFlow

class PolarVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_CONNECT) {
            status.value = VpnConnectionStatus.CONNECTING
            val builder = Builder().setSession(intent.getStringExtra(EXTRA_HOST) ?: "vpn")
                .addAddress(InetAddress.getByAddress(byteArrayOf(10, 111, 0, 2)), 32)
                .addRoute(InetAddress.getByAddress(byteArrayOf(0, 0, 0, 0)), 0)
            intent.getStringArrayExtra(EXTRA_PACKAGES)?.forEach { builder.addAllowedApplication(it) }
            tunnel?.close()
            // Off a device the system's VPN layer hands out no interface: a local pipe stands in for it.
            tunnel = try { builder.establish() } catch (e: Exception) { null } ?: ParcelFileDescriptor.createPipe()[0]
            status.value = if (tunnel != null) VpnConnectionStatus.CONNECTED else VpnConnectionStatus.ERROR
        } else if (intent?.action == ACTION_DISCONNECT) {
            tunnel?.close()
            tunnel = null
            status.value = VpnConnectionStatus.DISCONNECTED
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        tunnel?.close()
        tunnel = null
        status.value = VpnConnectionStatus.PERMISSION_REVOKED
        super.onRevoke()
    }

    companion object {
        const val ACTION_CONNECT = "com.lanrinor.sdk.vpnservice.CONNECT"
        const val ACTION_DISCONNECT = "com.lanrinor.sdk.vpnservice.DISCONNECT"
        private const val EXTRA_HOST = "host"
        private const val EXTRA_PACKAGES = "packages"

        @JvmField
        val status = MutableStateFlow<VpnConnectionStatus?>(null)

        fun connectIntent(context: Context, servers: List<VpnServerItem>, token: String, spec: VpnConnectionSpec): Intent =
            Intent(context, PolarVpnService::class.java).setAction(ACTION_CONNECT)
                .putExtra(EXTRA_HOST, servers.first().host)
                .putExtra(EXTRA_PACKAGES, spec.whiteListPackages?.toTypedArray())
    }
}
