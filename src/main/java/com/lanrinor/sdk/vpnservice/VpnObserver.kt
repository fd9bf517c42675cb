/*
 * Drives the tunnel service through start intents and reads its status from
 * PolarVpnService.status. startVpn remembers the servers, token and spec so that resume can
 * reconnect with them after hold. The last status string passed in is kept in the polar_vpn_state
 * preferences.
 */
package com.lanrinor.sdk.vpnservice

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.lanrinor.pub.aidl.VpnConnectionStatus
import com.lanrinor.pub.aidl.VpnServerItem
import com.lanrinor.sdk.model.VpnConnectionSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * Starts and stops the tunnel service and follows its status.
 */
class VpnObserver(context: Context) : VpnConnection {
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("polar_vpn_state", Context.MODE_PRIVATE)
    /**
     * Null before any start or hold; false after startVpn or resume, and true after hold.
     */
    private var held: Boolean? = null
    private var lastServers: List<VpnServerItem> = listOf()
    private var lastToken = ""
    private var lastSpec: VpnConnectionSpec? = null

    override val currentConnectionStatus: VpnConnectionStatus?
        get() = PolarVpnService.status.value

    /**
     * The permission check and the empty-server check each emit one status and end the flow
     * without starting the service.
     */
    override fun startVpn(servers: List<VpnServerItem>, token: String, spec: VpnConnectionSpec): Flow<VpnConnectionStatus> = flow {
        if (VpnService.prepare(context) != null) {
            emit(VpnConnectionStatus.NEEDS_VPN_PERMISSION)
            return@flow
        }
        if (servers.isEmpty()) {
            emit(VpnConnectionStatus.ERROR)
            return@flow
        }
        lastServers = servers
        lastToken = token
        lastSpec = spec
        held = false
        // Set before the service starts, so the followed flow begins from INITIALIZING rather than
        // from an earlier session's value.
        PolarVpnService.status.value = VpnConnectionStatus.INITIALIZING
        context.startService(PolarVpnService.connectIntent(context, servers, token, spec))
        emitAll(PolarVpnService.status.filterNotNull())
    }

    override fun stopVpn() {
        context.startService(Intent(context, PolarVpnService::class.java).setAction(PolarVpnService.ACTION_DISCONNECT))
    }

    /**
     * The hold argument is not used; this emits the current status once, or DISCONNECTED when
     * there is none.
     */
    override fun setHold(hold: Boolean): Flow<VpnConnectionStatus> =
        flowOf(currentConnectionStatus ?: VpnConnectionStatus.DISCONNECTED)

    override fun getHold(): Boolean? = held

    override fun hold() {
        held = true
        stopVpn()
    }

    override fun resume(loggingEnabled: Boolean) {
        // Without an earlier startVpn there is nothing to resume, so the call returns quietly.
        val spec = lastSpec ?: return
        spec.loggingEnabled = loggingEnabled
        held = false
        context.startService(PolarVpnService.connectIntent(context, lastServers, lastToken, spec))
    }

    override fun updateLoggingEnabled(loggingEnabled: Boolean) {
        val spec = lastSpec ?: throw NullServiceConnectionException("The VPN service was never started")
        spec.loggingEnabled = loggingEnabled
    }

    override fun persistConnectionStatus(status: String) {
        prefs.edit().putString("status", status).apply()
    }
}
