/*
 * Supplies a ViewPager with one inflated page per position, each painted with a shared background
 * colour and removed again when the pager drops it.
 */
package com.zenrivio.quicktour.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * The quick tour's pages, one layout each, on the given background colour.
 */
public class QuickTourPagerAdapter extends PagerAdapter {
    private final Activity mActivity;
    private final int mCount;
    private final int mBackgroundColor;
    private final List<Integer> mLayouts;

    public QuickTourPagerAdapter(Activity activity, int count, int backgroundColor, int textColor, List<Integer> layouts) {
        mActivity = activity;
        // The count is taken as given, so the layout list must hold at least that many ids or
        // instantiateItem fails.
        mCount = count;
        mBackgroundColor = backgroundColor;
        mLayouts = layouts;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching so the page view itself is returned, then added to the
        // container explicitly.
        View page = mActivity.getLayoutInflater().inflate(mLayouts.get(position), container, false);
        page.setBackgroundColor(mBackgroundColor);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view is its own key object, so identity is enough.
        return view == object;
    }
}
