/*
 * An AppCompat radio button that, after its normal construction, passes its attributes and default
 * style to TextView.applyTextAttributes.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RadioButton extends androidx.appcompat.widget.AppCompatRadioButton {
    public RadioButton(Context context) {
        this(context, null);
    }

    public RadioButton(Context context, AttributeSet attrs) {
        // When inflated without a style, it takes the theme's radio-button style.
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextView.applyTextAttributes(this, context, attrs, defStyle);
    }
}
