package com.zenrivio.identity.ui.callback

import com.zenrivio.sdk.settingsstore.Settings
import com.zenrivio.sdk.settingsstore.error.SettingsStoreError

/** Progress and outcome of a settings store call. */
interface SettingsStoreCallback {
    fun onProgress()

    fun onSuccess()

    fun onSettingsFetched(settings: Settings?)

    fun onFailure(error: SettingsStoreError)
}
