/*
 * Wraps another SSL socket factory so that each socket it makes allows only TLS 1.2 and 1.3. Every
 * createSocket overload delegates and then passes the result through enableTls. Cipher-suite
 * queries go straight to the delegate.
 */
package com.lanrinor.sdk.api

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Hands out sockets of the given factory with TLS 1.2 (and 1.3 where there) turned on.
 */
class PolarbearSSLSocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    private fun enableTls(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // Keeps only those supported protocols that are one of the two allowed: a socket
            // supporting TLSv1, TLSv1.2 and TLSv1.3 ends with TLSv1.2 and TLSv1.3 enabled. Non-SSL
            // sockets are returned unchanged.
            socket.enabledProtocols = socket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
        }
        return socket
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTls(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTls(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTls(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTls(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTls(delegate.createSocket(address, port, localAddress, localPort))
}
