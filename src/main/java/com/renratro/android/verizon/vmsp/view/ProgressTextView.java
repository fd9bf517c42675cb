/*
 * Text view that splits its area at percent of its width and draws the text twice under two clips:
 * black text on white from the split to the right edge, and white text on grey from the left edge
 * to the split. setPercent recomputes both rectangles from the current size and invalidates.
 */
package com.renratro.android.verizon.vmsp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ProgressTextView extends TextView {
	private int percent = 0;
	private Rect progressRect = null;
	private Rect emptyRect = null;
	private boolean pendingFirstDraw = false;

	public ProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pendingFirstDraw = true;
		// Runs before layout, so getWidth() and getHeight() are 0 here and both rectangles stay
		// empty until setPercent is called again after sizing.
		setPercent(percent);		
	}
	
	public ProgressTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		
		pendingFirstDraw = true;
		setPercent(percent);
	}

	public void setPercent(int inPercent) {
		percent = inPercent;
		// Pixels per percent: a width of 200 and a percent of 30 put the split at x = 60.
		double multiplier = (double) this.getWidth() / (double) 100;
		progressRect = new Rect((int) (percent * multiplier), 0, this.getWidth(), this.getHeight());
		
		emptyRect = new Rect(0,0,(int)(percent*multiplier), this.getHeight());
		this.invalidate();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
	}
	
	public void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);// add this line if you want the text to be spaced const
		// The first draw shows only the plain text; later draws add the two clipped passes on top
		// of it.
		if(pendingFirstDraw) {
			pendingFirstDraw = false;
		}
		else {
			canvas.save();
			canvas.clipRect(progressRect);
			this.setTextColor(Color.BLACK);
			this.setBackgroundColor(Color.WHITE);
			
			super.onDraw(canvas);
			
			canvas.restore();
			
			canvas.save();
			canvas.clipRect(emptyRect);
			this.setTextColor(Color.WHITE);
			// drawColor fills only the clipped region, giving the grey band behind the white text.
			canvas.drawColor(Color.GRAY);
			super.onDraw(canvas);
			canvas.restore();
		}
	}

}
