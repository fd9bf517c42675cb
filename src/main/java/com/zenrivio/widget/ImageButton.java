/*
 * An AppCompat image button that, once constructed, hands its attributes to
 * View.applyViewAttributes, which sets its content description from a string resource.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ImageButton extends androidx.appcompat.widget.AppCompatImageButton {
    public ImageButton(Context context) {
        this(context, null);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        // When inflated without a style, it takes the theme's image-button style.
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public ImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View.applyViewAttributes(this, context, attrs, defStyle);
    }
}
