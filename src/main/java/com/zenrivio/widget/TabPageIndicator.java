/*
 * Horizontally scrolling strip of text tabs kept in step with a ViewPager. setViewPager registers
 * this view as the pager's page change listener and builds one TabView per adapter page inside a
 * single LinearLayout row. Clicking a tab moves the pager, and a page selection from the pager
 * calls setCurrentItem, which marks the matching tab selected and posts a scroll that centers it.
 * Page events are passed on to an optional outside listener, and a click on the tab already shown
 * also reaches the reselect listener. setCurrentItem throws IllegalStateException until a pager is
 * bound, and populateTabs reads the bound pager's adapter.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrivio.framework.resources.R;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    public interface TabReselectedListener {
        void onTabReselected(int pos);
    }

    /**
     * Used as the tab text when the adapter returns a null page title.
     */
    private static final CharSequence emptyText = "";

    /**
     * Minus one means no background was configured, so TabView falls back to the bundled selector
     * drawable.
     */
    private int tabBackground;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    /**
     * Minus one for textAppearance or textSize means the tab keeps its default; maxLines defaults
     * to 1.
     */
    private int textAppearance;
    private int maxLines;
    private int textSize;

    // Normal text style
    private int normalTextStyle = Typeface.BOLD;
    // Selected text style
    private int selectedTextStyle = Typeface.BOLD;

    /**
     * Holds at most one queued centering scroll. Each scrollToTab call replaces it, it clears
     * itself when it runs, and it is reposted on attach and removed on detach.
     */
    private Runnable pendingScroll;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabReselectedListener tabReselectedListener;

    private final LinearLayout tabContainer;
    /**
     * Width cap used by TabView.onMeasure; it is minus one when there are fewer than two tabs or
     * the width spec is unspecified.
     */
    private int maxTabWidth;
    private int selectedTab;

    /**
     * The pager's current item is read before it is changed, so equality means the user tapped the
     * tab already shown and the reselect listener fires. Otherwise the pager's page change drives
     * the tab update through onPageSelected.
     */
    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            TabView tabView = (TabView)view;
            int oldSelectedTabPos = viewPager.getCurrentItem();
            int newSelectedTabPos = tabView.getTabIndex();
            viewPager.setCurrentItem(newSelectedTabPos);
            if(oldSelectedTabPos == newSelectedTabPos
                    && tabReselectedListener != null) {
                tabReselectedListener.onTabReselected(newSelectedTabPos);
            }
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);


        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabPagerIndicator);
        tabBackground = a.getResourceId(R.styleable.TabPagerIndicator_tabBackground, -1);
        paddingLeft = a.getDimensionPixelSize(R.styleable.TabPagerIndicator_tabPaddingLeft, 0);
        paddingRight = a.getDimensionPixelSize(R.styleable.TabPagerIndicator_tabPaddingRight, 0);
        paddingTop = a.getDimensionPixelSize(R.styleable.TabPagerIndicator_tabPaddingTop, 0);
        paddingBottom = a.getDimensionPixelSize(R.styleable.TabPagerIndicator_tabPaddingBottom, 0);
        textAppearance = a.getResourceId(R.styleable.TabPagerIndicator_tabTextAppearance, -1);
        maxLines = a.getInteger(R.styleable.TabPagerIndicator_tabMaxLines, 1);
        textSize = a.getDimensionPixelSize(R.styleable.TabPagerIndicator_tabTextSize, -1);
        normalTextStyle = a.getInt(R.styleable.TabPagerIndicator_tabTextStyleNormal, normalTextStyle);
        selectedTextStyle = a.getInt(R.styleable.TabPagerIndicator_tabTextStyleSelected, selectedTextStyle);
        a.recycle();

        // All tabs live in this one row; its wrap_content width lets it grow wider than the scroll
        // view so the row can scroll.
        tabContainer = new LinearLayout(context);
        addView(tabContainer, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reposts a centering scroll that was still pending, pairing with its removal on detach,
        // so the scroll runs once the view is back in a window.
        if (pendingScroll != null) {
            post(pendingScroll);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pendingScroll != null) {
            removeCallbacks(pendingScroll);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An exact width makes the scroll view stretch the row to fill the viewport, so weighted
        // tabs spread across the full width.
        final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
        setFillViewport(lockedExpanded);

        final int childCount = tabContainer.getChildCount();
        // With two or more tabs and a bounded width, each tab is capped at this view's full width;
        // for a 720 px indicator, no tab measures wider than 720 px.
        if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
            maxTabWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        else {
            maxTabWidth = -1;
        }

        final int oldWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int newWidth = getMeasuredWidth();
        if (lockedExpanded && oldWidth != newWidth && viewPager != null) {
            // Recenter the tab display if we're at a new (scrollable) size.
            setCurrentItem(selectedTab);
        }
    }

    /**
     * Centers the tab in the viewport: with tab left 300, tab width 100 and view width 400, the
     * target is 300 - (400 - 100) / 2 = 150. The position is computed inside the posted runnable
     * so that it uses laid-out sizes.
     */
    private void scrollToTab(int index) {
        final android.view.View tabView = tabContainer.getChildAt(index);
        // Cancels the earlier pending scroll so only the latest selection is scrolled to.
        if (pendingScroll != null) {
            removeCallbacks(pendingScroll);
        }
        pendingScroll = new Runnable() {
            @Override
            public void run() {
                final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                pendingScroll = null;
            }
        };
        post(pendingScroll);
    }

    /**
     * An iconResId of 0 means no icon; populateTabs always passes 0.
     */
    private void addTab(int index, CharSequence text, int iconResId) {
        TabView tabView = new TabView(getContext());
        tabView.tabIndex = index;
        tabView.setFocusable(true);
        tabView.setOnClickListener(tabClickListener);
        tabView.setText(text);
        if (iconResId != 0) {
            tabView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
        setTabLayoutParams(tabView, index);
        tabContainer.addView(tabView);
    }

    private void setTabLayoutParams(View tab, int index) {
        // 15 dp converted to pixels for the current display; at density 2.0 this gives 30 px.
        final int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getContext().getResources().getDisplayMetrics());
        // Weight 1 shares leftover width equally among the tabs once fillViewport stretches the
        // row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
        // The first tab gets spacing on both sides and later tabs only on the right, so every gap
        // around and between tabs is one spacing wide.
        if(index == 0) {
            lp.setMargins(spacing, 0, spacing, 0);
        }
        else {
            lp.setMargins(0, 0, spacing, 0);
        }
        tab.setLayoutParams(lp);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The tabs are updated before the outside listener hears of the new page.
        setCurrentItem(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Binding the same pager again returns without rebuilding, and a pager without an adapter is
     * rejected before any listener is changed.
     */
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        final PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Unhooks the previous pager so it stops sending page events here.
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        viewPager = view;
        view.setOnPageChangeListener(this);
        populateTabs();
    }

    /**
     * Adds all tabs to its <code>LayoutContainer</code>.
     * call this method to initialise this <code>TabPageIndicator</code>.
     */
    public void populateTabs() {
        // Rebuilds from scratch so repeated calls do not duplicate tabs.
        tabContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        final int N = adapter.getCount();
        for (int i = 0; i < N; i++) {
            CharSequence text = adapter.getPageTitle(i);
            if (text == null) {
                text = emptyText;
            }
            addTab(i, text, 0);
        }
        // Clamps the remembered selection when the adapter shrinks: a selection of 4 with 3 pages
        // becomes 2, and with 0 pages it becomes 0.
        if (selectedTab >= N) {
            selectedTab = Math.max(N - 1, 0);
        }
        setCurrentItem(selectedTab);
        requestLayout();
    }

    /**
     * Stores the index so a later remeasure or rebuild returns to it, moves the pager and marks
     * only the matching tab selected. An index with no tab leaves every tab unselected and queues
     * no scroll.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        selectedTab = item;
        viewPager.setCurrentItem(item);

        final int tabCount = tabContainer.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            final View child = tabContainer.getChildAt(i);
            final boolean isSelected = (i == item);
            child.setSelected(isSelected);
            if (isSelected) {
                scrollToTab(item);
            }
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * set listener, called when reselect a tab
     * @param listener the listener to notify
     */
    public void setOnTabReselectedListener(TabReselectedListener listener) {
        tabReselectedListener = listener;
    }

    /* convert the style 0:normal 1:bold 2:italic into typeface style const*/
    private static int toTypefaceStyle(int style) {
        if(0 == style) {
            return Typeface.NORMAL;
        }
        if(Typeface.BOLD == style) {
            return Typeface.BOLD;
        }
        if(Typeface.ITALIC == style) {
            return Typeface.ITALIC;
        }
        return Typeface.NORMAL;
    }

    /**
     * As an inner class, each tab reads the indicator's style fields when it is constructed.
     */
    private class TabView extends android.widget.TextView {
        private int tabIndex;

        @SuppressWarnings("deprecation")
        public TabView(Context context) {
            super(context, null, 0);

            if (tabBackground != -1) {
                setBackgroundResource(tabBackground);
            } else {
                setBackgroundResource(R.drawable.bg_tab_selector_view);
            }
            setGravity(Gravity.CENTER);
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            if (textSize != -1) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            setMaxLines(maxLines);
            // The color is set before the text appearance, so an appearance that defines a text
            // color overrides it.
            setTextColor(ContextCompat.getColor(context, R.color.text_view_title_color));
            if (textAppearance != -1) {
                setTextAppearance(context, textAppearance);
            }
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            if(selected) {
                setTypeface(null, toTypefaceStyle(selectedTextStyle));
            } else {
                setTypeface(null, toTypefaceStyle(normalTextStyle));
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures freely first, then again at exactly maxTabWidth only when the natural width
            // exceeds the cap; a cap of minus one never triggers the second pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            if (maxTabWidth > 0 && getMeasuredWidth() > maxTabWidth) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(maxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }

        public int getTabIndex() {
            return tabIndex;
        }
    }
}
