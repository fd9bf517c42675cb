package com.zenrivio.identity.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.zenrivio.identity.analytics.IdentityAnalytics
import com.zenrivio.identity.data.Asset2
import com.zenrivio.identity.data.network.IdentityTokenProvider
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.sdk.dws.builder.DWSBuilder
import com.zenrivio.sdk.dws.vault.VaultService

/**
 * The monitored emails in the DWS vault: add, list, change and remove them, and the analytics
 * events of those flows.
 */
class VaultViewModel(application: Application) : AndroidViewModel(application) {

    private val vault: VaultService
        get() = DWSBuilder.getInstance(getApplication(), IdentityTokenProvider(getApplication())).getVaultService()

    private val assets = MutableLiveData<NetworkResponse<VaultService.GetAssetsResponse>>()

    /** The last fetched list of the vault's email assets. */
    val vaultAssets: LiveData<NetworkResponse<VaultService.GetAssetsResponse>> = assets

    /** Adds an email to monitor; the vault asks its owner to verify it afterwards. */
    fun addAsset(email: String): LiveData<NetworkResponse<VaultService.AssetResponse>> {
        val meta = VaultService.AssetMeta(VaultService.AssetType.EMAIL, VaultService.DWSMonitor.ENABLED, false)
        return call { listener -> vault.addAsset(VaultService.AssetRequest(meta, email, null), listener) }
    }

    /** Fetches the email assets again into vaultAssets and returns it. */
    fun fetchAssets(): LiveData<NetworkResponse<VaultService.GetAssetsResponse>> {
        assets.value = NetworkResponse.loading(null)
        val request = VaultService.GetAssetsRequest()
        request.urlQueryBuilder.setAssetType(VaultService.AssetType.EMAIL)
        vault.getAssets(request, object : VaultService.GetAssetsListener {
            override fun onSuccess(getAssetsResponse: VaultService.GetAssetsResponse) {
                assets.postValue(NetworkResponse.success(getAssetsResponse))
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                assets.postValue(NetworkResponse.error(errorCode.toString(), null))
            }
        })
        return vaultAssets
    }

    /** The fetched email assets alone, once a fetch succeeded. */
    fun getAssets(): LiveData<List<VaultService.AssetResponse>> =
        Transformations.map(vaultAssets) { it?.data?.assets }

    /** Changes an asset's email; partnerAccessToken proves its owner verified it. */
    fun updateAsset(assetId: String, email: String, partnerAccessToken: String? = null):
            LiveData<NetworkResponse<VaultService.AssetResponse>> {
        val request = VaultService.UpdateAssetRequest(assetId,
            VaultService.UpdateAssetMeta(ownerValidated = if (partnerAccessToken != null) true else null),
            email, otpAccessToken = partnerAccessToken)
        return call { listener -> vault.updateAsset(request, listener) }
    }

    fun deleteAsset(assetId: String): LiveData<NetworkResponse<VaultService.AssetResponse>> =
        call { listener -> vault.deleteAsset(assetId, listener) }

    private fun call(start: (VaultService.AssetListener) -> Unit): LiveData<NetworkResponse<VaultService.AssetResponse>> {
        val result = MutableLiveData<NetworkResponse<VaultService.AssetResponse>>(NetworkResponse.loading(null))
        start(object : VaultService.AssetListener {
            override fun onSuccess(assetResponse: VaultService.AssetResponse) {
                result.postValue(NetworkResponse.success(assetResponse))
            }

            override fun onFailure(errorCode: Int, errorMessage: String) {
                result.postValue(NetworkResponse.error(errorCode.toString(), null))
            }
        })
        return result
    }

    /** True when the last fetched list already holds this email. */
    fun isEmailAlreadyAdded(email: String): Boolean =
        vaultAssets.value?.data?.assets?.any { it.value.equals(email, ignoreCase = true) } ?: false

    fun isAddressValid(email: String?): Boolean =
        !email.isNullOrEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** The primary email first, then the others in their order. */
    fun arrangeAssets(list: List<Asset2>): List<Asset2> {
        val primary = IdentityStorage.getInstance(getApplication()).primaryEmail
        return list.sortedBy { if (it.value == primary) 0 else 1 }
    }

    private fun track(event: String, email: String?, vararg fields: Pair<String, String?>) {
        IdentityAnalytics.tracker.event(getApplication(), event, mapOf("label" to email, *fields))
    }

    fun recordEmailSource(email: String, source: String) = track("email_source", email, "trigger" to source)

    fun trackEvent(email: String, category: String, flow: String, screen: String, status: String? = null,
                   message: String? = null, cause: String? = null) =
        track("email_add_retry", email, "action" to category, "trigger" to flow, "screen" to screen,
            "result" to status, "reason" to message, "cause" to cause)

    fun trackBack(email: String, category: String, flow: String, screen: String) =
        track("email_add_retry_back", email, "action" to category, "trigger" to flow, "screen" to screen)

    fun trackAddEmailStart(email: String, category: String, flow: String, screen: String) =
        track("email_add_start", email, "action" to category, "trigger" to flow, "screen" to screen)

    fun trackAddEmailResult(email: String, category: String, flow: String, screen: String, result: String,
                            resultType: String, resultInfo: String) =
        track("email_add_result", email, "action" to category, "trigger" to flow, "screen" to screen,
            "result" to result, "reason" to resultType, "desired" to resultInfo)

    fun trackAddEmailClose(email: String, category: String, flow: String, screen: String) =
        track("email_add_close", email, "action" to category, "trigger" to flow, "screen" to screen)

    fun trackScreenView(email: String?, screen: String) = track("email_remove_screen", email, "screen" to screen)

    fun trackRemovalResult(email: String?, screen: String, action: String, result: String, nextScreen: String) =
        track("email_remove_result", email, "screen" to screen, "action" to action, "result" to result,
            "desired" to nextScreen)

    fun trackRemovalCancelled(email: String?, screen: String) = track("email_remove_cancel", email, "screen" to screen)

    fun trackEmailVerified(email: String?, flow: String) = track("email_verified", email, "trigger" to flow)

    fun trackAssetUpdateEvent(email: String?, flow: String, status: String, reason: String, step: String) =
        track("email_update_result", email, "trigger" to flow, "result" to status, "reason" to reason, "desired" to step)

    fun trackEnrollAccepted(email: String?, flow: String) = track("email_enroll_accepted", email, "trigger" to flow)

    fun trackEditRetryScreen(email: String?, screen: String) = track("email_edit_retry", email, "screen" to screen)

    fun trackEditResult(email: String?, screen: String, action: String, error: String, nextScreen: String) =
        track("email_edit_result", email, "screen" to screen, "action" to action, "reason" to error,
            "desired" to nextScreen)

    fun sendEmailEditEvent(email: String?, screen: String) = track("email_edit_confirm", email, "screen" to screen)

    fun trackEditBackPressed(email: String?, screen: String) = track("email_edit_back", email, "screen" to screen)

    fun sendRetryEvent(email: String?, screen: String) = track("email_remove_retry", email, "screen" to screen)

    fun sendRemoveResultEvent(email: String?, screen: String, result: String, reason: String, next: String? = null) =
        track("email_remove_retry_result", email, "screen" to screen, "result" to result, "reason" to reason,
            "desired" to next)

    fun sendBackPressEvent(email: String?, screen: String) = track("email_remove_retry_back", email, "screen" to screen)
}
