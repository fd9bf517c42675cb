/*
 * A platform frame layout that, once constructed, hands its attributes to
 * View.applyViewAttributes, which sets its content description from a string resource.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class FrameLayout extends android.widget.FrameLayout {
    public FrameLayout(Context context) {
        this(context, null);
    }

    public FrameLayout(Context context, AttributeSet attrs) {
        // No default style attribute is applied.
        this(context, attrs, 0);
    }

    public FrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View.applyViewAttributes(this, context, attrs, defStyle);
    }
}
