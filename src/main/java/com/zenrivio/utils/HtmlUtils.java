/*
 * Turns an HTML string into styled text. It uses the legacy mode flag on Android N and later and
 * the older one-argument call below it.
 */
package com.zenrivio.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * HTML text for views.
 */
public final class HtmlUtils {
    private HtmlUtils() {
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
