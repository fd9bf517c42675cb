/*
 * Persists a logging switch in mc_log.cfg under the app files directory and applies it to
 * AnalyticsLogging. init reads the switch with isLogEnabled, then passes it to setLoggingFlag with
 * overwrite false. The file therefore keeps its first written value until a caller passes
 * overwrite true. setLoggingFlag also installs a DebugLogger or clears it, and sets DebugLogger's
 * debuggable flag to match.
 */
package com.zenrivio.solnovik.internal.base.logging

import android.content.Context
import android.util.Log

import com.zenrivio.solnovik.internal.base.utils.FileUtils
import com.zenrivio.solnovik.internal.constants.BuildConfig

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.OutputStreamWriter

object LogUtils {

    const val LOG_FLAG_FILE = "mc_log.cfg"
    val TAG = LogUtils::class.java.simpleName
    const val LOG_FLAG_TRUE = "MC_C2CL0GG1NG"

    const val LOG = 0x01
    const val WARNING = 0x02
    const val ERROR = 0x04
    /**
     * Combines the three bits, 0x01 | 0x02 | 0x04 = 0x07.
     */
    const val LOG_FLAG_ALL = LOG or WARNING or ERROR

    fun getLogFilePath(context: Context?): String? {
        if (context == null) {
            return null
        }

        // Yields filesDir/logs/solnovik.log, the file DebugLogger writes; a null context gives
        // null.
        return DebugLogger.getLogDir(context) + File.separatorChar + DebugLogger.DEBUG_LOG_FILENAME + ".log"
    }

     fun init(context: Context?): Boolean {
        if (context == null) {
            return false
        }

        Log.d(
            TAG,
            "BuildConfig.LOG_FLAG =" + BuildConfig.LOG_FLAG + " flag = " + (BuildConfig.LOG_FLAG != 0)
        )
        // A readable flag file decides the value. Only a missing directory, a missing file or a
        // read error falls back to BuildConfig.LOG_FLAG.
        val logFlagFromFile: Boolean = LogUtils.isLogEnabled(context)
        Log.d(TAG, "logFlagFromFile =$logFlagFromFile")
        LogUtils.setLoggingFlag(context, logFlagFromFile, false)

        return true
    }

    fun isLogEnabled(context: Context?): Boolean {
        if (context == null) {
            return false
        }

        val dirPath = context.filesDir.toString()
        Log.d(TAG, "logDir = $dirPath")

        val logDir = File(dirPath)
        if (logDir.exists()) {
            Log.d(TAG, "Directory exists")

            val logFile = File(logDir, LOG_FLAG_FILE)

            if (FileUtils.isFileExist(context, logFile)) {
                Log.d(TAG, "Log file exists")

                val text = StringBuilder()

                //Reading text from file
                var line = ""
                try {
                    val br = BufferedReader(FileReader(logFile))

                    // Each line is trimmed and the lines are joined without separators. For
                    // example, lines "  MC_C2C" and "L0GG1NG " join to "MC_C2CL0GG1NG".
                    while ((br.readLine()?.also{ line = it }) != null) {
                        text.append(line.trim { it <= ' ' })
                    }
                    br.close()

                    val trimText: String = text.toString().trim { it <= ' ' }
                    Log.d(TAG, "log flag from file =$trimText")

                    // Needs an exact, case-sensitive match. Any other content, including "false",
                    // returns false instead of the BuildConfig fallback.
                    return trimText.contentEquals(LOG_FLAG_TRUE)
                } catch (e: IOException) {
                    if (e.message != null) {
                        Log.d(TAG, e.message!!)
                    }
                }
            }
        }
        // Reached when the directory or file is missing, or reading threw an IOException.
        return BuildConfig.LOG_FLAG != 0
    }

    fun setLoggingFlag(context: Context?, logFlag: Boolean, overwrite: Boolean) {
        if (context == null) {
            return
        }

        Log.d(TAG, "setlogging flag with flag =" + logFlag + ", overwrite =" + overwrite)
        val dirPath = context.filesDir.toString()

        val logDir = File(dirPath)
        if (!logDir.exists()) {
            logDir.mkdirs()
        }

        val logFile = File(logDir, LOG_FLAG_FILE)
        // Without overwrite, an existing file is never changed, so its stored value wins on later
        // init calls.
        if (!FileUtils.isFileExist(context, logFile) || overwrite) {
            try {
                val file = logDir.toString() + File.separator + LOG_FLAG_FILE
                // Append is false, so an existing file is truncated first.
                FileOutputStream(file, false).use { fOut ->
                    val myOutWriter = OutputStreamWriter(fOut, "UTF-8")

                    if (logFlag) {
                        myOutWriter.write(LOG_FLAG_TRUE)
                    } else {
                        // A false flag is stored as "false", which isLogEnabled then reads as
                        // disabled.
                        myOutWriter.write(logFlag.toString())
                    }
                    myOutWriter.flush()
                    myOutWriter.close()
                }
            } catch (e: Exception) {
                if (e.message != null) {
                    Log.d(TAG, e.message!!)
                }
            }
        }

        // An already installed logger is kept; only a false flag clears it.
        if (logFlag && AnalyticsLogging.logger == null) {
            AnalyticsLogging.logger = DebugLogger(context.applicationContext)
        } else if (!logFlag) {
            AnalyticsLogging.logger = null
        }

            // Applied even when writing the file failed.
            DebugLogger.setDebuggable(context.applicationContext, logFlag)
    }
}
