package com.zenrivio.activities.identity.fragments

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zenrivio.identity.data.AssetData

/** Shared in one activity: the email a list selected, for the dialogs that act on it. */
class AssetSharedViewModel : ViewModel() {
    val selectedAsset = MutableLiveData<AssetData>()
}
