package com.renratro.android.verizon.vmsp.activity.optimize;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The results screen's pages, one a scan mode, in the screen's order.
 */
class ResultsPagerAdapter extends FragmentPagerAdapter
{
    private final ResultsActivity activity;

    ResultsPagerAdapter(ResultsActivity activity, FragmentManager fragmentManager)
    {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position)
    {
        return activity.scanPages[position];
    }

    @Override
    public int getCount()
    {
        return ResultsActivity.scanModes.length;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return activity.getString(ResultsActivity.scanModes[position].title);
    }
}
