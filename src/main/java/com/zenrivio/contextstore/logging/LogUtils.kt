package com.zenrivio.contextstore.logging

import android.content.Context
import android.util.Log
import com.zenrivio.contextstore.constants.BuildConfig
import com.zenrivio.contextstore.utils.FileUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.OutputStreamWriter

object LogUtils {
    val TAG = "LogUtils"
    const val LOG = 1 shl 0
    const val WARNING = 1 shl 1
    const val ERROR = 1 shl 2
    /**
     * Bit mask combining all three levels, value 7.
     */
    const val LOG_FLAG_ALL = LOG or WARNING or ERROR

    const val LOG_FLAG_FILE = "clog.cfg"
    const val LOG_FLAG_TRUE = "C2CL0GG1NG"

    fun getLogFilePath(context: Context?): String? {
        if (context == null) {
            return null
        }

        return DebugLogger.getLogDir(context) + File.separatorChar + DebugLogger.DEBUG_LOG_FILENAME + ".log"
    }

    fun init(context: Context?): Boolean {
        context ?: return false
        /**
         * check if log enable setting file is present or not.
         * If file does not exits:
         *     - get BuildConfig.LOG_FLAG value to decide if we should enable logging or not.
         *     - Disable logging if value set to false. Enable if set to true.
         * In case file exists, read the setting from the file and enable disable logging accordingly.
         */

        Log.d(TAG, "BuildConfig.LOG_FLAG =" + BuildConfig.LOG_FLAG + " flag = " + (BuildConfig.LOG_FLAG != 0))

        val logFlagFromFile = isLogEnabled(context)
        Log.d(TAG, "logFlagFromFile =" + logFlagFromFile)

        // With overwrite false an existing flag file is kept; otherwise the computed value is
        // persisted for later launches.
        setLoggingFlag(context, logFlagFromFile, false)
        return true
    }

    fun isLogEnabled(context: Context?): Boolean {
        context ?: return false
        val logDirPath = context.filesDir.toString()
        Log.d(TAG, "logDir = " + logDirPath)
        var logDir = File(logDirPath)
        if (logDir.exists()) {
            Log.d(TAG, "Directory exists")
            var logFile = File(logDir, LOG_FLAG_FILE)
            if (FileUtils.isFileExist(context, logFile)) {
                Log.d(TAG, "Log file exists")
                try {
                    var builder = StringBuilder()
                    var reader = BufferedReader(FileReader(logFile))
                    var currentLine = ""
                    while (reader.readLine()?.also { currentLine = it } != null) {
                        // Lines are trimmed and joined without separators, so blank lines and
                        // surrounding whitespace do not affect the match.
                        builder.append(currentLine.trim { it <= ' ' })
                    }
                    reader.close()
                    // Compared exactly and case-sensitively with LOG_FLAG_TRUE; any other content,
                    // including the "false" written by setLoggingFlag, disables logging.
                    var logFlagFromFile: String = builder.toString().trim { it <= ' ' }
                    Log.d(TAG, "log flag from file =" + logFlagFromFile)
                    // If flag is true do not disable logging. Otherwise disable logging
                    return logFlagFromFile == LOG_FLAG_TRUE
                } catch (e: IOException) {
                    e.message?.let { Log.d(TAG, it) }
                }
            }
        }
        // Reached when the directory or flag file is missing or reading failed; falls back to the
        // build setting.
        return BuildConfig.LOG_FLAG != 0
    }

    fun setLoggingFlag(context: Context?, logFlag: Boolean, overwrite: Boolean) {
        context ?: return
        Log.d(TAG, "setlogging flag with flag =" + logFlag + ", overwrite =" + overwrite)
        val log_dir = context.filesDir.toString()
        val logDir = File(log_dir)
        if (!logDir.exists()) {
            logDir.mkdirs()
        }

        val logFlgFile = File(logDir, LOG_FLAG_FILE)
        // write the flag file only if it does not exist yet or overwrite is requested
        if (!FileUtils.isFileExist(context, logFlgFile) || overwrite) {
            try {

                // Opened without append, so any previous flag content is replaced.
                var output_stream = FileOutputStream(logDir.toString() + File.separator + LOG_FLAG_FILE, false)
                var myOutWriter: OutputStreamWriter? = OutputStreamWriter(output_stream, "UTF-8")
                //write LOG Flag as "C2CL0GG1NG" in case of true. Otherwise
                //write value as false.
                if (logFlag) {
                    myOutWriter?.write(LOG_FLAG_TRUE)
                } else {
                    myOutWriter?.write("" + logFlag)
                }

                myOutWriter?.flush()
                myOutWriter?.close()
            } catch (e: Exception) {
                e.message?.let { Log.d(TAG, it) }
            }
        }

        // Enabling keeps an existing logger; disabling drops it.
        if (logFlag && ContextLogging.logger == null) {
            ContextLogging.logger = DebugLogger(context.applicationContext)
        } else if (!logFlag) {
            ContextLogging.logger = null
        }

        // Must follow the construction above, because the DebugLogger constructor resets the
        // shared flag to false.
        DebugLogger.setDebuggable(context.applicationContext, logFlag)
    }
}
