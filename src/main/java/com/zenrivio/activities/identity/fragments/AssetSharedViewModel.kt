package com.zenrivio.activities.identity.fragments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenrivio.identity.data.Asset2
import androidx.lifecycle.ViewModel
import com.zenrivio.identity.data.AssetData

/** Shared in one activity: the email a list selected, for the dialogs that act on it. */
class AssetSharedViewModel : ViewModel() {
    val selectedAsset = MutableLiveData<AssetData>()

    private val selectedCell = MutableLiveData<Asset2>()

    /** The email list's selected row; the dialogs see it as the selected asset too. */
    fun setSelectedAsset(asset: Asset2) {
        selectedCell.value = asset
        selectedAsset.value = AssetData(asset.value, asset.assetPublicId)
    }

    fun getSelectedCell(): LiveData<Asset2> = selectedCell
}
