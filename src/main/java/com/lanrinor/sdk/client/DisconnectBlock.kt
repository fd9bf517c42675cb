/*
 * Builds a coroutine block that first reports the disconnect to analytics, then stops the VPN and
 * passes each emitted status to a DisconnectStatusCollector.
 */
package com.lanrinor.sdk.client

import com.lanrinor.sdk.analytics.PolarAnalyticsController
import com.lanrinor.sdk.analytics.PolarAnalyticsRepository
import com.lanrinor.sdk.view.PolarCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch

/**
 * The empty catch drops upstream errors from stopVpn, so collection simply ends without reporting
 * them.
 */
@Suppress("FunctionName")
internal fun disconnectBlock(
    disconnectFromException: Boolean,
    callback: PolarCallback,
    client: PolarbearVpnClient
): suspend CoroutineScope.() -> Unit = {
    PolarAnalyticsController.disconnect(
        disconnectFromException,
        PolarAnalyticsRepository(
            callback,
            client.persistenceUtility,
            client.apiServicePriorityQueue
        )
    )

    client.manager.stopVpn()
        .catch { }
        .collect(DisconnectStatusCollector(client))
}
