package com.lanrinor.sdk.client

import com.lanrinor.pub.aidl.VpnConnectionStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards a status of a running connection to the listeners, which store it.
 */
internal fun connectStatusBlock(
    client: PolarbearVpnClient,
    result: VpnConnectionStatus
): suspend CoroutineScope.() -> Unit = {
    client.listeners.onStatusChanged(result, true)
}
