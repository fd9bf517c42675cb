package com.zenrivio.activities.identity.dialogs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zenrivio.dws.einstein.data.Asset

/** Shared in one activity: the email asset that was just made primary. */
class PrimaryEmailChangedSharedViewModel : ViewModel() {
    private val asset = MutableLiveData<Asset>()
    val primaryEmailAsset: LiveData<Asset> = asset

    fun setPrimaryEmailAsset(primary: Asset) {
        asset.value = primary
    }
}
