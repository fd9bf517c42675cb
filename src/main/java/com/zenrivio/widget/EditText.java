/*
 * An AppCompat text field that, after its normal construction, passes its attributes and default
 * style to TextView.applyTextAttributes.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends androidx.appcompat.widget.AppCompatEditText {
    public EditText(Context context) {
        this(context, null);
    }

    public EditText(Context context, AttributeSet attrs) {
        // When inflated without a style, it takes the theme's edit-text style.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextView.applyTextAttributes(this, context, attrs, defStyle);
    }
}
