package com.zenrivio.activities.identity.additionalelements.add

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Shared by an item list and its add dialog (one per activity): true asks the list to reload. */
class AddAssetViewModel : ViewModel() {
    val reloadAssets = MutableLiveData<Boolean>()
}
