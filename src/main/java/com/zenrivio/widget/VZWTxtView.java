package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.plugin.resources.R;

import java.util.Hashtable;

/**
 * A text view that loads its typeface from the font assets.
 */
public class VZWTxtView extends TextView {

	/**
	 * Per-instance cache keyed by font name. Only successful loads are stored, so a failing name
	 * is retried on every call.
	 */
	private Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();
	
	/**
	 * This is a Constructor.
	 * 
	 * @param context
	 */
	public VZWTxtView(Context context) {
		// This constructor has no attributes, so no font is applied.
		super(context);
	}
	
	/**
	 * This is a Constructor.
	 * 
	 * @param context
	 * @param attrs
	 */
	public VZWTxtView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFontFromAttributes(attrs);
	}

	/**
	 * This is a Constructor.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public VZWTxtView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadFontFromAttributes(attrs);
	}

	private void loadFontFromAttributes(AttributeSet attrs)
	{
		// Skipped in layout-editor preview, where asset fonts are not loaded.
		if(isInEditMode()) {
			return;
		}
		
		TypedArray array;
		array = getContext().obtainStyledAttributes(attrs, R.styleable.VZWTxtView, 0, 0);

		if(array != null) {
			// Zero indices means no attribute of this styleable was set in the XML.
			if(array.getIndexCount() > 0) {
				String font = array.getString(R.styleable.VZWTxtView_fontType);
				if(font != null) {
					setFont(font);
				}
			}
		}

		array.recycle();
	}
		
	/**
	 * This method is to set the type face for this textview.
	 * 
	 * @param fontName The name of the font.
	 */
	public void setFont(String fontName)
	{
		Typeface typeface = loadTypeface(getContext(), fontName);
		if (typeface != null) {
			setTypeface(typeface);
		}
	}
	
	public Typeface loadTypeface(Context context, String fontName)
	{
		Typeface typeface = fontCache.get(fontName);
		if (typeface == null) {
			// Names are relative to the assets' font folder, e.g. "a.ttf" loads "font/a.ttf".
			String fontLocation = "font/" + fontName;
			try {
				typeface = Typeface.createFromAsset(
						context.getAssets(), fontLocation);
			} catch (Exception e) {
				
				// The stack trace is logged only at level 6. The line after it logs on every
				// failure, and the method then returns null.
				if (Logger.isLoggable("VZWTxtView", Log.ERROR))
				{
					Logger.error("VZWTxtView", e.getMessage(), e);
				}
				
				Logger.error("VZWTxtView","error in Typeface.");
				//typeface is null
			}

			if (typeface != null) {
				fontCache.put(fontName, typeface);
			}
		}
		return typeface;
	}
}
