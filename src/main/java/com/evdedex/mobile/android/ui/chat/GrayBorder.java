/*
 * Wraps a single content view in a FrameLayout whose background is a rounded GradientDrawable,
 * coloured and bordered from a ChatBubbleConf.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.evdedex.mobile.android.model.ChatBubbleConf;
import com.evdedex.mobile.android.ui.PxDpConverter;

/**
 * A bubble frame around a chat view: the bubble's background, border and corner, from its
 * configuration.
 */
public class GrayBorder extends FrameLayout
{
    public GrayBorder(Context context, View content, PxDpConverter pxDp, ChatBubbleConf conf)
    {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(conf.getBackgroundColor());
        // GradientDrawable alpha applies to the whole drawable, so the border fades along with the
        // fill.
        background.setAlpha(conf.getAlpha());
        // The configured border width is in dp and is converted to pixels; the corner radius below
        // stays fixed at 8 dp whatever the configuration holds.
        background.setStroke(pxDp.dpToPx(conf.getBorderWidth()), conf.getBorderColor());
        background.setCornerRadius(pxDp.dpToPx(8));
        setBackground(background);
        addView(content);
    }
}
