/*
 * Thrown when a VPN call needs a connection that was never started.
 */
package com.lanrinor.sdk.vpnservice

class NullServiceConnectionException(message: String) : Exception(message)
