package com.zenrivio.activities.identity.fragments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zenrivio.identity.ui.data.DWSBreach

/** Shared in one activity: the breaches last loaded for an email's breach list, for the email list's counts. */
class UserListSharedViewModel : ViewModel() {
    private val breaches = MutableLiveData<List<DWSBreach>>()

    fun updateBreaches(list: List<DWSBreach?>) {
        breaches.value = list.filterNotNull()
    }

    fun getBreaches(): LiveData<List<DWSBreach>> = breaches
}
