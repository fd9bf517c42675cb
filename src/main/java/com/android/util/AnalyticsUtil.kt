package com.android.util

/**
 * Analytics values that the screens' reports share.
 */
object AnalyticsUtil {
    /** How long, in milliseconds, the screen on show took to load. */
    @Volatile
    var screenLoadTime: Long = 0L
}
