package com.zenrivio.activities.identity.fragments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zenrivio.identity.ui.data.DWSBreach

/** Shared in one activity: the breaches a list shows and the one it opened, for the details screen. */
class BreachSharedViewModel : ViewModel() {
    private val breaches = MutableLiveData<List<DWSBreach>>()
    private val selected = MutableLiveData<DWSBreach>()

    fun setBreaches(list: List<DWSBreach?>) {
        breaches.value = list.filterNotNull()
    }

    fun getBreaches(): LiveData<List<DWSBreach>> = breaches

    fun selectBreach(breach: DWSBreach) {
        selected.value = breach
    }

    fun getBreach(): LiveData<DWSBreach> = selected
}
