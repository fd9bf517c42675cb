/*
 * Shows a dismissible tip dialog with a single "got it" button and reports its display as an
 * analytics popup event. onCreateDialog inflates the layout into an AlertDialog and keeps it in
 * rootView. onCreateView runs after it: it attaches the button's click handler, allows closing by
 * touching outside, and sends the event.
 */
package com.zenrivio.identity.ui.view.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.identity.R
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.view.VZWButton

class GreatPasswordDialog : DialogFragment(), View.OnClickListener {
    val logTag: String = GreatPasswordDialog::class.java.simpleName
    private lateinit var rootView: View
    lateinit var passwordDialogGotItCta: VZWButton

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val inflater = activity!!.layoutInflater
        rootView = inflater.inflate(R.layout.great_password_dialog, null)
        builder.setView(rootView)

        return builder.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Needs rootView from onCreateDialog; the lateinit field would throw if read before it was
        // set.
        passwordDialogGotItCta = rootView.findViewById<VZWButton>(R.id.passwordDialogGotItCta)!!
        passwordDialogGotItCta.setOnClickListener(this)

        // dialog is the AlertDialog created above; a tap outside it cancels the dialog just as the
        // button dismisses it.
        dialog?.setCanceledOnTouchOutside(true)

        sendAnalyticsEvent()

        // The alert dialog already holds rootView, so no content view is returned here.
        return null
    }

    override fun onClick(v: View) {
        if (v.id == R.id.passwordDialogGotItCta) {
            dismiss()
        }
    }

    private fun sendAnalyticsEvent() {
        val reportSender: ReportSession = ReportSessionImpl(activity)
        // The event is skipped entirely when reporting is disabled, and the messaging flag falls
        // back to false when the host intent lacks it.
        if (reportSender.isEnabled()) {
            val launchedFromMessaging = activity!!.intent.getBooleanExtra("launched from messaging", false)
            val greatPasswordTipsDialogEvent =
                AnalyticsHelper.createReport(
                    activity, "Identity-Great_Password_Tips_Pop_up",
                    "Identity-Breach_Details", "popup", launchedFromMessaging
                )
            reportSender.send(greatPasswordTipsDialogEvent)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "sendGreatPasswordDialogEvent $greatPasswordTipsDialogEvent")
            }
        }
    }
}
