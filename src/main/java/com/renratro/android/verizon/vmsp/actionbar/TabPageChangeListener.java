/*
 * Selects the action bar tab at the index of the page the pager settled on; with TabListener it
 * keeps tabs and pages in step.
 */
package com.renratro.android.verizon.vmsp.actionbar;

import android.app.ActionBar;

import androidx.viewpager.widget.ViewPager;

/**
 * A page swiped to selects its tab.
 */
class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener
{
    private final ActionBar actionBar;

    TabPageChangeListener(MainActionBarActivity.TabSetup tabSetup, MainActionBarActivity activity, ActionBar actionBar)
    {
        this.actionBar = actionBar;
    }

    @Override
    public void onPageSelected(int position)
    {
        actionBar.setSelectedNavigationItem(position);
    }
}
