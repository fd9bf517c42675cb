/*
 * Builds a coroutine block that forwards a status to the client's listeners, passing false as the
 * second argument.
 */
package com.lanrinor.sdk.client

import com.lanrinor.pub.aidl.VpnConnectionStatus
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal fun disconnectStatusBlock(
    client: PolarbearVpnClient,
    result: VpnConnectionStatus
): suspend CoroutineScope.() -> Unit = {
    client.listeners.onStatusChanged(result, false)
}
