package com.zenrivio.verizon.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads typefaces from the assets' font folder by file name, once each. A font that the assets
 * lack is stood in for by the system font, bold when its name says so.
 */
public final class FontLoader {

    private static final Hashtable<String, Typeface> CACHE = new Hashtable<String, Typeface>();

    private FontLoader() {
    }

    public static Typeface getTypeface(Context context, String fontName) {
        if (fontName == null) {
            return null;
        }
        Typeface typeface = CACHE.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "font/" + fontName);
            } catch (RuntimeException e) {
                typeface = Typeface.create(Typeface.DEFAULT,
                        fontName.toLowerCase().contains("bold") ? Typeface.BOLD : Typeface.NORMAL);
            }
            CACHE.put(fontName, typeface);
        }
        return typeface;
    }
}
