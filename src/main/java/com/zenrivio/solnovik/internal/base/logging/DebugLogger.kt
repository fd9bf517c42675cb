package com.zenrivio.solnovik.internal.base.logging

import android.content.Context
import android.util.Log

import java.io.File

/**
 * Logger class for Analytics SDK logging
 */
class DebugLogger
/**
 * Constructs a DebugLogger that logs to file. The log can be found at
 * /data/data/package_name/files/logs/[DEBUG_LOG_FILENAME].log.
 *
 * @param ctx App context.
 */
    (ctx: Context) : FileLogger(getLogDir(ctx), DEBUG_LOG_FILENAME, RETAINING_LOG_FILES) {

    init {
        // Every new instance resets the shared flag to false. Callers that want debug output must
        // set it after construction.
        setDebuggable(ctx, false)
    }

    override fun isLoggable(tag: String, level: Int): Boolean {
        // LEVEL_PROD_LOG is Log.ASSERT, so a non-debug logger passes only ASSERT messages.
        return sDebuggable || LEVEL_PROD_LOG <= level
    }

    override fun log(level: Int, tag: String, msg: String, tr: Throwable?) {
        if (isLoggable(tag, level)) {
            val length = msg.length
            // Messages under 4000 characters go out whole. Longer ones are split, since logcat
            // truncates very long lines.
            if (length < 4000) {
                Log.println(level, tag, if (tr == null) msg else msg + "\n" + Log.getStackTraceString(tr))
                super.log(level, tag, msg, tr)
            } else {
                // Long messages are written in chunks of 1000 characters
                for (i in 0..(length - 1) / 1000) {
                    // For example, 4500 characters gives i = 0..4, and the last chunk covers
                    // characters 4000 to 4500.
                    val start = i * 1000
                    var end = (i + 1) * 1000
                    end = if (end > msg.length) msg.length else end
                    // The stack trace is appended to every chunk, not only the last.
                    val str = if (tr == null) msg.substring(start, end) else msg.substring(start, end) + "\n" + Log.getStackTraceString(tr)
                    Log.println(level, tag, str)
                    super.log(level, tag, msg.substring(start, end), tr)
                }
            }
        }
    }

    companion object {

        /**
         * Default trace file name.
         */
        const val DEBUG_LOG_FILENAME = "solnovik"
        private const val LEVEL_PROD_LOG = Log.ASSERT
        private const val RETAINING_LOG_FILES = 1
        /**
         * Static state written by any caller and read on any logging thread.
         */
        @Volatile
        private var sDebuggable: Boolean = false

        /**
         * Gets the log directory inside the app files directory.
         *
         * @param ctx app context
         */
        @JvmStatic
        fun getLogDir(ctx: Context): String {
            return ctx.filesDir.toString() + File.separatorChar + "logs"
        }

        /**
         * When isDebuggable is set to true, messages of every level are logged; otherwise
         * only [LEVEL_PROD_LOG] and above.
         *
         * @param ctx                   App context
         * @param isDebuggableParam Whether all log levels are logged
         */
        @JvmStatic
        fun setDebuggable(ctx: Context?, isDebuggableParam: Boolean) {
            // ctx is not used. The flag is process-wide, not per context.
            sDebuggable = isDebuggableParam
        }
    }
}
