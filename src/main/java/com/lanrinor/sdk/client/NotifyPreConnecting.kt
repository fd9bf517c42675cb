/*
 * Reports the pre-connecting status through the client's listeners.
 */
package com.lanrinor.sdk.client

import com.lanrinor.pub.aidl.VpnConnectionStatus

internal suspend fun PolarbearVpnClient.notifyPreConnecting() {
    listeners.onStatusChanged(VpnConnectionStatus.PRE_CONNECTING)
}
