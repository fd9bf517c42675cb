/*
 * Shows a list of the personal data items stolen in one breach. The breach arrives as a BreachInfo
 * parcelable argument under "breach_response". onCreateDialog builds a plain Dialog, reads that
 * argument, obtains BreachViewModel and fills a RecyclerView through ElementsAdapter with
 * getInfoStolen's result. It then sizes the window by device type before setting the content. The
 * got-it button notifies a callback kept in the companion object and dismisses; the close icon,
 * and any activity result, just dismiss. A display analytics report is sent during view setup.
 */
package com.zenrivio.activities.identity.dialogs

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.activities.identity.elements.ElementsAdapter
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.dialog.ConfirmationListener
import com.zenrivio.dws.einstein.data.BreachInfo
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.android.logging.Logger
import com.zenrivio.verizon.view.FontLoader
import com.ixsarix.utils.CommonPhoneUtils
import com.quavevex.suite.R

class AdditionalBreachesDetailsDialog : DialogFragment(), View.OnClickListener {
    private val logTag = AdditionalBreachesDetailsDialog::class.java.simpleName
    /**
     * Stays null when the argument is missing, which makes the list empty rather than failing.
     */
    private var breachInfo: BreachInfo? = null
    private lateinit var breachViewModel: BreachViewModel
    private lateinit var adapter: ElementsAdapter

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Logger.debug(logTag, "Additional Breaches Details  Dialog called")
        val inflater = requireActivity().layoutInflater
        val alertDialog = Dialog(requireActivity())
        val view = inflater.inflate(R.layout.other_personal_info_details_dialog, null)
        alertDialog.setTitle(resources.getString(R.string.blank_string))

        breachInfo = arguments?.getParcelable<BreachInfo>("breach_response")
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)

        setupViews(view)

        // Tablets wrap content on both axes. Phones take 99% of the visible frame width and full
        // height; a 1080 px frame gives (1080 × 0.99).toInt() = 1069 px.
        if (activity != null && CommonPhoneUtils.isTablet(activity)) {
            val displayRectangle = Rect()
            val window = alertDialog.window
            window!!.decorView.getWindowVisibleDisplayFrame(displayRectangle)
            alertDialog.window!!.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        } else {
            val displayRectangle = Rect()
            val window = alertDialog.window
            window!!.decorView.getWindowVisibleDisplayFrame(displayRectangle)
            alertDialog.window!!.setLayout(
                (displayRectangle.width() * 0.99f).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        alertDialog.setContentView(view)
        return alertDialog
    }

    private fun setupViews(view: View) {
        view.findViewById<View>(R.id.additionalDetailsDialogCloseImage)!!
            .setContentDescription(requireActivity().resources.getString(R.string.close_text))
        view.findViewById<View>(R.id.additionalDetailsDialogCloseImage)!!.setOnClickListener(this)
        // Both a missing breach and a null result from getInfoStolen fall back to an empty
        // ArrayList. The cast on the next line requires the value to be an ArrayList at runtime.
        val additionalDetailsList = if (breachInfo != null) {
            breachViewModel.getInfoStolen(breachInfo!!)
        } else {
            null
        } ?: ArrayList<Any>()
        adapter = ElementsAdapter(additionalDetailsList as ArrayList<*>)
        val additionalPersonalDetailsList = view.findViewById<RecyclerView>(R.id.infoStolenList)!!
        additionalPersonalDetailsList.layoutManager = LinearLayoutManager(activity)
        additionalPersonalDetailsList.adapter = adapter
        val gotItButton = view.findViewById<Button>(R.id.detailsGotIt)!!
        gotItButton.typeface = FontLoader.getTypeface(activity, getString(com.zenrivio.identity.R.string.vsm_bold_font))
        // dialogCallback lives in the companion object, so one value is shared by every instance
        // of this dialog. The null check skips notification when it is unset.
        gotItButton.setOnClickListener {
            if (dialogCallback != null) {
                dialogCallback!!.onPositiveButtonClick()
            }
            dismiss()
        }
        reportDialogShown()
    }

    /**
     * Dismisses on any result, whatever the request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        dismiss()
    }

    override fun onClick(view: View) {
        if (view.id == R.id.additionalDetailsDialogCloseImage) {
            dismiss()
        }
    }

    /**
     * Called from setupViews, so one report is sent per onCreateDialog when reporting is enabled.
     * The messaging flag defaults to false if the activity intent lacks the extra.
     */
    private fun reportDialogShown() {
        val reportSession: ReportSession = ReportSessionImpl(activity)
        if (reportSession.isEnabled) {
            val message: Report = AnalyticsHelper.createReport(
                activity,
                "Identity-Additional_Personal_Data_Pop_up",
                "Identity-Breach_Details",
                "popup",
                requireActivity().intent.getBooleanExtra("launched from messaging", false)
            )
            reportSession.send(message)
            Logger.debug(logTag, "sendAdditionalPersonalDataDialogEvent $message")
        }
    }

    companion object {
        /**
         * Holds the same simple class name as logTag, and getLogTag exposes it without needing an
         * instance.
         */
        private val TAG = AdditionalBreachesDetailsDialog::class.java.simpleName
        private var dialogCallback: ConfirmationListener? = null
        fun getLogTag(): String {
            return TAG
        }
    }
}
