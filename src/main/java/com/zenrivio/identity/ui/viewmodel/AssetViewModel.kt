package com.zenrivio.identity.ui.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.zenrivio.dws.einstein.data.AddAssetRequest
import com.zenrivio.dws.einstein.data.Asset
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.UpdateAssetRequest
import com.zenrivio.identity.data.repository.AssetRepository
import com.zenrivio.identity.einstein.data.DataMapper

/**
 * The monitored items and their limits for the identity screens. Each LiveData carries the
 * DataMapper Bundle of the last answer.
 */
class AssetViewModel(application: Application, private val repository: AssetRepository) :
    AndroidViewModel(application) {

    constructor(application: Application) : this(application, AssetRepository(application))

    /** The items of the last fetchAssets. */
    val assetResponse = MutableLiveData<Bundle>()

    /** The outcome of the last add, update or delete. */
    val statusLiveData = MutableLiveData<Bundle>()

    private val assetLimits = MutableLiveData<Bundle>()

    fun assetLimitsLiveData(): LiveData<Bundle> = assetLimits

    /** isRefresh is kept for the callers; every fetch asks the server. */
    fun fetchAssets(isRefresh: Boolean = false, assetType: AssetType? = null) {
        repository.getAssets(assetType, false) { assetResponse.postValue(it) }
    }

    fun fetchAssetLimits() {
        repository.getAssetLimits { assetLimits.postValue(it) }
    }

    /** Adds an item; a phone needs the code sent for transactionId (see AssetRepository.addAsset). */
    fun addAsset(assetType: AssetType, value: String, name: String? = null, label: String? = null,
                 countryCode: String? = null, expiryDate: String? = null, transactionId: String? = null,
                 otpCode: String? = null) {
        repository.addAsset(AddAssetRequest(assetType.value, value, name, label, countryCode, expiryDate,
            transactionId, otpCode)) { statusLiveData.postValue(it) }
    }

    /** Turns the monitoring of an item on or off. */
    fun saveAsset(assetPublicId: String, monitored: Boolean) {
        repository.updateAsset(UpdateAssetRequest(assetPublicId, null, monitored)) { statusLiveData.postValue(it) }
    }

    fun deleteAsset(assetPublicId: String) {
        repository.deleteAsset(assetPublicId) {
            statusLiveData.postValue(it)
            deleteResult.postValue(it)
        }
    }

    /** The outcome of the last delete alone. */
    val deleteResult = MutableLiveData<Bundle>()

    /** Hands each add or update answer to onSuccess (the item) or, with its error code, to onFailure. */
    fun observeAsset(owner: LifecycleOwner, onSuccess: (Asset) -> Unit, onFailure: (String) -> Unit) {
        statusLiveData.observe(owner) { dispatch(it, onSuccess, onFailure) }
    }

    fun observeDeleteAsset(owner: LifecycleOwner, onSuccess: (Asset) -> Unit, onFailure: (String) -> Unit) {
        deleteResult.observe(owner) { dispatch(it, onSuccess, onFailure) }
    }

    private fun dispatch(bundle: Bundle, onSuccess: (Asset) -> Unit, onFailure: (String) -> Unit) {
        if (DataMapper().isSuccess(bundle)) onSuccess(Gson().fromJson(bundle.getString("response"), Asset::class.java))
        else onFailure(bundle.getString("error_code") ?: "")
    }
}
