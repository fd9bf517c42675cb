package com.zenrivio.identity.data.repository

import android.content.Context
import com.zenrivio.identity.ui.data.DWSSettings
import com.zenrivio.identity.utils.storage.IdentityStorage

/** The alert settings as last known on this device (kept in the identity storage). */
class DWSSettingsRepository(context: Context) {
    private val storage = IdentityStorage.getInstance(context)

    fun getSettings(): DWSSettings = DWSSettings(storage.primaryEmail, storage.isEmailAlertEnabled,
        storage.isPushAlertEnabled, "", false)
}
