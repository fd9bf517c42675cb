/*
 * Verifies a TLS hostname in two stages: OkHttp's standard check against the session's certificate
 * must pass, and the hostname must also match an entry in a fixed set, either exactly or through a
 * wildcard entry. A failed verification is logged before false goes back to the TLS layer.
 */
package com.lanrinor.sdk.api

import com.lanrinor.sdk.client.TBLog
import okhttp3.internal.tls.OkHostnameVerifier
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

internal class PolarHostnameVerifier(
    private val okHostnameVerifier: OkHostnameVerifier,
    private val matchingHostNames: Set<String>
) : HostnameVerifier {

    private fun matchesAnyHostName(hostName: String): Boolean = matchingHostNames.any {
        hostNamesEqual(hostName, it) ||
                matchesWildcardHostName(hostName, it)
    }

    /**
     * Replaces the first label and its dot with a literal "*.", so "a.b.example" becomes
     * "*.b.example".
     */
    private fun toWildcardHostName(hostName: String) = Regex("^[^.]+\\.").replaceFirst(hostName, "*\\.")

    private fun hostNamesEqual(hostName: String, otherHostName: String) =
        hostName.trimEnd(*charArrayOf()) == otherHostName.trimEnd(*charArrayOf())

    /**
     * Requires more than two labels, so "b.example" is never turned into "*.example";
     * "a.b.example" matches only an entry written as "*.b.example".
     */
    private fun matchesWildcardHostName(
        hostName: String,
        matchingHostName: String
    ): Boolean = hostName.split(".").count() > 2 && hostNamesEqual(
        toWildcardHostName(hostName),
        matchingHostName
    )

    /**
     * apply logs when the combined result is false and returns the same Boolean unchanged.
     */
    override fun verify(hostNameToVerify: String, session: SSLSession): Boolean = (
            okHostnameVerifier.verify(hostNameToVerify, session) &&
                    matchesAnyHostName(hostNameToVerify)
            ).apply {
            if (!this) {
                TBLog.e("PolarHostnameVerifier","Could not verify hostname $hostNameToVerify")
            }
        }

    companion object
}
