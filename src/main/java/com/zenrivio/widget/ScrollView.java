/*
 * A platform scroll view that, once constructed, hands its attributes to View.applyViewAttributes,
 * which sets its content description from a string resource.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView {
    public ScrollView(Context context) {
        this(context, null);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        // When inflated without a style, it takes the theme's scroll-view style.
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View.applyViewAttributes(this, context, attrs, defStyle);
    }
}
