/*
 * An AppCompat checkbox that, after its normal construction, passes its attributes and default
 * style to TextView.applyTextAttributes.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends androidx.appcompat.widget.AppCompatCheckBox {
    public CheckBox(Context context) {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        // When inflated without a style, it takes the theme's checkbox style.
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextView.applyTextAttributes(this, context, attrs, defStyle);
    }
}
