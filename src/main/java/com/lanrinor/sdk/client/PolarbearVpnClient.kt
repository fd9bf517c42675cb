/*
 * Wraps an HTTP API and a VPN tunnel controller behind one client: account, server-list and usage
 * requests run as coroutines on a private SupervisorJob scope, and each connect request turns a
 * server-list response into a started tunnel. A connect call first fetches candidate servers for a
 * country, a region or the closest location. connect() then checks the user account, stores the
 * VPN token in the Credential, saves the servers and collects the tunnel's status flow. Each
 * status goes through statusUpdated to the listeners on the main thread, to the PolarCallback and
 * to analytics; this client is itself a listener and persists state and sends broadcasts.
 * Per-service success and failure are reported to the ApiServicePriorityQueue, and errors go
 * through dispatchError or connectionError. The pending connect job sits in a companion-object
 * field, so every instance shares it and a new connect cancels the previous one.
 */
package com.lanrinor.sdk.client

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException

import com.lanrinor.pub.aidl.VpnConnectionStatus
import com.lanrinor.pub.aidl.VpnServerItem
import com.lanrinor.sdk.analytics.PolarAnalyticsController
import com.lanrinor.sdk.analytics.PolarAnalyticsRepository
import com.lanrinor.sdk.analytics.PolarAnalyticsStatus
import com.lanrinor.sdk.api.ApiServicePriorityQueue
import com.lanrinor.sdk.auth.Credential
import com.lanrinor.sdk.error.AccountStatusError
import com.lanrinor.sdk.error.ApiError
import com.lanrinor.sdk.error.ErrorStatus
import com.lanrinor.sdk.error.PolarbearApiError
import com.lanrinor.sdk.listener.StatusListeners
import com.lanrinor.sdk.listener.VpnStatusListener
import com.lanrinor.sdk.model.AccountStatus
import com.lanrinor.sdk.model.Connectable
import com.lanrinor.sdk.model.Country
import com.lanrinor.sdk.model.PolarJsonToken
import com.lanrinor.sdk.model.RatingAnalyticEvent
import com.lanrinor.sdk.model.Region
import com.lanrinor.sdk.model.RegionResponse
import com.lanrinor.sdk.model.VpnConnectionSpec
import com.lanrinor.sdk.persistence.PersistenceUtility
import com.lanrinor.sdk.view.PermissionResultReceiver
import com.lanrinor.sdk.view.PolarCallback
import com.lanrinor.sdk.view.VpnPermissionActivity
import com.lanrinor.sdk.vpnservice.NullServiceConnectionException
import com.lanrinor.sdk.vpnservice.VpnConnection

import java.io.IOException
import java.util.Arrays

import javax.net.ssl.SSLPeerUnverifiedException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry

import okhttp3.ConnectionPool

/**
 * Encapsulates functionality for an API call to PolarBear, and also VPN functionality.
 */
