package com.zenrivio.identity.data.repository

import android.content.Context
import android.os.Bundle
import com.zenrivio.dws.einstein.data.AddAssetRequest
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.UpdateAssetRequest
import com.zenrivio.identity.data.network.IdentityNetwork
import com.zenrivio.identity.einstein.data.DataMapper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The monitored items of the identity API; each answer is handed on as a DataMapper Bundle.
 */
class AssetRepository(context: Context) {
    private val appContext = context.applicationContext
    private val mapper = DataMapper()

    private fun <T> Call<T>.deliver(result: (Bundle) -> Unit) {
        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) = result(mapper.toBundle(response))
            override fun onFailure(call: Call<T>, t: Throwable) = result(mapper.toBundle(t))
        })
    }

    private fun api() = IdentityNetwork.einsteinApi(appContext)

    /** All items of a type (null: every type); monitoredOnly keeps those under monitoring. */
    fun getAssets(assetType: AssetType?, monitoredOnly: Boolean, result: (Bundle) -> Unit) {
        api().getAsset(if (monitoredOnly) "true" else "", assetType?.value ?: "").deliver(result)
    }

    fun getAssetLimits(result: (Bundle) -> Unit) {
        api().getAssetLimit().deliver(result)
    }

    /**
     * Adds an item. An email or phone is added only with the code sent to it: without a
     * transaction the answer is the OTP that was sent.
     */
    fun addAsset(request: AddAssetRequest, result: (Bundle) -> Unit) {
        if ((request.assetType == AssetType.PHONE.value || request.assetType == AssetType.EMAIL.value) &&
            request.transactionKey == null) {
            api().requestOTPForAddAsset(request).deliver(result)
        } else {
            api().addAsset(request).deliver(result)
        }
    }

    fun updateAsset(request: UpdateAssetRequest, result: (Bundle) -> Unit) {
        api().updateAsset(request).deliver(result)
    }

    fun deleteAsset(publicId: String, result: (Bundle) -> Unit) {
        api().deleteAsset(publicId).deliver(result)
    }

    /** Whether the value is the user's primary email. */
    fun isPrimaryAsset(value: String): Boolean =
        com.zenrivio.identity.utils.storage.IdentityStorage.getInstance(appContext).primaryEmail == value
}
