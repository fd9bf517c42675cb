/*
 * Carries an optional error and an optional VPN status as one Serializable payload.
 */
package com.lanrinor.sdk.client

import com.lanrinor.pub.aidl.VpnConnectionStatus
import java.io.Serializable

/**
 * Both fields default to null, so either or both may be absent.
 */
class PolarbearBroadcastMessage(
    val throwable: Throwable? = null,
    val vpnConnectionStatus: VpnConnectionStatus? = null
) : Serializable
