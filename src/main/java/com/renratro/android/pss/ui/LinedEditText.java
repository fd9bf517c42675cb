/*
 * Multi-line EditText that draws a horizontal rule 5 pixels below each text baseline and then
 * draws the text over the rules.
 */
package com.renratro.android.pss.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.renratro.android.pss.R;

public class LinedEditText extends EditText {
    private Rect bounds = new Rect();
    private Paint linePaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Use a default color if we're in the IDE
        if (!this.isInEditMode()) {
            // In the layout editor no color is set, so the Paint keeps its default color.
            linePaint.setColor(getResources().getColor(R.color.edit_note_line));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Number of rules is enough to fill the view's height, or the real line count if the text
        // is longer. For example, a height of 400 with a line height of 40 gives 10 rules, and 14
        // lines of text gives 14.
        int count = (this.getHeight() / this.getLineHeight());
        if (this.getLineCount() > count) {
            count = this.getLineCount();
        }

        Rect r = bounds;
        Paint paint = linePaint;
        int baseline = this.getLineBounds(0, r);

        for (int i = 0; i < count; i++) {
            canvas.drawLine(r.left, baseline + 5, r.right, baseline + 5, paint);
            baseline += this.getLineHeight();

        }

        // Drawing the rules before super.onDraw keeps the text painted on top of them.
        super.onDraw(canvas);
    }
}
