package com.lanrinor.sdk.vpnservice

import android.os.RemoteException
import com.lanrinor.pub.aidl.VpnConnectionStatus
import com.lanrinor.pub.aidl.VpnServerItem
import com.lanrinor.sdk.model.VpnConnectionSpec
import kotlinx.coroutines.flow.Flow

/**
 * The link between the client and the tunnel service.
 */
interface VpnConnection {
    val currentConnectionStatus: VpnConnectionStatus?

    fun startVpn(servers: List<VpnServerItem>, token: String, spec: VpnConnectionSpec): Flow<VpnConnectionStatus>

    fun stopVpn()

    /** Emits the current status once; the caller holds or resumes from it. */
    fun setHold(hold: Boolean): Flow<VpnConnectionStatus>

    fun getHold(): Boolean?

    fun hold()

    fun resume(loggingEnabled: Boolean)

    @Throws(RemoteException::class, NullServiceConnectionException::class)
    fun updateLoggingEnabled(loggingEnabled: Boolean)

    fun persistConnectionStatus(status: String)
}
