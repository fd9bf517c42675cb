/*
 * Shows one equal-width tab view per ViewPager page in a horizontal row and keeps the row tied to
 * the pager. Tabs are built by initTabs once both a TabAdapter and a ViewPager are set, in either
 * order. Clicking a tab selects its page. The view registers itself as the pager's page-change
 * listener and forwards every event to an optional listener set through setOnPageChangeListener.
 * Divider color, drawable and margins are read from styled attributes at construction, with the
 * field values as defaults.
 */
package com.zenrivio.quicktour.extensions;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.unifiedregistration.resources.R;

import java.util.ArrayList;

public class FixedTabsView extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;

    /**
     * Opaque ARGB default color, kept when no dividerColor attribute is given.
     */
    private int dividerColor = 0xFF636363;
    private Drawable dividerDrawable;
    /**
     * Default margins are raw pixel counts; attribute values are read as dimension pixel sizes and
     * replace them.
     */
    private int dividerMarginTop = 12;
    private int dividerMarginBottom = 21;

    private TabAdapter adapter;

    private ViewPager.OnPageChangeListener pageChangeListener;

    private ArrayList<View> tabViews = new ArrayList<View>();

    private Context context;

    public FixedTabsView(Context context) {
        this(context, null);
    }

    public FixedTabsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedTabsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ViewPagerExtensions, defStyle, 0);

        dividerColor = a.getColor(R.styleable.ViewPagerExtensions_dividerColor,
                dividerColor);
        dividerMarginTop = a.getDimensionPixelSize(
                R.styleable.ViewPagerExtensions_dividerMarginTop,
                dividerMarginTop);
        dividerMarginBottom = a.getDimensionPixelSize(
                R.styleable.ViewPagerExtensions_dividerMarginBottom,
                dividerMarginBottom);

        dividerDrawable = a.getDrawable(R.styleable.ViewPagerExtensions_dividerDrawable);

        a.recycle();

        setOrientation(HORIZONTAL);
    }

    /**
     * Builds the tabs only if a ViewPager is already set; otherwise setViewPager builds them later
     * with the color resource it is given.
     */
    public void setAdapter(TabAdapter adapter,int tabTextColorResId) {
        this.adapter = adapter;
        if(Logger.isLoggable(CLSS, 3))
            Logger.debug(CLSS,"calling setAdapter "+this.adapter+" ---- "+viewPager);
        if (viewPager != null && this.adapter != null) {
            if(Logger.isLoggable(CLSS, 3))
                Logger.debug(CLSS,"calling init tabs from $$$$$$$$$$$ setAdapter ----------"+tabTextColorResId);
            initTabs(tabTextColorResId);
            if(Logger.isLoggable(CLSS, 3))
                Logger.debug(CLSS,"calling init tabs from $$$$$$$$$$$ setViewPager ----------");
        }
    }

    public TabAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager,int tabTextColorResId) {
        this.viewPager = viewPager;
        // Registering this view replaces any listener already on the pager, so other listeners
        // must go through setOnPageChangeListener. A null pager throws here, before the check
        // below.
        viewPager.setOnPageChangeListener(this);
        if (this.viewPager != null && this.adapter != null) {
            if(Logger.isLoggable(CLSS, 3))
                Logger.debug(CLSS,"calling init tabs from %%%%%%%%%% setViewPager ----------"+tabTextColorResId);
            initTabs(tabTextColorResId);
            if(Logger.isLoggable(CLSS, 3))
                Logger.debug(CLSS,"calling init tabs from %%%%%%%%%%% setViewPager ----------");
        }
    }

    private void initTabs(int tabTextColorResId) {
        Logger.debug(CLSS, "inside init tabs");
        // Clears both the child views and tabViews before rebuilding, so repeated calls leave one
        // view per page instead of appending duplicates.
        removeAllViews();
        tabViews.clear();
        if(this.adapter == null){
            return;
        }
        Logger.debug(CLSS, "inside init tabs - return");
        // The count comes from the pager's own adapter, not from the TabAdapter, so the TabAdapter
        // must supply a view for every pager index.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            View tabContent = adapter.getView(i,tabTextColorResId);
            // Zero width with weight 1 gives each tab an equal share of the row; with four pages,
            // each tab takes a quarter of the width.
            tabContent.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LayoutParams.WRAP_CONTENT, 1.0f));
            addView(tabContent);
            tabViews.add(tabContent);
            // The index is copied into a final local so each click listener keeps its own page
            // number.
            final int index = i;
            viewPager.getAdapter().getCount();
            tabContent.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if(Logger.isLoggable(CLSS, 3))
            Logger.debug(CLSS,"###########################- "+position);
        // Rebuilds every tab view on each page change, passing the selected position as the value
        // given to the adapter's getView, and only then forwards the event.
        initTabs(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Builds a 1-pixel-wide, full-height divider, preferring the drawable over the plain color
     * when one was configured.
     */
    private View getSeparator() {
        View separator = new View(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1,
                LayoutParams.MATCH_PARENT);
        lp.setMargins(0, dividerMarginTop, 0, dividerMarginBottom);
        separator.setLayoutParams(lp);
        if (dividerDrawable != null) {
            separator.setBackgroundDrawable(dividerDrawable);
        } else {
            separator.setBackgroundColor(dividerColor);
        }

        return separator;
    }

    private static final String CLSS = "com.zenrivio.quicktour.extensions";
}
