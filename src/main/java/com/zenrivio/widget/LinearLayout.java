/*
 * A platform linear layout that, once constructed, hands its attributes to
 * View.applyViewAttributes, which sets its content description from a string resource.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LinearLayout extends android.widget.LinearLayout {
    public LinearLayout(Context context) {
        this(context, null);
    }

    public LinearLayout(Context context, AttributeSet attrs) {
        // No default style attribute is applied.
        this(context, attrs, 0);
    }

    public LinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View.applyViewAttributes(this, context, attrs, defStyle);
    }
}
