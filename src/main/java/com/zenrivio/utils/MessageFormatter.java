package com.zenrivio.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * A dialog's message with its heading: the heading in bold, a blank line, then the text.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    public static CharSequence format(Context context, String title, String message) {
        SpannableStringBuilder text = new SpannableStringBuilder(title);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text.append("\n\n").append(message);
    }
}
