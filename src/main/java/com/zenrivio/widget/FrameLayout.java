package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's frame layout (a container that screens and fragments place views in).
 */
public class FrameLayout extends android.widget.FrameLayout {
    public FrameLayout(Context context) {
        super(context);
    }

    public FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
