package com.zenrivio.utils;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Screen helpers of the scan screens.
 */
public final class UiUtils {
    /** Screens change with the slide animation (off: the result shows in place). */
    public static boolean useTransitions = false;

    private UiUtils() {
    }

    /** A time as the user's locale writes its date and time. */
    public static String formatDate(Context context, long time) {
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }
}
