/*
 * Reports a status to the listeners, always flagged as not an automatic reconnect.
 */
package com.lanrinor.sdk.client

import com.lanrinor.pub.aidl.VpnConnectionStatus

internal suspend fun PolarbearVpnClient.notifyStatus(status: VpnConnectionStatus) {
    listeners.onStatusChanged(
        status = status,
        isAutomaticReconnect = false
    )
}