@FlowPreview
class PolarbearVpnClient internal constructor(
    private val context: Context,
    internal val manager: VpnConnection,
    internal val credential: Credential,
    internal val connectionSpec: VpnConnectionSpec,
    private val connectionPool: ConnectionPool,
    partnerIdentifier: String,
    private val useClientAuthentication: Boolean,
    internal val apiServicePriorityQueue: ApiServicePriorityQueue
) : VpnClient, VpnStatusListener {

    /**
     * Holds the servers from the last region response that connect() accepted. getFilteredServers
     * reads it, and retryLastConnection does nothing while it is empty.
     */
    private var currentServers = listOf<VpnServerItem>()
    /**
     * No dispatcher is given, so launched coroutines run on Dispatchers.Default. They switch to
     * Main only for listener and callback calls. SupervisorJob keeps one failed request from
     * cancelling the other coroutines in the scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob())
    /**
     * Set by each connect entry point before its request, and read in statusUpdated to decide
     * whether CONNECTED also triggers onConnectedFastest.
     */
    private var connectFastest = false
    /**
     * Starts true when the host app authenticates by itself; otherwise it becomes true after
     * authenticate succeeds. clearAuthentication resets it.
     */
    internal var isAuthenticated = false
    internal val persistenceUtility: PersistenceUtility = PersistenceUtility(context)
    /**
     * Taken from the region id of the last accepted response and handed to onConnectedFastest.
     */
    internal var currentConnectableId: Int? = null
    internal val partnerName: String
    /**
     * Registered first with this client itself, so persistence and broadcasts in onStatusChanged
     * run along with the app's listeners.
     */
    internal val listeners = StatusListeners()
    /**
     * Receives the result of the system VPN permission screen. statusUpdated stores the current
     * callback in it before starting the permission activity.
     */
    private val permissionReceiver: PermissionResultReceiver

    init {

        TBLog.d(TAG, "TB SDK Version Number - 3.0.2")
        TBLog.d(TAG, "Android Device - ${Build.DEVICE}")
        TBLog.d(TAG, "Android Product - ${Build.PRODUCT}")
        val androidVersion = Build.VERSION.SDK_INT
        TBLog.d(TAG, "Android Version - $androidVersion")
        TBLog.d(TAG, "Device Manufacturer - ${Build.MANUFACTURER}")
        TBLog.d(TAG, "Device Model - ${Build.MODEL}")
        TBLog.d(TAG, "Device Board - ${Build.BOARD}")
        TBLog.d(TAG, "Release Build - true")

        // SUPPORTED_ABIS exists only from Lollipop on; older devices only report the single
        // CPU_ABI field.
        if (androidVersion >= Build.VERSION_CODES.LOLLIPOP) {
            TBLog.d(TAG, "Android Supported ABIs - ${Arrays.toString(Build.SUPPORTED_ABIS)}")
        }
        else {
            TBLog.d(TAG, "Android CPU ABI - ${Build.CPU_ABI}")
        }

        this.partnerName = partnerIdentifier
        this.listeners.add(this)
        // Built on the main looper, so the permission result is handled where listeners expect to
        // be called.
        val handler = Handler(Looper.getMainLooper())

        // A granted permission sends PRE_CONNECTING and then reruns the last connection with the
        // stored callback. A refused one sends PERMISSION_REVOKED and then DISCONNECTED, and does
        // not retry.
        this.permissionReceiver = object : PermissionResultReceiver(handler) {
            public override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                for (l in getStatusListeners()) {
                    if (resultCode == Activity.RESULT_OK) {
                        l.onStatusChanged(VpnConnectionStatus.PRE_CONNECTING)
                    }
                    else {
                        l.onStatusChanged(VpnConnectionStatus.PERMISSION_REVOKED)
                        l.onStatusChanged(VpnConnectionStatus.DISCONNECTED)
                    }
                }

                // callback is null until statusUpdated has seen NEEDS_VPN_PERMISSION, so without
                // that status a grant only produces the PRE_CONNECTING notice.
                if (resultCode == Activity.RESULT_OK) {
                    callback?.let { retryLastConnection(it) }
                }
            }
        }

        // With client-side authentication the credential is supplied from outside, so the client
        // counts as authenticated from the start and authenticate() becomes a no-op.
        if (useClientAuthentication) {
            this.isAuthenticated = true
        }
    }

    /**
     * Toggles between holding and resuming the tunnel. The action runs only for values from
     * manager.setHold that equal CONNECTED; any other value is logged and skipped.
     */
    override fun setHold(holdOn: Boolean) {
        coroutineScope.launch (CoroutineExceptionHandler { _, throwable ->
            TBLog.e(TAG, "Exception setting vpn hold - ${throwable.message}")
        }) {

            // Errors from the status flow are logged by catch and end the flow. The exception
            // handler on launch covers anything thrown outside it.
            manager.setHold(holdOn)
                .catch { t ->
                    t.printStackTrace()
                    TBLog.e(TAG, "Exception setting vpn hold - ${t.message}")
                }
                .collect { value ->

                    if (value != VpnConnectionStatus.CONNECTED) {
                        TBLog.w(TAG, "Application tried to pause vpn, but vpn is not in a connected state. " +
                                "Ignoring request.")
                        return@collect
                    }

                    // Listeners see AUTHENTICATING for the duration of the hold or resume and NONE
                    // afterwards, whatever the outcome.
                    withContext(Dispatchers.Main) {
                        for (l in getStatusListeners()) {
                            l.onStatusChanged(VpnConnectionStatus.AUTHENTICATING)
                        }
                    }

                    try {
                        // getHold is nullable; only an explicit true counts as held, so a null or
                        // false value leads to hold().
                        if (manager.getHold() == true) {
                            TBLog.d(TAG, "Attempting to resume vpn connection.")
                            val prepIntent = VpnPermissionActivity.prepareVpnService(context)

                            // A non-null intent means the VPN permission is not granted, in which
                            // case the tunnel stays held and no prompt is shown here.
                            if (prepIntent == null) {
                                manager.resume(connectionSpec.loggingEnabled)
                            }
                        }
                        else {
                            TBLog.d(TAG, "Holding vpn connection.")
                            manager.hold()
                        }
                    }
                    catch (e: Exception) {
                        TBLog.e(TAG, "Exception - ${e.message ?: "<none>"}")
                    }
                    finally {
                        // Runs after both success and a caught exception, so listeners never stay
                        // on AUTHENTICATING.
                        withContext(Dispatchers.Main) {
                            for (l in getStatusListeners()) {
                                l.onStatusChanged(VpnConnectionStatus.NONE)
                            }
                        }
                    }
                }
        }
    }

    /**
     * Both values go to the shared analytics controller, so they apply to every client instance.
     */
    override fun enableAnalytics(enableAnalytics: Boolean, clientValues: Map<String, Any>) {
        PolarAnalyticsController.setClientValues(clientValues)
        PolarAnalyticsController.analyticsEnabled = enableAnalytics
    }

    override fun authenticate(token: String, cb: PolarCallback) {
        // Applications that authenticate on their own side never authenticate through the SDK.
        if (!useClientAuthentication) {
            // Any failure, including a failed request, reaches dispatchError, and cb.onSuccess is
            // not called.
            coroutineScope.launch (CoroutineExceptionHandler { _, throwable ->
                dispatchError(throwable, cb)
            }) {
                val apiService = apiServicePriorityQueue.currentApiService
                // The response body text becomes the stored credential, or an empty string when
                // there is no body. The service is then marked as having succeeded.
                credential.set(apiService.polarbearApi.authenticate("${apiService.url}token", PolarJsonToken(token, partnerName))?.string().orEmpty())
                isAuthenticated = true
                apiServicePriorityQueue.requestSucceeded(apiService.name)

                withContext(Dispatchers.Main) {
                    cb.onSuccess(true)
                }
            }
        }
    }

    /**
     * Updates the stored spec first so later startVpn calls carry the flag, then tells the running
     * service. The running-service call can throw the declared exceptions.
     */
    @Throws(NullServiceConnectionException::class, RemoteException::class)
    override fun updateLoggingEnabled(loggingEnabled: Boolean) {
        connectionSpec.loggingEnabled = loggingEnabled
        manager.updateLoggingEnabled(loggingEnabled)
    }

    /**
     * Connect to a specified datacenter.
     * @param countryIso Country ISO to connect to
     */
    override fun connectCountry(countryIso: String, cb: PolarCallback) {
        // The service is captured before launch so that the failure handler marks the same service
        // the request used, even if the queue moves on meanwhile.
        val prevApiService = apiServicePriorityQueue.currentApiService

        // Only one connect job runs at a time; a newer connect request cancels any unfinished one
        // before starting.
        if (lastConnectionJob?.isActive == true) {
            lastConnectionJob?.cancel()
        }

        // Failures in the server-list request or in connect() end here. They mark the service
        // failed, report the error, send analytics and stop the VPN without calling
        // onDisconnected.
        lastConnectionJob = coroutineScope.launch(CoroutineExceptionHandler { _, throwable ->
            apiServicePriorityQueue.requestFailed(prevApiService.name)
            connectionError(throwable, cb)
        }) {
            PolarAnalyticsController.startConnection(false)
            connectFastest = false

            // The country ISO goes as a separate request argument next to the fixed countries
            // endpoint URL.
            val response = prevApiService.polarbearApi.getCountryServers(
                "${prevApiService.url}vpns/countries?obfuscation=true",
                countryIso
            )

            // connect() suspends inside this job, so cancelling lastConnectionJob also stops the
            // status collection that connect() starts.
            connect(cb, response)
        }
    }

    /**
     * Connect to a specified region.
     * @param regionId Region identifier to connect to
     */
    override fun connectRegion(regionId: Int, cb: PolarCallback) {
        // Same flow as connectCountry, but against the regions endpoint with the numeric id sent
        // as a string.
        val prevApiService = apiServicePriorityQueue.currentApiService

        if (lastConnectionJob?.isActive == true) {
            lastConnectionJob?.cancel()
        }

        lastConnectionJob = coroutineScope.launch(CoroutineExceptionHandler { _, throwable ->
            apiServicePriorityQueue.requestFailed(prevApiService.name)
            connectionError(throwable, cb)
        }) {

            PolarAnalyticsController.startConnection(false)
            connectFastest = false

            val response = prevApiService.polarbearApi.getRegionServers(
                "${prevApiService.url}vpns/regions?obfuscation=true",
                regionId.toString()
            )

            connect(cb, response)
        }
    }

    /**
     * Only Country and Region targets start a connection. Any other Connectable is ignored, and cb
     * is not called.
     */
    override fun connectToConnectable(targetConnectable: Connectable, cb: PolarCallback) {

        if (targetConnectable is Country) {
            connectCountry(targetConnectable.connectableIso, cb)
        }
        else if (targetConnectable is Region) {
            connectRegion(targetConnectable.connectableId, cb)
        }
    }

    /**
     * Connect to the closest datacenter.
     */
    override fun connectClosest(cb: PolarCallback) {

        // Unlike the country and region paths, this sets connectFastest, so reaching CONNECTED
        // later also calls cb.onConnectedFastest with the region id.
        val prevApiService = apiServicePriorityQueue.currentApiService

        if (lastConnectionJob?.isActive == true) {
            lastConnectionJob?.cancel()
        }

        lastConnectionJob = coroutineScope.launch(CoroutineExceptionHandler { _, throwable ->
            apiServicePriorityQueue.requestFailed(prevApiService.name)
            connectionError(throwable, cb)
        }) {
            PolarAnalyticsController.startConnection(false, true)
            connectFastest = true
            val response = prevApiService.polarbearApi.getClosestServers(
                "${prevApiService.url}vpns?obfuscation=true"
            )

            connect(cb, response)
        }
    }

    /**
     * Receives an already fetched server response and does the second half of a connect: account
     * check, token storage, server selection and tunnel start.
     */
    private suspend fun connect(cb: PolarCallback, countries: RegionResponse) {

        // A second connect while the status is CONNECTING, RECONNECTING, PRE_CONNECTING or
        // INITIALIZING returns quietly, without any callback.
        if (isVpnConnecting()) {
            TBLog.w(TAG, "Received connecting command when VPN is already in " +
                    "${getCurrentConnectionStatus()} state. New connect command ignored.")
            return
        }

        PolarAnalyticsController.determineNetworkType(context)
        PolarAnalyticsController.endOfSdkStep()
        // The same service instance is used for the user request and all of its retries, because
        // the flow block closes over this value.
        val startApiService = apiServicePriorityQueue.currentApiService

        // The user request is retried up to getNumRetries times, and only while shouldRetryRequest
        // accepts the error. For example, a queue of three services allows two retries, and a
        // queue of one still allows one.
        flow {
            emit(startApiService.polarbearApi.getUser("${startApiService.url}user"))
        }
            .onStart {
                // Send notification back to client that we are going to connect. Allows the client to properly
                // update its UI if necessary.
                withContext(Dispatchers.Main) {
                    for (l in getStatusListeners()) {
                        l.onStatusChanged(VpnConnectionStatus.PRE_CONNECTING)
                    }
                }
            }
            .retry (getNumRetries().toLong()) { throwable ->
                shouldRetryRequest(throwable)
            }
            .catch {
                // Handles only failures of the user request and its retries. The flow then
                // completes with nothing emitted, so no tunnel is started.
                apiServicePriorityQueue.requestFailed(startApiService.name)
                PolarAnalyticsController.endOfAPIStep(false)
                (it as? ApiError)?.duringClientCall = ClientCall.CONNECT
                connectionError(it, cb)
            }
            .flatMapConcat {

                // Only continue to the region if the account is in good standing.
                if (it.accountStatus == AccountStatus.NORMAL) {
                    // The account-status check passed, so the user response's VPN token replaces
                    // the stored credential used by startVpn.
                    credential.set(it.vpnToken!!)
                    return@flatMapConcat flow { emit(countries) }
                }
                else {
                    PolarAnalyticsController.cancelEvent()
                    // Thrown below catch, so it escapes this flow. It reaches the launching
                    // method's exception handler, which marks the service failed and calls
                    // connectionError; that broadcasts the account status.
                    val accountStatusError = AccountStatusError(it.accountStatus!!)
                    accountStatusError.duringClientCall = ClientCall.CONNECT
                    throw accountStatusError
                }
            }
            .flatMapConcat { region ->
                PolarAnalyticsController.endOfAPIStep(true)
                // Records the chosen region for onConnectedFastest, and the region's ISO for
                // analytics.
                currentConnectableId = region.id
                PolarAnalyticsController.setConnectingTo(region.countryIso)

                // Overwrites the saved servers, so a later retryLastConnection reuses this
                // response.
                currentServers = region.servers
                flowOf(currentServers)
            }
            .collect {
                apiServicePriorityQueue.requestSucceeded(startApiService.name)
                // Collection suspends for as long as the tunnel keeps emitting statuses, and each
                // one is handed to statusUpdated.
                manager.startVpn(getFilteredServers(), credential.get(), connectionSpec)
                    .collect { status ->
                        statusUpdated(cb, status)
                    }
            }
    }

    /**
     * Update VPN status when updated and notify user.
     */
    internal suspend fun statusUpdated(cb: PolarCallback, status: VpnConnectionStatus) {
        // Every tunnel status reaches the listeners, this client first, which stores it.
        withContext(Dispatchers.Main) {
            for (l in getStatusListeners()) {
                l.onStatusChanged(status, true)
            }
        }


        // CONNECTED triggers a callback only for connectClosest. For other connects it falls to
        // the later branches, which leave the connection pool as it is.
        if (status == VpnConnectionStatus.CONNECTED && connectFastest) {
            withContext(Dispatchers.Main) {
                cb.onConnectedFastest(currentConnectableId)
            }
        }
        else if (status == VpnConnectionStatus.AUTHENTICATION_FAILURE) {
            // Drops the flag and credential so the app has to authenticate again before the next
            // connect.
            clearAuthentication()
            withContext(Dispatchers.Main) {
                cb.onAuthenticationFailed()
            }
        }
        else if (status == VpnConnectionStatus.NEEDS_VPN_PERMISSION) {
            // The receiver keeps this callback so a granted permission can rerun
            // retryLastConnection with it.
            this.permissionReceiver.callback = cb
            VpnPermissionActivity.startVpnPermissionActivity(context, this.permissionReceiver)
            withContext(Dispatchers.Main) {
                cb.onVpnPermissionRequired()
            }
        }
        else if (status != VpnConnectionStatus.CONNECTING && status != VpnConnectionStatus.DISCONNECTED) {
            // Pooled HTTP connections are evicted on ERROR here, and on CONNECTING and
            // DISCONNECTED in the else branch. Connections opened before the tunnel changed are
            // not reused.
            if (status == VpnConnectionStatus.ERROR) {
                connectionPool.evictAll()
            }
        }
        else {
            connectionPool.evictAll()
        }
        // Every status, whichever branch ran, is passed to analytics with a fresh repository and
        // the current spec setting.
        PolarAnalyticsController.processVpnStatusUpdate(
            PolarAnalyticsRepository(cb, persistenceUtility, apiServicePriorityQueue),
            status, connectionSpec.enableObfuscation)
    }

    /**
     * Retry last failed connection attempt.
     */
    override fun retryLastConnection(cb: PolarCallback) {

        // Reruns startVpn with the saved servers and the current credential, without new API
        // calls. It also serves as the continuation after the VPN permission is granted.
        if (lastConnectionJob?.isActive == true) {
            lastConnectionJob?.cancel()
        }

        lastConnectionJob = coroutineScope.launch (CoroutineExceptionHandler { _, throwable ->
            connectionError(throwable, cb)
        }) {

            // Without a saved server list there is nothing to retry, so the job ends silently.
            if (currentServers.isEmpty()) {
                return@launch
            }

            PolarAnalyticsController.startConnection(true)

            connectFastest = false

            try {
                // The filter is applied again here, so a changed spec setting since the first
                // connect changes which saved servers are used.
                manager.startVpn(getFilteredServers(), credential.get(), connectionSpec)
                    .collect { status ->
                        statusUpdated(cb, status)
                    }
            }
            catch (throwable: Throwable) {
                // Cancellation must propagate so that a newer connect can stop this job; only real
                // failures are reported.
                if (throwable is CancellationException) throw throwable
                // Notify the caller if the VPN could not be started.
                connectionError(throwable, cb)
            }
        }
    }

    override fun toggleKillSwitch(enableKillSwitch: Boolean) {
        connectionSpec.enableKillSwitch = enableKillSwitch
    }

    override fun toggleObfuscation(enableObfuscation: Boolean) {
        connectionSpec.enableObfuscation = enableObfuscation
    }

    override fun updateWhiteListPackages(whiteListPackages: Set<String>) {
        connectionSpec.whiteListPackages = whiteListPackages
    }

    /**
     * Disconnect VPN session.
     */
    override fun disconnect() {
        // Public disconnect; it runs the shared private path with no callback and as a normal,
        // non-error stop.
        disconnect(null, false)
    }

    override fun addVpnStatusListener(l: VpnStatusListener) {
        listeners.add(l)
    }

    override fun removeVpnStatusListener(l: VpnStatusListener) {
        listeners.remove(l)
    }

    /**
     * Retrieve list of supported countries.
     */
    override fun getCountryList(cb: PolarCallback) {

        // Fetches countries and regions in parallel and returns them as one list with countries
        // first.
        val prevApiService = apiServicePriorityQueue.currentApiService
        coroutineScope.launch (CoroutineExceptionHandler { _, throwable ->
            apiServicePriorityQueue.requestFailed(prevApiService.name)
            dispatchError(throwable, cb)
        }) {

            // combine emits only after both flows have produced a value. If either request fails,
            // its catch reports the error and that flow ends empty, so onSuccess is never called.
            combine(
                getCountryListFlow(cb),
                getRegionListFlow(cb)
            ) { countries, regions ->
                countries + regions
            }
                .collect { connectables ->
                    apiServicePriorityQueue.requestSucceeded(prevApiService.name)
                    withContext(Dispatchers.Main) {
                        cb.onSuccess(connectables)
                    }
                }
        }
    }

    /**
     * Get user information.
     */
    override fun getUser(cb: PolarCallback) {

        // Unlike connect, a failure here is only reported through dispatchError; the service is
        // not marked failed.
        coroutineScope.launch (CoroutineExceptionHandler { _, throwable ->
            dispatchError(throwable, cb)
        }) {
            val prevApiService = apiServicePriorityQueue.currentApiService
            flow {
                emit(prevApiService.polarbearApi.getUser("${prevApiService.url}user"))
            }
                .retry(getNumRetries().toLong()) { throwable ->
                    shouldRetryRequest(throwable)
                }
                .catch {
                    dispatchError(it, cb)
                }
                .collect { user ->
                    apiServicePriorityQueue.requestSucceeded(prevApiService.name)
                    withContext(Dispatchers.Main) {
                        cb.onSuccess(user)
                    }
                }
        }
    }

    /**
     * Request a plan change.
     */
    override fun requestPlanChange(cb: PolarCallback) {

        // Same request-and-retry pattern as getUser, for a plan change. The result goes to
        // onSuccess unchanged.
        coroutineScope.launch (CoroutineExceptionHandler { _, throwable ->
            dispatchError(throwable, cb)
        }) {
            val prevApiService = apiServicePriorityQueue.currentApiService
            flow {
                emit(prevApiService.polarbearApi.planChange("${prevApiService.url}user/plan"))
            }
                .retry(getNumRetries().toLong()) { throwable ->
                    shouldRetryRequest(throwable)
                }
                .catch {
                    dispatchError(it, cb)
                }
                .collect { result ->
                    withContext(Dispatchers.Main) {
                        cb.onSuccess(result)
                    }
                }
        }
    }

    /**
     * Get current user's data usage.
     */
    override fun getDataUsage(cb: PolarCallback) {

        // The failure handler on launch marks the service failed as well, so an error thrown
        // outside the flow is still counted against the service.
        val prevApiService = apiServicePriorityQueue.currentApiService
        coroutineScope.launch (CoroutineExceptionHandler { _, throwable ->
            apiServicePriorityQueue.requestFailed(prevApiService.name)
            dispatchError(throwable, cb)
        }) {

            flow {
                emit(prevApiService.polarbearApi.getDataUsage("${prevApiService.url}user/data"))
            }
                .retry(getNumRetries().toLong()) { throwable ->
                    shouldRetryRequest(throwable)
                }
                .catch {
                    apiServicePriorityQueue.requestFailed(prevApiService.name)
                    dispatchError(it, cb)
                }
                .collect { dataUsage ->
                    apiServicePriorityQueue.requestSucceeded(prevApiService.name)
                    withContext(Dispatchers.Main) {
                        cb.onSuccess(dataUsage)
                    }
                }
        }
    }

    /**
     * Retrieve current VPN connection status.
     */
    override fun getCurrentConnectionStatus(): VpnConnectionStatus {
        // The manager's status is null before any state is known, and that is treated as
        // DISCONNECTED.
        val status = manager.currentConnectionStatus
        return status ?: VpnConnectionStatus.DISCONNECTED
    }

    /**
     * Indicates if the vpn is currently connecting to a server.
     */
    override fun isVpnConnecting(): Boolean {

        // ERROR, CONNECTED and all other statuses count as not connecting. connect() relies on
        // this check to ignore duplicate requests.
        return when (getCurrentConnectionStatus()) {
            VpnConnectionStatus.CONNECTING,
            VpnConnectionStatus.RECONNECTING,
            VpnConnectionStatus.PRE_CONNECTING,
            VpnConnectionStatus.INITIALIZING -> true
            else -> false
        }
    }

    /**
     * Indicates if the vpn is in a disconnected state
     */
    override fun isVpnDisconnected(): Boolean {

        // Any status other than CONNECTED or the four in-progress states, including ERROR and the
        // null-as-DISCONNECTED case, counts as disconnected.
        return when (getCurrentConnectionStatus()) {
            VpnConnectionStatus.CONNECTED,
            VpnConnectionStatus.CONNECTING,
            VpnConnectionStatus.RECONNECTING,
            VpnConnectionStatus.PRE_CONNECTING,
            VpnConnectionStatus.INITIALIZING -> false
            else -> true
        }
    }

    /**
     * Indicates if the partner has unlimited data, or data capping.
     * Must be called on background thread.
     */
    @get:Throws(InterruptedException::class)
    override val isDataUnlimited: Boolean get() {
        // runBlocking blocks the calling thread until the user request and its retries finish. A
        // failure after the retries is rethrown once the service has been marked failed.
        return runBlocking (CoroutineExceptionHandler { _, throwable ->
            TBLog.e(TAG, "Exception checking data limit - ${throwable.message}")
        }) {
            val prevApiService = apiServicePriorityQueue.currentApiService

            val userResp = flow {
                emit(prevApiService.polarbearApi.getUser("${prevApiService.url}user"))
            }
                .retry(getNumRetries().toLong()) { throwable ->
                    shouldRetryRequest(throwable)
                }
                .catch {
                    apiServicePriorityQueue.requestFailed(prevApiService.name)
                    throw it
                }.first()

            apiServicePriorityQueue.requestSucceeded(prevApiService.name)
            userResp.isDataUnlimited
        }
    }

    /**
     * Any current service whose name differs from the base service name counts as a backup.
     */
    override fun isUsingBackupApi(): Boolean
            = apiServicePriorityQueue.currentApiService.name != "BASE_API"

    /**
     * Indicates if the SDK is authenticated.
     */
    override fun isAuthenticated(): Boolean = isAuthenticated

    /**
     * Indicates if device has granted permissions to use Android's VpnService.
     */
    override fun isVpnPermissionGranted(): Boolean {
        // The system returns no intent once the user has granted VPN permission for this app.
        return VpnPermissionActivity.prepareVpnService(context) == null
    }

    /**
     * Get notification id.
     */
    override fun getNotificationId(): Int =
        if (connectionSpec.notificationId < 0) 1 else connectionSpec.notificationId

    /**
     * Get registered status listeners.
     */
    override fun getStatusListeners(): MutableList<VpnStatusListener> = listeners.getAll()

    /**
     * Clears both the flag and the stored credential. It is called on an authentication failure
     * status and on UNAUTHORIZED or FORBIDDEN errors.
     */
    override fun clearAuthentication() {
        isAuthenticated = false
        credential.clear()
    }

    override fun updateAnalyticsClientValues(clientValues: Map<String, Any>) {
        PolarAnalyticsController.setClientValues(clientValues)
    }

    /**
     * Notify the analytics library of a time in milliseconds for the client-side step.
     */
    override fun setConnectionAnalyticsClientStepTime(elapsedTimeInMillis: Long): PolarAnalyticsStatus {
        // Starts the connection timing if needed, then records the client-side step and returns
        // the analytics controller's status for it.
        PolarAnalyticsController.softStartConnection()
        return PolarAnalyticsController.addClientStep(elapsedTimeInMillis)
    }

    /**
     * Indicates if the SDK's VPN notification is showing.
     */
    override fun isSDKNotificationVisible(context: Context): Boolean {

        // Always false below Android O.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return false
        }

        val vpnConnectionStatus = getCurrentConnectionStatus()
        val notificationId = connectionSpec.notificationId

        // With no custom notification id, visibility is inferred from the status: only
        // PRE_CONNECTING, NEEDS_VPN_PERMISSION, DISCONNECTED and ERROR count as showing.
        if (notificationId == -1) {

            return vpnConnectionStatus === VpnConnectionStatus.PRE_CONNECTING ||
                    vpnConnectionStatus === VpnConnectionStatus.NEEDS_VPN_PERMISSION ||
                    vpnConnectionStatus === VpnConnectionStatus.DISCONNECTED ||
                    vpnConnectionStatus === VpnConnectionStatus.ERROR
        }
        else {

            try {
                // With a custom id, the system's active notifications are searched for that id. A
                // failed lookup is logged and reported as not visible.
                for (barNotification in (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications) {
                    if (barNotification.id == notificationId) {
                        return true
                    }
                }
            }
            catch (e: Exception) {
                TBLog.e(TAG, "Caught exception finding custom notification: ${e.javaClass} : ${e.message}")
                return false
            }
        }

        return false
    }

    /**
     * Set the country the connection is made from, for analytics.
     */
    override fun setConnectionAnalyticsCountryConnectingFrom(countryIso: String) {
        PolarAnalyticsController.setConnectingFrom(countryIso)
    }

    override fun sendRatingAnalyticEvent(cb: PolarCallback?, ratingAnalyticEvent: RatingAnalyticEvent) {
        coroutineScope.launch (CoroutineExceptionHandler { _, throwable ->
            TBLog.e(TAG, "Exception sending rating analytic event - ${throwable.message}")
        }) {
            PolarAnalyticsController.sendRatingAnalyticEvent(
                PolarAnalyticsRepository(cb, persistenceUtility, apiServicePriorityQueue),
                ratingAnalyticEvent
            )
        }
    }

    /**
     * Update the client side of the application about the current network status.
     */
    override fun onStatusChanged(status: VpnConnectionStatus, needToStoreVpnState: Boolean) {

        // Only calls with the flag set, such as those from statusUpdated, write the status through
        // the manager.
        if (needToStoreVpnState) {
            manager.persistConnectionStatus(status.toString())
        }

        // Send a broadcast Intent when the VPN connects or disconnects, if a receiver is set up.
        if (VpnConnectionStatus.DISCONNECTED == status || VpnConnectionStatus.CONNECTED == status) {
            // Only the two end states are broadcast, as the enum name under the status extra key.
            sendBroadcast("com.lanrinor.sdk.client.extra.BROADCAST_VPN_STATUS", status.name)
        }
    }

    /**
     * Decides the retry predicate for every request flow. An API error is retried only when its
     * status maps to UNEXPECTED, other errors only when they are I/O errors.
     */
    internal fun shouldRetryRequest(throwable: Throwable): Boolean {

        if (throwable is PolarbearApiError) {
            return ErrorStatus.from(throwable.status) == ErrorStatus.UNEXPECTED
        }
        else {
            return throwable is IOException
        }
    }

    /**
     * Ends a failed connect. It reports the error, records it in analytics, and stops the VPN with
     * the error flag set, so cb.onDisconnected is not called.
     */
    internal fun connectionError(throwable: Throwable, cb: PolarCallback) {

        dispatchError(throwable, cb)
        PolarAnalyticsController.errorOccurred(throwable)
        disconnect(cb, true)
    }

    /**
     * Only API errors, account-status errors and I/O errors reach cb.onError, which is always
     * posted to the main thread. Other throwables produce no callback here.
     */
    internal fun dispatchError(throwable: Throwable, cb: PolarCallback) {

        if (throwable is PolarbearApiError || throwable is AccountStatusError) {

            if (throwable is PolarbearApiError) {

                val errorStatus = ErrorStatus.from(throwable.status)

                // A rejected credential is dropped so the next request does not reuse it.
                if (errorStatus == ErrorStatus.UNAUTHORIZED || errorStatus == ErrorStatus.FORBIDDEN) {
                    clearAuthentication()
                }
            }
            else {
                // Account problems also go to the app's broadcast receiver as the account status
                // name.
                sendBroadcast("com.lanrinor.sdk.client.extra.BROADCAST_THROWABLE",
                    (throwable as AccountStatusError).accountStatus.name)
            }

            try {
                coroutineScope.launch (Dispatchers.Main) {
                    cb.onError(throwable)
                }
            }
            catch (ex: Exception) {
                TBLog.e(TAG, ex.message)
                throw ex
            }
        }
        // Let the client know about network errors.
        else if (throwable is IOException) {

            // SSL peer errors get an extra log line but are reported like any other I/O error.
            if (throwable is SSLPeerUnverifiedException) {
                TBLog.e(TAG, "Encountered SSL error - Network operation blocked")
            }

            try {
                coroutineScope.launch (Dispatchers.Main) {
                    cb.onError(throwable)
                }
            }
            catch (ex: Exception) {
                TBLog.e(TAG, ex.localizedMessage)
                throw ex
            }
        }
    }

    internal fun getFilteredServers(): MutableList<VpnServerItem> {
        val filtered = mutableListOf<VpnServerItem>()

        if (currentServers.isEmpty()) {
            return filtered
        }

        for (server in currentServers) {
            val useObfuscatedHost = connectionSpec.enableObfuscation && server.isObfuscation
            val useNormalHost = !connectionSpec.enableObfuscation && !server.isObfuscation

            if (!useObfuscatedHost && !useNormalHost) {
                continue
            }

            filtered.add(server)
        }

        return filtered
    }

    /**
     * If the SDK is utilizing multiple APIs, we can use this method to determine how many should be pinged if an
     * API request fails.
     */
    internal fun getNumRetries(): Int = Math.max(apiServicePriorityQueue.size - 1, 1)

    /**
     * The result is mapped to Country objects before catch, so a failed request reports its error
     * with the COUNTRY_LIST call tag and emits nothing.
     */
    private fun getCountryListFlow(cb: PolarCallback): Flow<List<Country>> {
        val prevApiService = apiServicePriorityQueue.currentApiService

        return flow {
            emit(prevApiService.polarbearApi.getCountries("${prevApiService.url}countries"))
        }
            .retry(getNumRetries().toLong()) { throwable ->
                shouldRetryRequest(throwable)
            }
            .map {
                apiServicePriorityQueue.requestSucceeded(prevApiService.name)
                it
            }
            .map {
                // A null list from the API becomes an empty list, so combine still sees a value.
                it.orEmpty().map(::Country)
            }
            .catch {
                apiServicePriorityQueue.requestFailed(prevApiService.name)
                (it as? ApiError)?.duringClientCall = ClientCall.COUNTRY_LIST
                dispatchError(it, cb)
            }
    }

    /**
     * catch comes before map here, so a failure emits nothing and success marking and null
     * handling apply only to a real response.
     */
    private fun getRegionListFlow(cb: PolarCallback): Flow<List<Region>> {
        val prevApiService = apiServicePriorityQueue.currentApiService
        return flow {
            emit(prevApiService.polarbearApi.getRegions("${prevApiService.url}regions"))
        }
            .retry(getNumRetries().toLong()) { throwable ->
                shouldRetryRequest(throwable)
            }
            .catch {
                apiServicePriorityQueue.requestFailed(prevApiService.name)
                (it as? ApiError)?.duringClientCall = ClientCall.REGIONS
                dispatchError(it, cb)
            }
            .map {
                apiServicePriorityQueue.requestSucceeded(prevApiService.name)
                it.orEmpty()
            }
    }

    /**
     * Sends an explicit intent to the receiver class named in the spec. Both status changes and
     * account errors go through this path.
     */
    private fun sendBroadcast(extraKey: String, enumToBroadcast: String) {

        // Don't send Intent if receiver classname wasn't set up.
        if (connectionSpec.broadcastReceiver == null) {
            return
        }

        // Try to construct reference to receiver.
        val receiverClass: Class<*> = try {
            // The class name is resolved at run time; an unknown name is logged and the broadcast
            // is skipped.
            Class.forName(connectionSpec.broadcastReceiver!!)
        }
        catch (cnfEx: ClassNotFoundException) {
            TBLog.d(TAG, "Broadcast Receiver class not found exception, will not send Broadcast.")
            return
        }

        // Construct and send Intent
        val broadcastIntent = Intent(context, receiverClass)
        // Every broadcast uses this one action; receivers tell the kind apart by the extra key.
        broadcastIntent.action = "com.lanrinor.sdk.client.action.BROADCAST_ACTION_WITH_ENUM_NAME"
        broadcastIntent.putExtra(extraKey, enumToBroadcast)
        context.sendBroadcast(broadcastIntent)
    }

    /**
     * Stops the tunnel in the background. The callback is only notified for disconnects that were
     * not caused by an error.
     */
    private fun disconnect(cb: PolarCallback?, disconnectFromException: Boolean) {

        coroutineScope.launch (CoroutineExceptionHandler { _, throwable ->
            TBLog.e(TAG, "Exception disconnecting vpn - ${throwable.message}")
        }) {
            manager.stopVpn()

            if (!disconnectFromException) {
                withContext(Dispatchers.Main) {
                    cb?.onDisconnected()
                }
            }
        }
    }

    companion object {
        private const val TAG = "PolarClient"
        /**
         * Kept in the companion object, so it is shared by all client instances; a connect on one
         * instance cancels a pending connect job on another.
         */
        private var lastConnectionJob: Job? = null
    }
}
