/*
 * A TextView subclass that adds nothing of its own: each of its three constructors passes its
 * arguments straight to the matching constructor of com.zenrivio.widget.TextView.
 */
package com.zenrivio.verizon.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.widget.TextView;

/**
 * The text view of the carrier screens.
 */
public class VZWTextView extends TextView {

    public VZWTextView(Context context) {
        super(context);
    }

    public VZWTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VZWTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
