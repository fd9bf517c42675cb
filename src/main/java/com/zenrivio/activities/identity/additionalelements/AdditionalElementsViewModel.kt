/*
 * Wraps the shared AssetViewModel for the item screens. It turns its status bundles into a
 * VerifiedAsset or an error code, and it passes save and delete on only when an id is present. It
 * also sends the add and remove reports to IdentityAnalytics under fixed or caller-given event
 * names. All reports use the activity given at construction; the remove reports share one private
 * helper, and the add reports build their maps inline.
 */
package com.zenrivio.activities.identity.additionalelements

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.identity.analytics.IdentityAnalytics
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.ui.viewmodel.AssetViewModel

/**
 * The screens' side of adding a monitored item: the vault's answer to an add (with its code)
 * and the reports of it.
 */
class AdditionalElementsViewModel(private val activity: Activity, private val assetViewModel: AssetViewModel) {

    /** The item the vault added: its id and its status ("enabled" or "disabled"). */
    class VerifiedAsset(val assetId: String, val attributes: Attributes) {
        /**
         * Nullable: a status without a value passes through as null.
         */
        class Attributes(val status: String?)
    }

    /**
     * Decides whether a status bundle counts as success or error.
     */
    private val mapper = DataMapper()

    /** Hands each answer of the vault to an add: the added item, or the error code. */
    fun observeVerifyOtp(owner: LifecycleOwner, successHandler: (VerifiedAsset) -> Unit,
                         errorHandler: (String) -> Unit) {
        // The observer runs for each new status while the owner is started, and it also gets the
        // value already held when observing begins. A bundle that is neither success nor error
        // calls no handler.
        assetViewModel.statusLiveData.observe(owner) { bundle ->
            if (mapper.isSuccess(bundle)) {
                // The success bundle carries the item as JSON under "response"; Gson maps it to
                // Asset.
                val asset = Gson().fromJson(bundle.getString("response"), Asset::class.java)
                successHandler(VerifiedAsset(asset.id, VerifiedAsset.Attributes(asset.status.value)))
            } else if (mapper.isError(bundle)) {
                // A missing error code becomes an empty string, so errorHandler gets a non-null
                // value.
                errorHandler(bundle.getString("error_code") ?: "")
            }
        }
    }

    fun trackVerification(asset: String, cardGroup: String, cardId: String, assetId: String, status: String,
                          email: String) {
        // The report holds asset type, card group, screen, id and status, and its result is fixed
        // to success.
        IdentityAnalytics.tracker.event(activity, "identity_asset_added", mapOf("asset_type" to asset,
            "card_group" to cardGroup, "screen" to cardId, "label" to assetId, "status" to status,
            "result" to "success"))
    }

    fun trackFailure(asset: String, cardGroup: String, cardId: String, errorCode: String, email: String) {
        // Uses the same event name as a success; the result "failure" and the error field tell the
        // two apart.
        IdentityAnalytics.tracker.event(activity, "identity_asset_added", mapOf("asset_type" to asset,
            "card_group" to cardGroup, "screen" to cardId, "error" to errorCode, "result" to "failure"))
    }

    /** The outcome of the last add, update or delete of the item. */
    val statusLiveData get() = assetViewModel.statusLiveData

    fun saveAsset(assetPublicId: String?, monitored: Boolean) {
        // A null id sends no save request.
        assetPublicId?.let { assetViewModel.saveAsset(it, monitored) }
    }

    fun deleteAsset(assetPublicId: String?) {
        // A null id sends no delete request.
        assetPublicId?.let { assetViewModel.deleteAsset(it) }
    }

    /** Hands each answer to a delete on: the removed item, or the error code. */
    fun observeDeleteResult(owner: LifecycleOwner, onSuccess: (Asset) -> Unit, onFailure: (String) -> Unit) {
        // Pass-through: AssetViewModel parses the delete answer and picks the handler.
        assetViewModel.observeDeleteAsset(owner, onSuccess, onFailure)
    }

    fun trackAssetRemoved(asset: String, screen: String, assetId: String?, status: String) {
        // assetId may be null and goes into the map unchanged.
        IdentityAnalytics.tracker.event(activity, "identity_asset_removed", mapOf("asset_type" to asset,
            "screen" to screen, "label" to assetId, "status" to status, "result" to "success"))
    }

    fun trackAssetRemoveFailed(asset: String, screen: String, errorCode: String, assetId: String?, status: String) {
        IdentityAnalytics.tracker.event(activity, "identity_asset_removed", mapOf("asset_type" to asset,
            "screen" to screen, "label" to assetId, "status" to status, "error" to errorCode, "result" to "failure"))
    }

    /**
     * Start and cancel send the same fields, so only the event name the caller passes tells them
     * apart.
     */
    fun trackRemoveStart(value: String, event: String, cardGroup: String, screen: String) =
        trackRemove(event, mapOf("value" to value, "card_group" to cardGroup, "screen" to screen))

    fun trackRemoveCancel(value: String, event: String, cardGroup: String, screen: String) =
        trackRemove(event, mapOf("value" to value, "card_group" to cardGroup, "screen" to screen))

    /**
     * Same fields as start, plus result success.
     */
    fun trackRemoveComplete(value: String, event: String, cardGroup: String, screen: String) =
        trackRemove(event, mapOf("value" to value, "card_group" to cardGroup, "screen" to screen,
            "result" to "success"))

    /**
     * Here screen comes before cardGroup, unlike the other remove reports; named arguments keep
     * callers from swapping them.
     */
    fun trackRemoveFailed(value: String, event: String, screen: String, cardGroup: String, errorCode: String,
                          next: String) =
        trackRemove(event, mapOf("value" to value, "card_group" to cardGroup, "screen" to screen,
            "error" to errorCode, "next_screen" to next, "result" to "failure"))

    /**
     * The one place where the remove reports reach the tracker, under the caller's event name.
     */
    private fun trackRemove(event: String, fields: Map<String, String?>) {
        IdentityAnalytics.tracker.event(activity, event, fields)
    }
}
