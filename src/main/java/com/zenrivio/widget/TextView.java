package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.zenrivio.plugin.resources.R;

/**
 * This class represents a TextView.
 */
public class TextView extends AppCompatTextView {
    /**
     * Constructor.
     *
     * @param context The context.
     */
    public TextView(Context context) {
        this(context, null);
    }

    /**
     * This is a Constructor.
     *
     * @param attrs
     */
    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * Constructor.
     *
     * @param context  The context.
     * @param attrs    The attributes.
     * @param defStyle The default style.
     */
    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super, so the text, hint and key listener set here replace whatever the base
        // constructor applied from the same attributes.
        applyTextAttributes(this, context, attrs, defStyle);
    }

    /**
     * Applies the text, hint and digits resources of the attributes to the given view.
     */
    public static final void applyTextAttributes(android.widget.TextView textview, Context context,
                                                 AttributeSet attrs, int defStyle) {
        // Generic view attributes are applied first, then the text-specific ones.
        com.zenrivio.widget.View.applyViewAttributes(textview, context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, defStyle, 0);
        int resid;
        // A resource id of 0 means the attribute is absent or is not a resource reference. In that
        // case the base class's value stays.
        if ((resid = a.getResourceId(R.styleable.TextView_android_text, 0)) != 0) {
            textview.setText(resid);
        }

        if ((resid = a.getResourceId(R.styleable.TextView_android_hint, 0)) != 0) {
            textview.setHint(resid);
        }

        // The digits resource becomes the key listener only when no inputMethod attribute is
        // given.
        if ((resid = a.getResourceId(R.styleable.TextView_android_digits, 0)) != 0) {
            CharSequence inputMethod = a.getText(R.styleable.TextView_android_inputMethod);
            if (inputMethod == null) {
                textview.setKeyListener(DigitsKeyListener.getInstance(context.getString(resid)));
            }
        }
        // Must run after every read from the array.
        a.recycle();
    }

}
