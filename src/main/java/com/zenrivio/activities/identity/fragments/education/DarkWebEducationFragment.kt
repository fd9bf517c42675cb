/*
 * Shows a swipeable dark web education carousel in a ViewPager2, with one page for basic users and
 * three for everyone else. onCreateView creates the DarkWebBasicScan check and inflates the
 * layout. onViewCreated then fixes the page count, builds the pages from getEducationPages, adds
 * one indicator dot per page, and wires a page-change callback and the next button. pageCount is
 * the shared state that ties these together, so it has to be settled before the page list is
 * built. After setup, an analytics report is sent when the report session is enabled.
 */
package com.zenrivio.activities.identity.fragments.education

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.zenrivio.activities.identity.delegate.DarkWebBasicScan
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.fragment.toolkit.BaseFragment
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.settings.VerizonSettings
import com.zenrivio.verizon.view.VZWButton
import com.quavevex.suite.R

class DarkWebEducationFragment : BaseFragment() {
    private val logTag: String = DarkWebEducationFragment::class.java.simpleName
    private lateinit var darkWebBasicScan: DarkWebBasicScan
    /**
     * Starts at 3 and drops to 1 in onViewCreated for basic users. getEducationPages, the dot
     * loop, the page callback and the next button all read it.
     */
    private var pageCount = 3


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must exist before onViewCreated reads it; the fragment lifecycle runs onCreateView
        // first, so the lateinit field is set by then.
        darkWebBasicScan = DarkWebBasicScan(VerizonSettings.getInstance(requireContext()))
        return inflater.inflate(R.layout.fragment_dark_web_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sliderDotspanel =
            view.findViewById<View>(R.id.slider_indicator) as LinearLayout

        // Basic users get a single page and no page indicator
        if (darkWebBasicScan.isBasicUser(requireContext())) {
            pageCount = 1
            sliderDotspanel.visibility = View.GONE
        }

        // The page list is built only after pageCount may have dropped to 1, so its size matches
        // the count handed to the adapter.
        val pagerAdapter = EducationPagerAdapter(this, getEducationPages(), pageCount)
        view.findViewById<ViewPager2>(R.id.educationViewPager)!!.adapter = pagerAdapter
        val dotsCount = pageCount
        // Holds one dot per page, filled by the loop below. For a basic user this is a single dot
        // inside the hidden panel.
        val dots = arrayOfNulls<ImageView>(dotsCount)
        for (i in 0 until dotsCount) {
            dots[i] = ImageView(requireContext())
            dots[i]!!.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.pager_default_indicator
                )
            )
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // These margins are in pixels, because setMargins takes pixel values.
            params.setMargins(8, 0, 8, 0)
            sliderDotspanel.addView(dots[i], params)
        }
        // The pager opens on page 0, so the first dot starts out selected.
        dots[0]?.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.pager_selected_indicator
            )
        )
        view.findViewById<ViewPager2>(R.id.educationViewPager)!!
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Every dot is reset to the default drawable, and then only the dot at
                    // position is marked selected. The button label comes from element 2 of the
                    // selected page, so on position 1 of three pages it reads dw_info_btn_text_2.
                    for (i in 0 until pageCount) {
                        view.findViewById<VZWButton>(R.id.nextBtn)!!
                            .setText(getEducationPages()[position][2])
                        dots[i]?.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.pager_default_indicator
                            )
                        )
                    }
                    dots[position]?.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.pager_selected_indicator
                        )
                    )
                }
            })

        view.findViewById<VZWButton>(R.id.nextBtn)!!.setOnClickListener {
            // On the last page (index 2 of three, or index 0 for a basic user) the button closes
            // the host activity. On any other page it moves forward one page.
            if (view.findViewById<ViewPager2>(R.id.educationViewPager)!!.currentItem == pageCount - 1) {
                activity?.finish()
            } else {
                view.findViewById<ViewPager2>(R.id.educationViewPager)!!.currentItem =
                    view.findViewById<ViewPager2>(R.id.educationViewPager)!!.currentItem + 1
            }
        }
        sendCarouselEvent()
    }

    private fun sendCarouselEvent() {
        val session: ReportSession = ReportSessionImpl(context)
        if (session.isEnabled) {
            val builder = AnalyticsHelper.createReport(
                context,
                "Identity-Education_Carousel",
                "Identity-Enrolled_Home_Page",
                "education",
                false
            )
            val report: Report = builder
            session.send(report)
            // 3 is the debug log level
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, "sendEducationCarouselScreenEvent $report")
            }
        }
    }

    /**
     * Each page is an array of title, description, button label and a fixed ordinal word; this
     * class reads element 2. With pageCount 1 it returns one page with the basic-user description
     * and an OK label. Otherwise it returns three pages. It is called again on every page
     * selection, so the strings are looked up each time.
     */
    fun getEducationPages(): List<Array<String>> {
        return if (pageCount == 1) {
            listOf(
                arrayOf(
                    getString(R.string.dw_info_pager_title_1),
                    getString(R.string.dw_info_pager_desc_basic_user),
                    getString(R.string.ok_string),
                    "First"
                ))
        } else {
            listOf(
                arrayOf(
                    getString(R.string.dw_info_pager_title_1),
                    getString(R.string.dw_info_pager_desc_1),
                    getString(R.string.dw_info_btn_text_1),
                    "First"
                ),
                arrayOf(
                    getString(R.string.dw_info_pager_title_2),
                    getString(R.string.dw_info_pager_desc_2),
                    getString(R.string.dw_info_btn_text_2),
                    "Second"
                ),
                arrayOf(
                    getString(R.string.dw_info_pager_title_3),
                    getString(R.string.dw_info_pager_desc_3),
                    getString(R.string.dw_info_btn_text_3),
                    "Third"
                )
            )
        }
    }


    companion object {
        /**
         * Takes no arguments, so the fragment needs no setup before it is shown.
         */
        fun newInstance(): DarkWebEducationFragment {
            return DarkWebEducationFragment()
        }
    }
}
