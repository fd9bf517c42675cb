/*
 * Makes one dot image per page for a tab strip, choosing the selected or default drawable, and
 * updates the optional left and right arrows each time a dot is made.
 */
package com.zenrivio.quicktour.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.quicktour.extensions.TabAdapter;
import com.zenrivio.unifiedregistration.resources.R;

/**
 * The quick tour's page dots: the selected page's dot is marked; the arrows show only where
 * there is a page to go to.
 */
public class QuickTourTabsAdapter implements TabAdapter {
    private final Activity mActivity;
    private final int mPageCount;
    private final ImageView mArrowLeft;
    private final ImageView mArrowRight;

    public QuickTourTabsAdapter(Activity activity, int pageCount, ImageView arrowLeft, ImageView arrowRight) {
        mActivity = activity;
        mPageCount = pageCount;
        mArrowLeft = arrowLeft;
        mArrowRight = arrowRight;
    }

    @Override
    public View getView(int position, int selectedPosition) {
        // A new view is created on every call.
        ImageView dot = new ImageView(mActivity);
        dot.setImageResource(position == selectedPosition
                ? R.drawable.pager_selected_indicator : R.drawable.pager_default_indicator);
        if (mArrowLeft != null) {
            // With three pages, selection 0 hides the left arrow and selection 2 hides the right;
            // INVISIBLE keeps their space in the layout.
            mArrowLeft.setVisibility(selectedPosition > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (mArrowRight != null) {
            mArrowRight.setVisibility(selectedPosition < mPageCount - 1 ? View.VISIBLE : View.INVISIBLE);
        }
        return dot;
    }
}
