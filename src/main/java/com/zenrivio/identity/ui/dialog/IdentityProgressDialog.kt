package com.zenrivio.identity.ui.dialog

import android.app.ProgressDialog
import android.content.Context

/** The identity screens' modal "please wait" dialog with an optional message. */
@Suppress("DEPRECATION")
class IdentityProgressDialog @JvmOverloads constructor(context: Context?, message: String? = null) :
    ProgressDialog(context) {
    init {
        if (message != null) setMessage(message)
        setCancelable(false)
        isIndeterminate = true
    }
}
