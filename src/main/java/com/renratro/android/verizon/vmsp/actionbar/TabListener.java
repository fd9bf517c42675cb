/*
 * Moves the activity's view pager to the selected tab's position, so tab index and page index must
 * match; TabPageChangeListener handles the reverse direction.
 */
package com.renratro.android.verizon.vmsp.actionbar;

import android.app.ActionBar;
import android.app.FragmentTransaction;

/**
 * A tab selected in the action bar shows its page.
 */
class TabListener implements ActionBar.TabListener
{
    private final MainActionBarActivity activity;

    TabListener(MainActionBarActivity.TabSetup tabSetup, MainActionBarActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        activity.pager.setCurrentItem(tab.getPosition());
    }

    /**
     * Unselect and reselect need nothing, since the pager only follows the newly selected tab.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }
}
