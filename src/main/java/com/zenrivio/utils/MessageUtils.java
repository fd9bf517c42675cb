/*
 * Builds spanned dialog text: the title in bold, one line break, then the message.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * Dialog text: the feature's name in bold over the message.
 */
public final class MessageUtils {
    private MessageUtils() {
    }

    public static CharSequence format(Context context, String title, String message) {
        SpannableStringBuilder text = new SpannableStringBuilder(title);
        // The bold span covers only the title, since it is set before anything is appended.
        text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text.append("\n").append(message);
    }
}
