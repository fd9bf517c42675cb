package com.renratro.android.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets a text view's typeface from a font file in the assets ("fonts/NAME"), loaded once a name.
 * A name with no font file leaves the view's typeface as it is.
 */
public final class TypefaceHelper {
    private static final Map<String, Typeface> CACHE = new HashMap<String, Typeface>();

    private TypefaceHelper() {
    }

    public static void applyTypeface(TextView view, String name, Context context) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Typeface typeface;
        synchronized (CACHE) {
            typeface = CACHE.get(name);
            if (typeface == null && !CACHE.containsKey(name)) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
                } catch (RuntimeException e) {
                    typeface = null;
                }
                CACHE.put(name, typeface);
            }
        }
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }
}
