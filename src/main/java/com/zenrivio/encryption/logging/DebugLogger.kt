package com.zenrivio.encryption.logging

import android.content.Context
import android.util.Log
import java.io.File

/**
 * {@link Logging.Logger} that logs to logcat and to a file in the app's log directory.
 */
class DebugLogger
constructor(context: Context) : FileLogger(getLogDir(context), DEBUG_LOG_FILENAME, 1) {
    init {
        // Each new instance resets the shared flag to false, so callers that want output must set
        // it again after construction.
        setDebuggable(context, false)
    }

    override fun isLoggable(tag: String, level: Int): Boolean {
        // When not debuggable, only ASSERT-level messages pass.
        return debuggable || level >= Log.ASSERT
    }

    override fun log(level: Int, tag: String, msg: String, tr: Throwable?) {
        if (isLoggable(tag, level)) {
            Log.println(
                level, tag, if (tr == null) msg else msg + "\n" + Log.getStackTraceString(tr))
            // Reached only after the check above, so the file receives the same messages as
            // logcat.
            super.log(level, tag, msg, tr)
        }
    }

    companion object {
        @Volatile
        private var debuggable = false

        @JvmStatic
        fun setDebuggable(context: Context?, debuggable: Boolean) {
                // The context is not used. The flag is shared by all instances.
                this@Companion.debuggable = debuggable
        }

        /**
         * The file name where the debug logs are written to.
         */
        const val DEBUG_LOG_FILENAME = "contextStore"

        /**
         * Returns the directory where the debug logs are written to.
         */
        @JvmStatic
        fun getLogDir(context: Context): String {
            return context.filesDir.toString() + File.separatorChar + "logs"
        }
    }
}
