/*
 * Shows one education slide. The title, description and banner come from a string array argument
 * under "EDUCATION_STRING_OBJECT", and a close button finishes the host activity. If that argument
 * is missing, the texts and banner keep whatever the layout defines.
 */
package com.zenrivio.identity.ui.view.fragments.education

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.zenrivio.identity.R
import com.zenrivio.verizon.view.VZWTextView

class ViewPagerContentFragment : Fragment() {

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate((R.layout.item_dark_web_info), viewGroup, false)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Inside apply the receiver is the arguments Bundle, so getStringArray reads from it. The
        // !! throws if the key holds a null array.
        arguments?.takeIf { it.containsKey("EDUCATION_STRING_OBJECT") }?.apply {

            requireView().findViewById<VZWTextView>(R.id.infoTitleTv).text = getStringArray("EDUCATION_STRING_OBJECT")!![0]

            requireView().findViewById<VZWTextView>(R.id.infoDescTv).text = getStringArray("EDUCATION_STRING_OBJECT")!![1]

            showBannerForColor(getStringArray("EDUCATION_STRING_OBJECT")!![3])
        }

        // Closing finishes the whole host activity, not just this slide.
        requireView().findViewById<ImageView>(R.id.closeBanner).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.finish()
            }
        })
    }


    /**
     * The key comes from index 3 of the slide array. For example, "Second" shows
     * ic_darkweb_info_second, and any other string leaves the banner unchanged.
     */
    fun showBannerForColor(color : String){
        when (color) {
            "First" -> requireView().findViewById<AppCompatImageView>(R.id.bannerIv).setImageDrawable(resources.getDrawable(R.drawable.ic_darkweb_info_first))
            "Second" -> requireView().findViewById<AppCompatImageView>(R.id.bannerIv).setImageDrawable(resources.getDrawable(R.drawable.ic_darkweb_info_second))
            "Third"-> requireView().findViewById<AppCompatImageView>(R.id.bannerIv).setImageDrawable(resources.getDrawable(R.drawable.ic_darkweb_info_third))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
