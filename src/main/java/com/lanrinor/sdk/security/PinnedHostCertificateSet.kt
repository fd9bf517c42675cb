package com.lanrinor.sdk.security

import java.util.HashMap

/**
 * Maps a hostname or a "*.domain" wildcard to its pins. Repeated add calls merge into the same
 * set, and duplicate pins collapse.
 */
class PinnedHostCertificateSet {

    val certificateSet: MutableMap<String, MutableSet<String>> = HashMap()

    fun add(hostname: String, vararg pins: String): PinnedHostCertificateSet {
        // Throws IllegalArgumentException for an empty hostname or no pins. The method returns
        // this so calls can be chained.
        require(hostname.isNotEmpty() && pins.isNotEmpty()) { "Please supply a hostname and pin(s)." }

        if (pins.isNotEmpty() &&
                !certificateSet.containsKey(hostname)) {
            certificateSet[hostname] = mutableSetOf()
        }
        for (pin in pins) {
            certificateSet[hostname]?.add(pin)
        }
        return this
    }

    fun getPinCount(target: String): Int {
        var pinCount = 0
        // Remove the protocol and a trailing slash from the given target.
        val targetHostname = target.replaceFirst("^https?://".toRegex(), "").replace("/$".toRegex(), "")
        // Check how many pins are defined per hostname for this specific target.
        if (certificateSet.keys.contains(targetHostname)) {
            pinCount += certificateSet[targetHostname]?.size ?: 0
        }
        // Convert "targetHostname" to a wildcard string, e.g. www.google.com => *.google.com
        val targetHostnameAsWildcard = targetHostname.replaceFirst("^[^.]+\\.".toRegex(), "*\\.")
        // Check if we have a certificate set for any subdomain.
        if (targetHostname.split(".").toTypedArray().size > 2 &&
                certificateSet.keys.contains(targetHostnameAsWildcard)) {
            pinCount += certificateSet[targetHostnameAsWildcard]?.size ?: 0
        }
        return pinCount
    }
}
