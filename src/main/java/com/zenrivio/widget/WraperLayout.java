/*
 * Lays children out in rows from left to right and wraps to a new row when they no longer fit.
 * onMeasure measures each visible child and decides whether it starts a new row, either because
 * the running row width would pass the content width or because the child sets notAppend. It
 * stores each child's row index and top-left position in its WraperLayoutParams, and each row's
 * height in childRowHeights. onLayout reads those stored values back, so it depends on onMeasure
 * having run first; it centres each child vertically in its row and mirrors the x position for
 * right-to-left layouts. The gap between two children is the container's gap plus the child's own
 * gap.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.framework.resources.R;

public class WraperLayout extends ViewGroup {

    /**
     * 使用SparseIntArray来存储每一行的高度，key为行下标（也就是第几行），value为该行的高度*
     **/
    private SparseIntArray childRowHeights = new SparseIntArray();

    /**
     * Holds per-child layout data. The gaps and notAppend come from XML attributes, while
     * rowIndex, left and top are written by onMeasure and read by onLayout. left and top are
     * padding-inclusive, left-to-right coordinates.
     */
    public static class WraperLayoutParams extends LayoutParams {

        private int rowIndex = 0;

        private int left;

        private int top;

        private int horizontalGap = 0;

        private int verticalGap = 0;

        /**
         * When true, the child always starts a new row, unless it is the first visible child.
         */
        private boolean notAppend = false;

        /**
         * Reads this child's own gaps (default 0 pixels) and notAppend (default false); the gaps
         * are added to the container-wide ones in getHorizontalSpacing and getVerticalSpacing.
         */
        public WraperLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray arr = c.obtainStyledAttributes(attrs, R.styleable.WraperLayout_Layout);
            horizontalGap = arr.getDimensionPixelSize(R.styleable.WraperLayout_Layout_layout_horizontalGap, 0);
            verticalGap = arr.getDimensionPixelSize(R.styleable.WraperLayout_Layout_layout_verticalGap, 0);
            notAppend = arr.getBoolean(R.styleable.WraperLayout_Layout_layout_notAppend, false);
            arr.recycle();
        }

        /**
         * Copying from plain params keeps only width and height, so the gaps stay 0 and notAppend
         * stays false.
         */
        public WraperLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public WraperLayoutParams(int width, int height) {
            super(width, height);
        }

        public void setRowIndex(int i) {
            rowIndex = i;
        }

        public void setPosition(int x, int y) {
            left = x;
            top = y;
        }
    }

    protected WraperLayoutParams createDefaultLayoutParams() {
        return new WraperLayoutParams(WraperLayoutParams.WRAP_CONTENT, WraperLayoutParams.WRAP_CONTENT);
    }

    public WraperLayoutParams createLayoutParams(AttributeSet attrs) {
        return new WraperLayoutParams(getContext(), attrs);
    }

    protected WraperLayoutParams createLayoutParams(ViewGroup.LayoutParams params) {
        return new WraperLayoutParams(params);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return createLayoutParams(lp);
    }

    private int verticalGap = 0;         /*每个child之间的纵向的距离*/

    private int horizontalGap = 0;     /*每个child之间横向的距离*/

    public WraperLayout(Context context) {
        super(context);
    }


    public WraperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WraperLayout);
        horizontalGap = a.getDimensionPixelSize(R.styleable.WraperLayout_horizontalGap, 0);
        verticalGap = a.getDimensionPixelSize(R.styleable.WraperLayout_verticalGap, 0);
        a.recycle();
    }

    public WraperLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Worked example with a content width of 300, a combined horizontal gap of 10, and children
     * 100, 120 and 90 wide. The first child gives rowWidth 100 and left 0. The second gives
     * rowWidth 100+10+120=230, so its left is 230-120=110. The third would give 330, which is more
     * than 300, so it wraps: row grows by the third child's vertical gap plus the current row
     * height, rowIndex becomes 1, rowWidth resets to 90, and left is 0. All left values are shown
     * before padding is added.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /*宽度的测量模式*/
        int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        /*存储该ViewGrop的宽度和高度*/
        int width = 0;
        int height = 0;
        /*当前行顶部的纵向偏移*/
        int row = 0;
        /*当前行的下标*/
        int rowIndex = 0;
        /*行的宽度和高度，因为每行的宽高不一样的*/
        int rowWidth = 0;
        int rowHeight = 0;
        /*获取避免padding的剩余宽度*/
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingRight() - this.getPaddingLeft();
        /*计算子空间View的个数*/
        int childCount = this.getChildCount();
        // Marks the first non-GONE child, which never wraps and has no horizontal gap in front of
        // it.
        boolean firstVisible = true;
        for (int i = 0; i < childCount; i++) {
            android.view.View childView = this.getChildAt(i);
            /*先判断该控件是否消失，默认是显示*/
            if (childView.getVisibility() == android.view.View.GONE) {
                continue;
            }
            WraperLayoutParams layoutParams = (WraperLayoutParams) childView.getLayoutParams();
            /*测量子控件*/
            childView.measure(getChildMeasureSpec(widthMeasureSpec, this.getPaddingLeft() + this.getPaddingRight(),
                    layoutParams.width), getChildMeasureSpec(heightMeasureSpec, this.getPaddingTop() + this.getPaddingBottom(), layoutParams.height));
            /*该childView的宽高*/
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            int hSpacing = getHorizontalSpacing(layoutParams);
            int vSpacing = getVerticalSpacing(layoutParams);
            /**  计算是否要换行**/
            if (firstVisible) {
                rowWidth = childWidth;
            } else {
                rowWidth = rowWidth + childWidth + hSpacing;
            }
            // In UNSPECIFIED width mode the width check is skipped, so every child stays on one
            // row unless it sets notAppend.
            if (layoutParams.notAppend || (measureModeWidth != MeasureSpec.UNSPECIFIED && rowWidth > sizeWidth)) {
                if (firstVisible) {       /*开始就已经长于sizeWidth了，自然没有换行的说法**/
                    row = 0;
                } else {
                    // The wrapping child's own combined vertical gap is placed below the finished
                    // row's height to give the top of the new row.
                    row += vSpacing + rowHeight;
                    rowIndex++;
                }
                // A wrapped child starts at the left padding, with no horizontal gap before it.
                rowWidth = childWidth;      /*还是自己*/
            } else {
                // The row height grows to the tallest child seen so far in the row; after a wrap
                // it restarts from the wrapping child alone.
                childHeight = Math.max(rowHeight, childHeight);
            }
            firstVisible = false;
            rowHeight = childHeight;
            /*如果不换行的话直接进行了设置，换行的话则是在开始*/
            layoutParams.setRowIndex(rowIndex);
            /*下标为rowIndex行的高度*/
            childRowHeights.put(rowIndex, rowHeight);
            /*对该子控件的坐标重新进行设置*/
            int cwidth = rowWidth - childWidth;
            // rowWidth minus this child's width is where the child starts, and that value already
            // includes the gap before it.
            int left = cwidth + this.getPaddingLeft();
            int top = row + this.getPaddingTop();
            if (Logger.isLoggable("WraperLayout", Log.DEBUG)) {
                Logger.debug("WraperLayout", "set  i " + i);
                Logger.debug("WraperLayout", "set  left " + left);
                Logger.debug("WraperLayout", "set  top " + top);
            }
            layoutParams.setPosition(left, top);
            // The content width is the widest row seen.
            width = Math.max(width, rowWidth);
        }
        width += this.getPaddingLeft() + this.getPaddingRight();
        // row is the top of the last row, so adding rowHeight gives the content height; with no
        // visible children, width and height are just the padding.
        height += row + rowHeight + this.getPaddingBottom() + this.getPaddingTop();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Any other params type fails this check, and the framework then converts it through
        // generateLayoutParams(LayoutParams), which keeps only width and height.
        return layoutParams instanceof WraperLayoutParams;
    }

    private int getVerticalSpacing(WraperLayoutParams layoutParams) {
        return layoutParams.verticalGap + verticalGap;
    }

    private int getHorizontalSpacing(WraperLayoutParams layoutParams) {
		return layoutParams.horizontalGap + horizontalGap;
	}

    /**
     * Layout direction is only read on API 17 and later; older versions count as left-to-right.
     */
    public boolean isRtl() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            android.view.View childView = this.getChildAt(i);
            WraperLayoutParams layoutParams = (WraperLayoutParams) childView.getLayoutParams();
            int rowIndex = layoutParams.rowIndex;
            int rowHeight = childRowHeights.get(rowIndex);
            // Centres the child in its row, rounding up. For example, a 41-pixel row with a
            // 20-pixel child gives (41-20+1)/2 = 11.
            int decalY = (rowHeight - childView.getMeasuredHeight() + 1) / 2;
            /*
             * 获取每个View的宽高
             */
            int width = childView.getMeasuredWidth();
            int height = childView.getMeasuredHeight();
            /**
             * 根据之前计算的LayoutParams来对childView进行布局
             */
            boolean rtl = isRtl();
            int left = layoutParams.left;
            int top = layoutParams.top + decalY;
            if (rtl) {
                // Mirrors the child's offset from the left padding so it is measured from the
                // right padding instead. In a 400-pixel-wide view with no padding, a 120-pixel
                // child at left 110 moves to 400-0-110-120 = 170.
                left = getWidth() - getPaddingRight() - (left - getPaddingLeft()) - width;
            }
            if (Logger.isLoggable("WraperLayout", Log.DEBUG)) {
                Logger.debug("WraperLayout", "after child index = " + i);
                Logger.debug("WraperLayout", "after the left is " + left);
                Logger.debug("WraperLayout", "after the top is " + top);
                Logger.debug("WraperLayout", "after width is " + width);
                Logger.debug("WraperLayout", "after height is " + height);
            }
            childView.layout(left, top, width + left, height + top);
        }
    }
}
