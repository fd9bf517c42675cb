/*
 * A platform grid layout whose attribute-taking constructors, including the two-argument one
 * through delegation, also pass this view, its context, its attributes and its style to
 * View.applyViewAttributes; the context-only constructor does not.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {
    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.applyViewAttributes(this, context, attrs, defStyleAttr);
    }
}
