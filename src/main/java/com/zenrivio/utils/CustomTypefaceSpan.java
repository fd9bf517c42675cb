package com.zenrivio.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan
{

	    private final Typeface typeface;

	    public CustomTypefaceSpan(String family, Typeface typeface)
	    {
	        super(family);
	        this.typeface = typeface;
	    }

	    @Override
	    public void updateDrawState(TextPaint ds)
	    {
	        applyTypeface(ds, typeface);
	    }

	    @Override
	    public void updateMeasureState(TextPaint paint)
	    {
	        applyTypeface(paint, typeface);
	    }

	    /**
	     * Styles that the old typeface had but tf lacks are faked. For example, old BOLD_ITALIC
	     * with tf NORMAL gives fake bold plus a -0.25 skew. With no old typeface, nothing is
	     * faked.
	     */
	    private void applyTypeface(Paint paint, Typeface tf){
	        int oldStyle;
	        Typeface old = paint.getTypeface();
	        if (old == null){
	            oldStyle = 0;
	        } else{
	            oldStyle = old.getStyle();
	        }

	        // These are the old style bits with the new typeface's bits removed.
	        int fake = oldStyle & ~tf.getStyle();
	        if ((fake & Typeface.BOLD) != 0){
	            paint.setFakeBoldText(true);
	        }

	        if ((fake & Typeface.ITALIC) != 0){
	            paint.setTextSkewX(-0.25f);
	        }
	        paint.setTypeface(tf);
	    }
}
