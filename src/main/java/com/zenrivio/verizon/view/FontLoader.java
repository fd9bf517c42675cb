package com.zenrivio.verizon.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads typefaces from the assets' font folder by file name, once each. A name that cannot be
 * loaded gives null, and the caller keeps its current typeface.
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
                CACHE.put(fontName, typeface);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return typeface;
    }
}
