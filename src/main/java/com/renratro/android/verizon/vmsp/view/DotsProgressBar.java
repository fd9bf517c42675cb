package com.renratro.android.verizon.vmsp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a row of dotsCount circles; only the dot whose index equals currentDot uses the active
 * paint, the rest use the faded one.
 */
public class DotsProgressBar extends View {

    private float dotRadius = 20;
    private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Handler handler = new Handler();
    int currentDot = 0;
    private int dotSpacing = 4;
    int dotsCount = 3;
    int stepSize = 1;
    private int width, height;

    private void init(Context context) {

        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(Color.BLACK);
        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(0x33000000);
        // Starting here makes the animation run as soon as the view is built, with no call needed
        // from the owner.
        restart();
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setDotsCount(int count) {
        dotsCount = count;
    }

    public void restart() {
        // Starts at -1 because the runnable increments before redrawing, so the first frame
        // highlights dot 0.
        currentDot = -1;
        // Removing pending posts first keeps repeated restarts from running two loops at once.
        handler.removeCallbacks(advanceRunnable);
        handler.post(advanceRunnable);
    }

    Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            currentDot ++;
            if (currentDot >= dotsCount) {
                currentDot = 0;
            }
            invalidate();
            // Reposts itself every 300 ms; the loop ends only through removeCallbacks.
            handler.postDelayed(advanceRunnable, 300);
        }
    };


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(advanceRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // take all width, and MATCH the height (irrespective of user input)
        width = MeasureSpec.getSize(widthMeasureSpec);

        // One dot diameter plus vertical padding: radius 20 with no padding gives 40 px.
        final int lp = (int) dotRadius * 2 + this.getPaddingBottom() + this.getPaddingTop();
        height = lp;

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x = dotRadius;
        float y = height / 2;

        for (int a = 0; a < dotsCount; ++a) {

            if (a == currentDot) {
                canvas.drawCircle(x, y, dotRadius, activePaint);
            }
            else {
                canvas.drawCircle(x, y, dotRadius, inactivePaint);
            }

            // Centres step by one diameter plus spacing: 20, 64, 108 for three dots.
            x += 2 * dotRadius + dotSpacing;
        }
    }

}
