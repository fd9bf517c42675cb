package com.renratro.android.util.util;

import android.content.Context;

/**
 * The lock screen's filter settings (kept in their own preferences).
 */
public final class AppFilterUtils
{
    private AppFilterUtils()
    {
    }

    /** Brings the filter settings back to their defaults (after an admin reset). */
    public static void update(Context context)
    {
        context.getApplicationContext().getSharedPreferences("app_filter", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
