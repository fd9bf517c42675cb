/*
 * Draws a filled red circle of radius RADIUS pixels at the view's top-left corner, with the unread
 * agent-message count from StateHandler centred in white.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.evdedex.mobile.android.service.StateHandler;

/**
 * The chat tab's badge: a red circle with the number of unread agent messages.
 */
public class CircleBadgeCounter extends View
{
    public static final int RADIUS = 20;
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleBadgeCounter(Context context)
    {
        super(context);
        circle.setColor(Color.RED);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        // The text size equals the radius, so the digits are 20 px tall.
        text.setTextSize(RADIUS);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawCircle(RADIUS, RADIUS, RADIUS, circle);
        // The count is read on each draw, so a new value shows only after the view is invalidated.
        // The baseline is at 20 × 1.35 = 27 px, below the centre, so the digits sit around the
        // middle of the circle.
        canvas.drawText(String.valueOf(StateHandler.getAgentUnreadMsgCounter()), RADIUS, RADIUS * 1.35f, text);
    }
}
