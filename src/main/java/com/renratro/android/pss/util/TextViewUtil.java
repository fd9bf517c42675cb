package com.renratro.android.pss.util;

import android.graphics.Paint;
import android.widget.TextView;

/**
 * The link-like style of the quick question's text buttons (underlined).
 */
public final class TextViewUtil
{
    private TextViewUtil()
    {
    }

    public static void applyStyle(TextView view)
    {
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
