package com.ixsarix.utils;

import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.widget.TextView;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Fills message templates and checks user input.
 */
public class StringFormatter {
    /**
     * Longer names don't fit one line at the normal text size.
     */
    private static final int LONG_TEXT_LENGTH = 24;

    /**
     * Fills %s / %1$s placeholders; a template that doesn't fit the arguments is returned as it is.
     */
    public static String format(String template, String[] args) {
        if (null == template || null == args) {
            return template;
        }
        try {
            return String.format(Locale.getDefault(), template, (Object[]) args);
        } catch (IllegalFormatException e) {
            return template;
        }
    }

    /**
     * Shows text that carries HTML markup.
     */
    public static void setFormattedText(TextView view, String text) {
        view.setText(Html.fromHtml(null == text ? "" : text));
    }

    /**
     * Shows HTML text whose links can be tapped.
     */
    public static void setLinkText(TextView view, String text) {
        setFormattedText(view, text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Subscription and e-card keys hold letters, digits and dashes only.
     */
    public static boolean isValidKeyFormat(String key) {
        return null != key && key.matches("[A-Za-z0-9-]+");
    }

    public static boolean isNotBlank(String text) {
        return null != text && text.trim().length() > 0;
    }

    public static boolean isLongText(String text) {
        return null != text && text.length() > LONG_TEXT_LENGTH;
    }

    /** The same with one argument. */
    public static String format(String template, String arg) {
        return format(template, new String[] {arg});
    }
}
