/*
 * Draws a filled bar one page wide under a ViewPager and slides it as the pager scrolls.
 * setViewPager must be called first: it registers this view as the pager's page-change listener.
 * onPageScrolled then supplies the page and fraction that onDraw turns into the bar's left edge.
 */
package com.evdedex.mobile.android.ui.chat.survey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Draws a line under the survey's current page, following the pager's scrolling.
 */
public class UnderlinePageIndicator extends View implements PageIndicator
{
    protected ViewPager mViewPager;
    protected int mScrollState;
    private int currentPage;
    private float positionOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UnderlinePageIndicator(Context context)
    {
        super(context);
        paint.setColor(0xFF33B5E5);
    }

    @Override
    public void setViewPager(ViewPager view)
    {
        mViewPager = view;
        view.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setCurrentItem(int item)
    {
        // Requires setViewPager to have run, since it uses mViewPager directly.
        mViewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged()
    {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position)
    {
        // While the pager is dragging or settling, onPageScrolled already tracks the position. So
        // a selection moves the bar here only when the pager is idle, such as after a programmatic
        // jump.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE)
        {
            currentPage = position;
            positionOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        mScrollState = state;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Skips drawing when there is no pager, no adapter or no pages, which also keeps the count
        // from being a divisor of zero.
        if (mViewPager == null || mViewPager.getAdapter() == null || mViewPager.getAdapter().getCount() == 0)
        {
            return;
        }
        float pageWidth = (float) getWidth() / mViewPager.getAdapter().getCount();
        // Example: a width of 300 with 3 pages gives pageWidth 100. Page 1 at offset 0.5 puts the
        // bar from 150 to 250.
        float left = (currentPage + positionOffset) * pageWidth;
        canvas.drawRect(left, 0, left + pageWidth, getHeight(), paint);
    }
}
