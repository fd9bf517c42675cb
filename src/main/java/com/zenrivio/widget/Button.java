/*
 * An AppCompat button that, after its normal construction, passes its attributes and default style
 * to TextView.applyTextAttributes.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends androidx.appcompat.widget.AppCompatButton {
    public Button(Context context) {
        this(context, null);
    }

    public Button(Context context, AttributeSet attrs) {
        // When inflated without a style, it takes the theme's button style.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextView.applyTextAttributes(this, context, attrs, defStyle);
    }
}
