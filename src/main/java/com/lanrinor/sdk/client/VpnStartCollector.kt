/*
 * Collects server lists and, on each emission, starts the VPN with the client's filtered servers,
 * credential and connection spec, then relays its status changes. Each state other than
 * pre-connecting marks the API service as succeeded, runs connectStatusBlock on the main
 * dispatcher and then notifies the client. Failures other than cancellation go to connectionError.
 */
package com.lanrinor.sdk.client

import com.lanrinor.pub.aidl.VpnConnectionStatus
import com.lanrinor.pub.aidl.VpnServerItem
import com.lanrinor.sdk.api.ApiService
import com.lanrinor.sdk.view.PolarCallback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

internal class VpnStartCollector(
    private val client: PolarbearVpnClient,
    private val callback: PolarCallback,
    private val apiService: ApiService
) : FlowCollector<List<VpnServerItem>> {
    override suspend fun emit(value: List<VpnServerItem>) {
        try {
            // The emitted list only triggers the start; the client's filtered servers are used.
            client.manager.startVpn(
                client.getFilteredServers(),
                client.credential.get(),
                client.connectionSpec,
            )
                .distinctUntilChanged()
                .collect { state ->
                    when (state) {
                        // PRE_CONNECTING is skipped, and distinctUntilChanged stops repeated equal
                        // states from being handled twice.
                        VpnConnectionStatus.PRE_CONNECTING -> return@collect

                        else -> {
                            client.apiServicePriorityQueue.requestSucceeded(apiService.name)

                            // withContext suspends until the main-thread block finishes, so
                            // statusUpdated runs only after it.
                            withContext(
                                Dispatchers.Main,
                                connectStatusBlock(
                                    client,
                                    state
                                )
                            )

                            client.statusUpdated(callback, state)
                        }
                    }
                }
        } catch (throwable: Throwable) {
            // Cancellation is not reported as a connection error, so a cancelled start stays
            // silent.
            if (throwable !is CancellationException) {
                client.connectionError(throwable, callback)
            }
        }
    }
}
