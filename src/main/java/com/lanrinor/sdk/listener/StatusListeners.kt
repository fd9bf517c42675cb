package com.lanrinor.sdk.listener

import com.lanrinor.pub.aidl.VpnConnectionStatus
import java.util.concurrent.CopyOnWriteArrayList

class StatusListeners {
    private val listeners = CopyOnWriteArrayList<VpnStatusListener>()

    fun add(listener: VpnStatusListener) {
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: VpnStatusListener) {
        listeners.remove(listener)
    }

    fun getAll(): MutableList<VpnStatusListener> = ArrayList(listeners)

    fun onStatusChanged(status: VpnConnectionStatus, isAutomaticReconnect: Boolean = false) {
        for (l in listeners) {
            l.onStatusChanged(status, isAutomaticReconnect)
        }
    }
}
