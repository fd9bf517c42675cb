package com.zenrivio.identity.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenrivio.identity.data.network.IdentityNetwork
import kotlin.concurrent.thread

/**
 * The token that the identity token service issues to this install, fetched off the main thread;
 * null when the service could not be reached.
 */
class CspTokenViewModel(application: Application) : AndroidViewModel(application) {

    private val token = MutableLiveData<String?>()

    val cspToken: LiveData<String?> = token

    init {
        retry()
    }

    /** Asks the token service again. */
    fun retry() {
        thread {
            token.postValue(try {
                IdentityNetwork.refreshToken(getApplication())
            } catch (e: Exception) {
                null
            })
        }
    }
}
