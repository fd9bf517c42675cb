package com.renratro.android.util.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * Text with parts of it in another colour.
 */
public final class TextViewUtil
{
	private TextViewUtil()
	{
	}

	/** Shows text with each occurrence of the highlights in color. */
	public static void setColoredSubstrings( TextView view, String text, String[] highlights, int color )
	{
		SpannableString spannable = new SpannableString( text );
		for ( String highlight : highlights )
		{
			for ( int at = text.indexOf( highlight ); highlight.length() > 0 && at >= 0; at = text.indexOf( highlight, at + highlight.length() ) )
			{
				spannable.setSpan( new ForegroundColorSpan( color ), at, at + highlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			}
		}
		view.setText( spannable );
	}
}
