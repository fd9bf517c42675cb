/*
 * Supplies the view pager's pages from the tab arrays: the page count is the number of fragment
 * classes, and each title comes from titles at the same index, so titles must be at least as long.
 */
package com.renratro.android.verizon.vmsp.actionbar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * One page a tab: a new fragment of the tab's class.
 */
class TabPagerAdapter extends FragmentPagerAdapter
{
    private final Class<?>[] fragmentClasses;
    private final CharSequence[] titles;

    TabPagerAdapter(FragmentManager fragmentManager, Class<?>[] fragmentClasses, CharSequence[] titles)
    {
        // With this behavior only the shown page's fragment is resumed; the others stop at
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragmentClasses = fragmentClasses;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position)
    {
        try
        {
            // Needs an accessible no-argument constructor; a class that is not a Fragment fails
            // the cast with ClassCastException, which the catch does not cover.
            return (Fragment) fragmentClasses[position].getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot create the tab " + fragmentClasses[position].getName(), e);
        }
    }

    @Override
    public int getCount()
    {
        return fragmentClasses.length;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles[position];
    }
}
