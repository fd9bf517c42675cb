package com.renratro.android.util.util;

import java.util.Locale;

/**
 * A byte count as text in the largest unit under 1024 (B, KB, MB, GB, TB); precision 10 keeps one
 * decimal, 1 none.
 */
public final class SizeFormatter
{
    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    private SizeFormatter()
    {
    }

    public static String format(long bytes, Locale locale, int precision)
    {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }
        double rounded = Math.round(value * precision) / (double) precision;
        String number = precision > 1 ? String.format(locale == null ? Locale.getDefault() : locale, "%.1f", rounded)
                : String.valueOf((long) rounded);
        return number + " " + UNITS[unit];
    }
}
