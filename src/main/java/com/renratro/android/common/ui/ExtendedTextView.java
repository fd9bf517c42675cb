/*
 * A TextView that applies the typeface named by its customTypeface XML attribute through
 * TypefaceHelper. It skips this in layout-editor preview, where isInEditMode is true.
 */
package com.renratro.android.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renratro.android.util.R;

public class ExtendedTextView extends TextView {

	public ExtendedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ExtendedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode()){
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendedTextView);
			if (null != a) {
				TypefaceHelper.applyTypeface(this, a.getString(R.styleable.ExtendedTextView_customTypeface), context);
				// Recycling hands the TypedArray back for reuse, so it must come after the
				// attribute is read.
				a.recycle();
			}
		}
	}
}
