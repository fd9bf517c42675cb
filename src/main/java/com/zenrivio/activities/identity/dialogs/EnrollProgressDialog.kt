package com.zenrivio.activities.identity.dialogs

import android.app.ProgressDialog
import android.content.Context
import com.quavevex.suite.R

/** The modal progress shown while an email is enrolled in identity monitoring. */
@Suppress("DEPRECATION")
class EnrollProgressDialog(context: Context?) : ProgressDialog(context) {
    init {
        setMessage(context?.getString(R.string.identity_enrolling))
        setCancelable(false)
        isIndeterminate = true
    }
}
