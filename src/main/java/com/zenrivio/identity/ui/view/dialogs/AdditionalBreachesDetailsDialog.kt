/*
 * Shows a dialog listing the personal data exposed in a breach, built from a BreachDetails parcel
 * passed in the fragment arguments under "breach_response". onCreateDialog inflates the layout,
 * reads that argument and gets the BreachViewModel before calling setupViews, which turns the
 * breach into PIIData rows and binds them to a RecyclerView. The close image and the got-it button
 * both dismiss the dialog, but only the button notifies the shared dismissListener. Building the
 * views also sends a popup analytics report when reporting is enabled.
 */
package com.zenrivio.identity.ui.view.dialogs

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.dialog.DialogCallback
import com.zenrivio.identity.R
import com.zenrivio.identity.ui.data.PIIData
import com.zenrivio.identity.ui.view.adapters.PiiInfoAdapter
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.dws.ids.BreachDetails
import com.zenrivio.verizon.view.FontLoader
import com.ixsarix.utils.CommonPhoneUtils

class AdditionalBreachesDetailsDialog : DialogFragment(), View.OnClickListener {

    private val logTag: String = AdditionalBreachesDetailsDialog::class.java.simpleName
    private var adapter: PiiInfoAdapter? = null
    private var breachDetails: BreachDetails? = null
    private var viewModel: BreachViewModel? = null

    companion object{
         val tag: String = AdditionalBreachesDetailsDialog::class.java.simpleName
         /**
          * Lives in the companion object, so it is shared by every instance and outlives any one
          * dialog; it must be set before the button is tapped or the tap only dismisses.
          */
         var dismissListener: DialogCallback? = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Additional Breaches Details  Dialog called")
        }

        val factory = this.activity!!.layoutInflater
        val dialog = Dialog(this.activity!!)
        val view = factory.inflate(R.layout.other_personal_info_details_dialog, null)
        dialog.setTitle(resources.getString(R.string.blank_string))
        // Must run before setupViews, which reads breachDetails; a missing argument leaves it null
        // and the list empty.
        breachDetails = arguments?.getParcelable("breach_response")

        viewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        setupViews(view)
        // Tablets size the window to its content; phones take 99% of the visible frame width at
        // full height, e.g. a 1080-pixel frame gives 1069 pixels after truncating 1069.2.
        if (activity != null && CommonPhoneUtils.isTablet(activity!!)) {
            val displayrect = Rect()
            dialog.window!!.decorView.getWindowVisibleDisplayFrame(displayrect)
            dialog.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            val displayrect = Rect()
            dialog.window!!.decorView.getWindowVisibleDisplayFrame(displayrect)
            dialog.window!!.setLayout((displayrect.width() * 0.99f).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        }
        dialog.setContentView(view)
        return dialog
    }

    private fun setupViews(view: View) {
        val closeImageView = view.findViewById<View>(R.id.additionalDetailsDialogCloseImage)
        closeImageView.contentDescription = activity!!.resources.getString(R.string.close_text)
        closeImageView.setOnClickListener(this)
        // Falls back to an empty list when either the breach or the view model is null, so the
        // adapter always receives a list.
        val data = breachDetails?.let { viewModel?.getPiiData(it) }
            ?: ArrayList<PIIData>()
        adapter =
            PiiInfoAdapter( data as ArrayList<PIIData>)
        val recyclerView: RecyclerView = view.findViewById(R.id.infoStolenList)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        val gotItButton: Button = view.findViewById(R.id.detailsGotIt)
        gotItButton.typeface = FontLoader.getTypeface(activity,getString(R.string.vsm_bold_font))
        gotItButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener is called before dismiss and only from this button, not from the
                // close image.
                dismissListener?.onDismiss()
                this@AdditionalBreachesDetailsDialog.dismiss()
            }
        })
        analyticsPopupEvent()
    }

    /**
     * Any returned result, whatever its request or result code, closes the dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        dismiss()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.additionalDetailsDialogCloseImage ->  dismiss()
        }
    }
    private fun analyticsPopupEvent() {
        val reportSender = ReportSessionImpl(activity)
        if (reportSender.isEnabled()) {
            // The messaging flag comes from the host activity's intent and defaults to false when
            // the extra is absent.
            val startFromMessaging = activity!!.intent.getBooleanExtra("launched from messaging",
                false)
            val report = AnalyticsHelper.createReport(activity, "Identity-Additional_Personal_Data_Pop_up","Identity-Breach_Details",
                "popup",startFromMessaging)
            reportSender.send(report)
            if (Logger.isLoggable(
                    logTag,
                    Log.DEBUG
                )
            ) Logger.debug(logTag, "sendAdditionalPersonalDataDialogEvent $report")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
