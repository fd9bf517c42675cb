/*
 * Shows a dark-web dashboard banner that stays hidden until a local
 * "BREACHES_ADDRESSED_IDENTITY_UNENROLLED" broadcast un-hides it, and hides it again on every
 * resume. The receiver is registered in onAttach and removed in onDetach, so it only listens while
 * the fragment is attached. onCreateView restyles the base banner view and sets up two click
 * paths. The close icon hides the banner. A tap anywhere else opens either the identity components
 * screen or the enrollment screen, depending on the stored enrollment state.
 */
package com.zenrivio.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenrivio.android.logging.Logger
import com.zenrivio.fragment.toolkit.BannerFragment
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class EnrollToIdentityBannerFragment : BannerFragment() {
    private lateinit var rootLayout: View
    private lateinit var closeButton: ImageView

    companion object {
        private val TAG = EnrollToIdentityBannerFragment::class.java.simpleName

        fun getTag() = TAG
    }

    /**
     * Runs for each matching local broadcast and only un-hides the banner; the debug line is
     * written only when the logger allows that level for this tag.
     */
    private val unenrollReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Logger.isLoggable(EnrollToIdentityBannerFragment.getTag(), 3)) {
                Logger.debug(EnrollToIdentityBannerFragment.getTag(), "Intent received")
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
        // The base class supplies the banner layout; the !! makes a null view fail here with a
        // NullPointerException rather than at a later view lookup.
        rootLayout = v!!
        val backgroundView = rootLayout.findViewById<View>(R.id.indicator)!!
        backgroundView.visibility = View.GONE
        rootLayout.setBackgroundResource(R.color.black)
        setTitle(getString(R.string.identity_dark_web_dashboard_title))
        setSummary(getString(R.string.identity_dark_web_dashboard_desc))
        closeButton = rootLayout.findViewById<ImageView>(R.id.close)!!
        closeButton.visibility = View.VISIBLE
        closeButton.setImageResource(R.drawable.close_icon)
        closeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
        closeButton.setOnClickListener { view -> onCloseClicked(view) }
        rootLayout.isClickable = true
        rootLayout.isFocusable = true
        rootLayout.setOnClickListener { view -> onBannerClicked(view) }
        return rootLayout
    }

    private fun onCloseClicked(view: View) {
        setHidden(true)
    }

    private fun onBannerClicked(view: View) {
        // A stored enrollment state of 6 opens the components screen as a single-top launch
        // without animation. Any other state opens enrollment, clearing activities above an
        // existing enrollment instance and recording "Banner Notification" as the trigger under a
        // key read from a string resource.
        if (IdentityStorage.getInstance(context).enrollmentState == 6) {
            val componentsIntent = QuaveVexIntents.IDENTITY_COMPONENTS_ACTIVITY.getIntentObj(
                context)
            componentsIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivity(componentsIntent)
        } else {
            val enrollIntent = QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.getIntentObj(activity)
            enrollIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            enrollIntent.putExtra(getString(R.string.last_trigger_action),
                "Banner Notification")
            startActivity(enrollIntent)
        }
    }

    override fun onResume() {
        super.onResume()
        //hide self on next resume
        setHidden(true)
    }

    /**
     * Does nothing when the fragment has no context, and then no broadcast can un-hide the banner.
     */
    private fun registerReceiver() {
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(unenrollReceiver,
                IntentFilter("BREACHES_ADDRESSED_IDENTITY_UNENROLLED"))
        }
    }

    private fun unregisterReceiver() {
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(unenrollReceiver)
        }
    }
}
