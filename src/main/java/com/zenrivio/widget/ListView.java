/*
 * A platform list view that, once constructed, hands its attributes to View.applyViewAttributes,
 * which sets its content description from a string resource.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ListView extends android.widget.ListView {
    public ListView(Context context) {
        this(context, null);
    }

    public ListView(Context context, AttributeSet attrs) {
        // When inflated without a style, it takes the theme's list-view style.
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View.applyViewAttributes(this, context, attrs, defStyle);
    }
}
