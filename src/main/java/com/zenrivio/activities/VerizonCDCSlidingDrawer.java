/*
 * Moves a sliding drawer so that its top offset follows the theme's action bar. After inflation it
 * sets the inherited mTopOffset to the action bar height minus the handle arrow's height, both
 * measured in pixels.
 */
package com.zenrivio.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.alvavo.cdc.ui.CDCSlidingDrawer;
import com.zenrivio.android.logging.Logger;
import com.quavevex.suite.R;

public class VerizonCDCSlidingDrawer extends CDCSlidingDrawer {

    private static final String LOG_TAG = VerizonCDCSlidingDrawer.class.getSimpleName();

    public VerizonCDCSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerizonCDCSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // Must come after super.onFinishInflate so the handle arrow child can be found by
        // findViewById.
        super.onFinishInflate();
        Logger.debug(LOG_TAG, "Parent CDCSlidingDrawer inflate finished");
        int actionBarHeight = getActionBarHeight(getContext());
        int cdcActionBarHeight = getHandleArrowHeight();
        Logger.debug(LOG_TAG, "Action bar height: " + actionBarHeight +
                ", CDC handle height: " + cdcActionBarHeight);
        // Example: a 168 px action bar and a 40 px arrow drawable give 168 - (40 - 10) = 138.
        int actionBarOffSet = actionBarHeight - cdcActionBarHeight;
        Logger.debug(LOG_TAG, "Changing CDC top offset from: " + mTopOffset + ", to: " + actionBarOffSet);
        mTopOffset = actionBarOffSet;
    }

    private int getActionBarHeight(Context context) {
        int actionbarHeight = 0;
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's actionBarSize attribute and converts it to pixels for the current
        // display; returns 0 when the theme does not define it.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        return actionbarHeight;
    }

    private int getHandleArrowHeight() {
        int arrowHeight = 0;
        ImageView handle = (ImageView) findViewById(R.id.drawer_handle_arrow);
        if (handle != null) {
            arrowHeight = handle.getDrawable().getIntrinsicHeight();
        } else {
            Logger.debug(LOG_TAG, "CDC Handle NULL");
        }
        // Subtracts 10 from the drawable's intrinsic height; with no handle view the result is
        // -10.
        return arrowHeight -= 10;
    }
}
