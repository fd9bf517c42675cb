/*
 * Shows a banner saying that an in-app update has downloaded, with a relaunch button that installs
 * it. The banner stays hidden until an "IN_APP_UPDATE_DOWNLOADED" local broadcast arrives, and it
 * is hidden again on each resume. The receiver is registered in onAttach and removed in onDetach.
 * Clicks on the relaunch button reach onClick because the fragment itself is set as the listener.
 */
package com.zenrivio.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenrivio.android.logging.Logger
import com.zenrivio.fragment.toolkit.BannerFragment
import com.zenrivio.verizon.view.VZWButton
import com.quavevex.suite.R

class InAppUpdateBannerFragment : BannerFragment() {

    private lateinit var rootLayout: View

    companion object {
        private val TAG = InAppUpdateBannerFragment::class.java.simpleName

        fun getTag() = TAG
    }

    private val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Logger.isLoggable(InAppUpdateBannerFragment.getTag(), 3)) {
                Logger.debug(InAppUpdateBannerFragment.getTag(), "Intent received")
            }
            setHidden(false)
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        registerReceiver()
    }

    override fun onDetach() {
        unregisterReceiver()
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        rootLayout = v!!
        rootLayout.setBackgroundResource(R.color.black)
        rootLayout.findViewById<View>(R.id.indicator)!!.visibility = View.GONE
        // The close icon is hidden, so the banner can only be acted on through the relaunch button
        // or hidden by a later resume.
        rootLayout.findViewById<View>(R.id.close)!!.visibility = View.GONE
        val relaunchButton = rootLayout.findViewById<VZWButton>(R.id.relaunch)!!
        relaunchButton.visibility = View.VISIBLE
        relaunchButton.setOnClickListener(this)
        (rootLayout.findViewById<View>(R.id.title) as TextView).setTextColor(Color.WHITE)
        val appName = getString(R.string.app_name)
        setTitle(getString(R.string.in_app_downloaded_title, appName))
        // The root is not clickable, so only the relaunch button reacts to taps.
        rootLayout.isClickable = false
        rootLayout.isFocusable = true
        return rootLayout
    }

    override fun onResume() {
        super.onResume()
        //hide self on next resume
        setHidden(true)
    }

    /**
     * Skipped when there is no context, so no broadcast can then un-hide the banner.
     */
    private fun registerReceiver() {
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(downloadReceiver,
                IntentFilter("IN_APP_UPDATE_DOWNLOADED"))
        }
    }

    private fun unregisterReceiver() {
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(downloadReceiver)
        }
    }

    /**
     * The base handler runs first for every click. Only the relaunch button then asks Play Core to
     * finish installing the downloaded update, which restarts the app.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        if (v?.id == R.id.relaunch) {
            com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(requireContext()).completeUpdate()
        }
    }
}
