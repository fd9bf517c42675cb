/*
 * Holds stateless helpers: one formats the default display's pixel size as text, and one checks
 * whether a string has content.
 */
package com.zenrivio.solnovik.internal.base.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object StringUtils {

    private val TAG = StringUtils::class.java.simpleName


    /**
     * return the resolution of device
     * widthpixels x heightPixels
     */
    fun getResolution(context: Context): String {
        val metrics = DisplayMetrics()
        val displayMetrics = metrics
        displayMetrics.apply {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(metrics)
            // Width comes first, so a 1080 by 2340 pixel display gives "1080x2340".
            return "${metrics.widthPixels}x${metrics.heightPixels}"
        }
    }

    fun isValidString(s: String?): Boolean {
        // Null and "" both give false, while a string of only spaces gives true.
        if (s == null || s.isEmpty())return false
        return true
    }
}
