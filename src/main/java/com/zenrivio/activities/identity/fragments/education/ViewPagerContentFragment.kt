/*
 * Displays one carousel page: it fills the title and description from a string array in its
 * arguments, picks a banner image from the array's fourth entry, and makes the close icon finish
 * the host activity.
 */
package com.zenrivio.activities.identity.fragments.education

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.zenrivio.verizon.view.VZWTextView
import com.quavevex.suite.R

class ViewPagerContentFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.item_dark_web_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Skipped when the arguments lack the key, leaving the layout's own text and image.
        // Otherwise index 0 is the title, 1 the description and 3 the banner key, while index 2 is
        // not used here.
        arguments?.takeIf { it.containsKey("EDUCATION_STRING_OBJECT") }?.apply {
            requireView().findViewById<VZWTextView>(R.id.infoTitleTv)!!
                .setText(this.getStringArray("EDUCATION_STRING_OBJECT")!![0])
            requireView().findViewById<VZWTextView>(R.id.infoDescTv)!!
                .setText(this.getStringArray("EDUCATION_STRING_OBJECT")!![1])
            setBannerColor(
                this.getStringArray("EDUCATION_STRING_OBJECT")!![3]
            )
        }
        requireView().findViewById<ImageView>(R.id.closeBanner)!!.setOnClickListener {
            activity?.finish()
        }
    }

    /**
     * Uses requireView, so it works only after the view exists; a key other than First, Second or
     * Third leaves the banner unchanged.
     */
    fun setBannerColor(color: String) {
        when (color) {
            "First" -> requireView().findViewById<AppCompatImageView>(R.id.bannerIv)!!
                .setImageDrawable(resources.getDrawable(R.drawable.ic_darkweb_info_first))

            "Second" -> requireView().findViewById<AppCompatImageView>(R.id.bannerIv)!!
                .setImageDrawable(resources.getDrawable(R.drawable.ic_darkweb_info_second))

            "Third" -> requireView().findViewById<AppCompatImageView>(R.id.bannerIv)!!
                .setImageDrawable(resources.getDrawable(R.drawable.ic_darkweb_info_third))
        }
    }

}
