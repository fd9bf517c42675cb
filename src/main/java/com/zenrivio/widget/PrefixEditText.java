package com.zenrivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A field that shows a fixed prefix (a country's calling code) before what is typed; the text
 * holds only what is typed.
 */
public class PrefixEditText extends EditText {
	private String prefix = "";
	private int basePaddingLeft;

	public PrefixEditText(Context context) {
		super(context);
		basePaddingLeft = getPaddingLeft();
	}

	public PrefixEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		basePaddingLeft = getPaddingLeft();
	}

	public void setPrefixText(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
		setPadding(basePaddingLeft + (int) getPaint().measureText(this.prefix + " "), getPaddingTop(),
				getPaddingRight(), getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawText(prefix, basePaddingLeft + getScrollX(), getLineBounds(0, null), getPaint());
	}
}
