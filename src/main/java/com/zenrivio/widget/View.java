/*
 * Sets a widget's content description from the string resource its attributes name, resolved
 * through the theme and the widget's default style.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.plugin.resources.R;

/**
 * The attributes that every widget of this package reads again from its resources.
 */
public final class View {
    private View() {
    }

    public static void applyViewAttributes(android.view.View view, Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.View, defStyle, 0);
        // The value is read as a resource id. A result of 0, meaning none was given or it is not a
        // reference, leaves the view's description as the superclass set it.
        int resid = a.getResourceId(R.styleable.View_android_contentDescription, 0);
        if (resid != 0) {
            view.setContentDescription(context.getString(resid));
        }
        // The typed array goes back to the pool once it has been read.
        a.recycle();
    }
}
