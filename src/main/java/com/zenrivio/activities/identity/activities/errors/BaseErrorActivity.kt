package com.zenrivio.activities.identity.activities.errors

import android.os.Bundle
import android.view.View
import com.quavevex.suite.R
import com.zenrivio.app.BaseActivity
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog

/**
 * The identity error screens: a message, an error code, Retry, and "not now" / dashboard
 * actions. Subclasses fill the texts and handle the clicks.
 */
open class BaseErrorActivity : BaseActivity(), View.OnClickListener {
    lateinit var progressDialog: IdentityProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.identity_error_activity)
        progressDialog = IdentityProgressDialog(this)
        for (id in intArrayOf(R.id.idtp_enroll_retry, R.id.error_not_now, R.id.idtp_dashboard)) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
    }

    /** The error layout holds every view the screens look up, so lookups are typed non-null. */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View?> findViewById(id: Int): T = super.findViewById<View>(id) as T

    fun showProgress(message: String) {
        progressDialog.setMessage(message)
        progressDialog.show()
    }

    fun getLoadingDialog(): IdentityProgressDialog = progressDialog

    fun hideProgress() {
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

    /** "Not now": by default asks whether to leave (showExitDialog). */
    open fun onNotNowClicked() {
        showExitDialog()
    }

    /** By default leaves the error screen. */
    open fun showExitDialog() {
        finish()
    }
}
