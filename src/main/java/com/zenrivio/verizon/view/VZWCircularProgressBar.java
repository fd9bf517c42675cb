/*
 * Draws one arc whose sweep follows a progress value from 0 to 100. The setters clamp the value or
 * change the colour and then invalidate, and onDraw() turns the stored value into degrees.
 */
package com.zenrivio.verizon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The carrier screens' round progress: a ring filled clockwise from the top to the progress
 * (0 to 100), the filled part in the finished stroke colour.
 */
public class VZWCircularProgressBar extends View {
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public VZWCircularProgressBar(Context context) {
        this(context, null);
    }

    public VZWCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        finishedPaint.setStyle(Paint.Style.STROKE);
        // 8 dp converted to pixels, which is 16 px at density 2.
        finishedPaint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
        finishedPaint.setColor(Color.BLUE);
    }

    public void setProgress(float progress) {
        // Clamped so the sweep never exceeds one turn: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval, so insetting by half its width keeps it inside the
        // view; a 16 px stroke is inset by 8 px.
        float inset = finishedPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // -90 degrees is the top, and each percent adds 3.6 degrees. A progress of 25 sweeps 90
        // degrees clockwise, to the right side.
        canvas.drawArc(bounds, -90, progress * 3.6f, false, finishedPaint);
    }
}
