/*
 * Gives the identity overview's pager a fixed two pages and builds a new fragment whenever the
 * pager asks for one.
 */
package com.zenrivio.activities.identity.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The overview's two tabs: the breaches, then the monitored items. */
class IdentityOverviewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = 2

    /**
     * Every position other than 0 gets the monitored items fragment.
     */
    override fun createFragment(position: Int): Fragment =
        if (position == 0) DWBreachOverviewListFragment.create() else MonitoredInfoFragment.newInstance()
}
