/*
 * Builds one content fragment per page and passes that page's strings as the fragment's arguments.
 */
package com.zenrivio.activities.identity.fragments.education

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The education carousel: one ViewPagerContentFragment a page (title, text, button, banner). */
class EducationPagerAdapter(
    fragment: Fragment,
    private val pages: List<Array<String>>,
    private val pageCount: Int
) : FragmentStateAdapter(fragment) {

    /**
     * pageCount must not exceed pages.size, or createFragment fails with an index error for the
     * extra positions.
     */
    override fun getItemCount(): Int = pageCount

    override fun createFragment(position: Int): Fragment {
        val fragment = ViewPagerContentFragment()
        // Arguments set before attachment survive the framework recreating the fragment.
        fragment.arguments = Bundle().apply { putStringArray("EDUCATION_STRING_OBJECT", pages[position]) }
        return fragment
    }
}
