/*
 * Shows a three-slide dark web education carousel with dot indicators and a button that moves to
 * the next slide, or closes the host activity on the last one. getSlides gives each slide as a
 * string array. Both EducationPagerAdapter and the page-change callback read these arrays. The dot
 * ImageViews are created once in onViewCreated and kept in a local array that the callback
 * captures, so each page change redraws the dots and the button label from that array. An
 * analytics report for the carousel is sent each time the view is created, if reporting is
 * enabled.
 */
package com.zenrivio.identity.ui.view.fragments.education

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2

import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.fragment.toolkit.BaseFragment
import com.zenrivio.identity.R
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.verizon.view.VZWButton

class DarkWebEducationFragment : BaseFragment() {

    private val tag: String = DarkWebEducationFragment::class.java.simpleName
    /**
     * Sizes the dot array, the adapter and the last-slide check. It must match the number of
     * arrays getSlides returns, or indexing by position goes out of range.
     */
    private val slideCount: Int = 3

    companion object Factory {
        fun createFragment(): DarkWebEducationFragment {
            return DarkWebEducationFragment()
        }
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.fragment_dark_web_info, viewGroup, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter receives the slide list and the count separately, so both must agree.
        val adapter = EducationPagerAdapter(this, getSlides(), slideCount)

        val pager = requireView().findViewById<ViewPager2>(R.id.educationViewPager)
        pager.adapter = adapter

        // One slot per slide. Index i matches pager position i, which lets the callback index the
        // array directly by position.
        val dotsImage: Array<ImageView?> = arrayOfNulls(slideCount)
        val sliderDotspanel = view.findViewById<LinearLayout>(R.id.slider_indicator)
        for (i in 0 until slideCount) {
            // activity!! throws if the fragment is detached when this loop runs.
            dotsImage[i] = ImageView(activity!!.applicationContext)
            dotsImage[i]!!.setImageDrawable(
                ContextCompat.getDrawable(
                    activity!!.applicationContext,
                    R.drawable.pager_default_indicator
                )
            )
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // setMargins takes raw pixels, so each dot gets 8 px on the left and right regardless
            // of screen density.
            params.setMargins(8, 0, 8, 0)
            sliderDotspanel.addView(dotsImage[i], params)
        }
        // Page 0 is the starting page, so its dot is marked selected here, before the page-change
        // callback is registered.
        dotsImage[0]?.setImageDrawable(
            ContextCompat.getDrawable(
                activity!!.applicationContext,
                R.drawable.pager_selected_indicator
            )
        )
        requireView().findViewById<ViewPager2>(R.id.educationViewPager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // For position 1, the button text becomes element 2 of the second slide array. All
                // three dots are then reset to the default drawable, and dot 1 is switched to the
                // selected drawable.
                override fun onPageSelected(position: Int) {
                    for (i in 0 until slideCount) {
                        requireView().findViewById<VZWButton>(R.id.nextBtn).setText(getSlides()[position][2])
                        dotsImage[i]?.setImageDrawable(
                            ContextCompat.getDrawable(
                                activity!!.applicationContext,
                                R.drawable.pager_default_indicator
                            )
                        )
                    }

                    dotsImage[position]?.setImageDrawable(
                        ContextCompat.getDrawable(
                            activity!!.applicationContext,
                            R.drawable.pager_selected_indicator
                        )
                    )
                }
            })

        requireView().findViewById<VZWButton>(R.id.nextBtn).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // With slideCount 3, a tap while on position 2 finishes the activity. On
                    // position 0 or 1 it advances the pager by one, for example from 1 to 2, which
                    // in turn fires onPageSelected.
                    if (requireView().findViewById<ViewPager2>(R.id.educationViewPager).currentItem == slideCount - 1) {
                        activity?.finish()
                    } else {
                        requireView().findViewById<ViewPager2>(R.id.educationViewPager)
                            .setCurrentItem(
                                requireView().findViewById<ViewPager2>(R.id.educationViewPager).currentItem + 1
                            )
                    }
                }
            }
        )
        sendCarouselEvent()
    }

    /**
     * Each array has a fixed order: index 0 is the title, 1 the description, 2 the button label
     * and 3 an ordinal label. The page-change callback reads index 2. A new list is built from
     * resources on each call.
     */
    fun getSlides(): MutableList<Array<String>> {
        return mutableListOf<Array<String>>(
            arrayOf(
                getString(R.string.dw_info_pager_title_1), getString(R.string.dw_info_pager_desc_1),
                getString(R.string.dw_info_btn_text_1), "First"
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
    /**
     * The report is created and sent only when the session is enabled. It uses the fixed names
     * "Identity-Education_Carousel" and "Identity-Enrolled_Home_Page", the string "education" and
     * false. The debug log then prints the report that was sent.
     */
    private fun sendCarouselEvent() {
        val reportSender: ReportSession = ReportSessionImpl(context)
        if (reportSender.isEnabled) {
            val report: Report = AnalyticsHelper.createReport(
                context,
                "Identity-Education_Carousel", "Identity-Enrolled_Home_Page",
                "education", false
            )
            reportSender.send(report)
            if (Logger.isLoggable(tag, Log.DEBUG)) {
                Logger.d(tag, "sendEducationCarouselScreenEvent $report")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
