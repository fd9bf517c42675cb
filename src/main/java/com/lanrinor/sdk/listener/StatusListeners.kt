/*
 * Copy-on-write list of VPN status listeners that skips duplicates; getAll returns a snapshot that
 * later changes leave untouched.
 */
package com.lanrinor.sdk.listener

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
}
