/*
 * Receives VPN status changes; the one-argument form passes false for needToStoreVpnState.
 */
package com.lanrinor.sdk.listener

import com.lanrinor.pub.aidl.VpnConnectionStatus

interface VpnStatusListener {
    fun onStatusChanged(status: VpnConnectionStatus, needToStoreVpnState: Boolean)

    fun onStatusChanged(status: VpnConnectionStatus) = onStatusChanged(status, false)
}
