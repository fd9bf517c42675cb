/*
 * Sends messages to logcat and to a file under the app's logs directory through FileLogger, both
 * gated by one volatile debug flag shared by every instance. Constructing an instance turns that
 * flag off.
 */
package com.zenrivio.contextstore.logging

import android.content.Context
import android.util.Log
import java.io.File

class DebugLogger(context: Context) : FileLogger(getLogDir(context), DEBUG_LOG_FILENAME, 1) {
    override fun isLoggable(tag: String, level: Int): Boolean {
        // When debugging is off, only Log.ASSERT and above pass; the flag is shared by every
        // instance.
        return DebugLogger.debugEnabled || Log.ASSERT <= level
    }

    override fun log(level: Int, tag: String, msg: String, tr: Throwable?) {
        if (isLoggable(tag, level)) {
            // A non-null throwable adds its stack trace on a new line for logcat only, while super
            // gets msg and tr separately.
            Log.println(level, tag, if (tr == null) msg else msg + '\n'.toString() + Log.getStackTraceString(tr))
            super.log(level, tag, msg, tr)
        }
    }

    companion object {
        const val DEBUG_LOG_FILENAME = "contextStore"
        @Volatile
        private var debugEnabled: Boolean = false

        @JvmStatic
        fun getLogDir(context: Context): String {
            return context.filesDir.toString() + File.separatorChar + "logs"
        }

        @JvmStatic
        fun setDebuggable(context: Context?, debuggable: Boolean) {
            DebugLogger.debugEnabled = debuggable
        }
    }

    init {
        // Runs on every construction, so a later setDebuggable(true) is needed to re-enable
        // debugging.
        DebugLogger.setDebuggable(context, false)
    }
}
