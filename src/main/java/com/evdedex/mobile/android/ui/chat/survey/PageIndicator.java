package com.evdedex.mobile.android.ui.chat.survey;

import androidx.viewpager.widget.ViewPager;

/**
 * An indicator of a ViewPager's current page.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener
{
    void setViewPager(ViewPager view);

    void setCurrentItem(int item);

    void notifyDataSetChanged();
}
