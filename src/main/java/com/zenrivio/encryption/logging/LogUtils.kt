/*
 * Decides whether debug logging is on by reading a marker file in the app's files directory, and
 * switches the shared logger to match. init reads the flag through isLogEnabled and hands it to
 * setLoggingFlag without overwrite, so an existing marker file is kept and only a missing one is
 * created. setLoggingFlag then sets or clears Logging.logger and passes the same flag to
 * DebugLogger.setDebuggable.
 */
package com.zenrivio.encryption.logging

import android.content.Context
import android.util.Log
import com.zenrivio.encryption.internal.constants.BuildConfig
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.OutputStreamWriter

object LogUtils {
    const val LOG = 1
    const val WARNING = 2
    const val ERROR = 4
    /**
     * Bit flags combined: 1 or 2 or 4 gives 7.
     */
    const val LOG_FLAG_ALL = LOG.or(WARNING).or(ERROR)
    private val logTag = "LogUtils"
    const val LOG_FLAG_FILE = "clog.cfg"
    const val LOG_FLAG_TRUE = "C2CL0GG1NG"

    val TAG: String
        get() = logTag

    /**
     * Returns null for a null context; otherwise joins DebugLogger's log directory, a separator,
     * DEBUG_LOG_FILENAME and ".log".
     */
    fun getLogFilePath(context: Context?): String? {
        return if (context == null) null else DebugLogger.getLogDir(context) +
                File.separatorChar + DebugLogger.DEBUG_LOG_FILENAME + ".log"
    }

    fun init(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        Log.d(logTag, "BuildConfig.LOG_FLAG =${BuildConfig.LOG_FLAG} flag = ${BuildConfig.LOG_FLAG != 0}")
        val logFlagFromFile = isLogEnabled(context)
        Log.d(logTag, "logFlagFromFile =$logFlagFromFile")
        // Overwrite is false, so an existing marker file is left unchanged and only a missing one
        // is written with the flag just read.
        setLoggingFlag(context, logFlagFromFile, false)
        return true
    }

    fun isFileExist(context: Context?, file: File?): Boolean {
        return context != null && file != null && file.exists()
    }

    fun isLogEnabled(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        val logDir = "${context.filesDir}"
        Log.d(logTag, "logDir = $logDir")
        val logDirFile = File(logDir)
        if (logDirFile.exists()) {
            Log.d(logTag, "Directory exists")
            val logFile = File(logDirFile, LOG_FLAG_FILE)
            if (isFileExist(context, logFile)) {
                Log.d(logTag, "Log file exists")
                val text = StringBuilder()
                try {
                    BufferedReader(FileReader(logFile)).use { br ->
                    var line = ""
                    while (br.readLine()?.also { line = it } != null) {
                        // Each line is trimmed of spaces and control characters before joining, so
                        // line breaks around the marker do not stop a match.
                        text.append(line.trim { it <= ' ' })
                    }
                    }
                    val logFlagFromFile = text.toString().trim { it <= ' ' }
                    Log.d(logTag, "log flag from file =$logFlagFromFile")
                    // The match is exact and case-sensitive, so a file holding "true" gives false;
                    // a present file decides alone, without consulting BuildConfig.
                    return logFlagFromFile.contentEquals(LOG_FLAG_TRUE)
                } catch (ex: IOException) {
                    ex.message?.let { Log.d(logTag, it) }
                }
            }
        }
        // Reached when the directory or file is missing or reading threw an IOException; then the
        // result follows only whether BuildConfig.LOG_FLAG is nonzero.
        return false || BuildConfig.LOG_FLAG != 0
    }

    fun setLoggingFlag(context: Context?, logFlag: Boolean, overwrite: Boolean) {
        if (context == null) return
        Log.d(logTag, "setlogging flag with flag =$logFlag, overwrite =$overwrite")
        val logDir = "${context.filesDir}"
        val logDirFile = File(logDir)
        if (!logDirFile.exists()) {
            logDirFile.mkdirs()
        }
        val logFile = File(logDirFile, LOG_FLAG_FILE)
        if (!isFileExist(context, logFile) || overwrite) {
            try {
                val logFilePath = "$logDirFile${File.separator}$LOG_FLAG_FILE"
                val fileOutputStream = FileOutputStream(logFilePath, false)
                OutputStreamWriter(fileOutputStream, "UTF-8").use { outputStreamWriter ->
                if (logFlag) {
                    outputStreamWriter.write(LOG_FLAG_TRUE)
                } else {
                    // A false flag is written as the text "false", which isLogEnabled reads as
                    // disabled.
                    outputStreamWriter.write(logFlag.toString())
                }
                outputStreamWriter.flush()
                }
            } catch (e: Exception) {
                e.message?.let { Log.d(logTag, it) }
            }
        }
        // An existing logger is kept when enabling again, so repeated calls do not replace it.
        if (logFlag && Logging.logger == null) {
            Logging.logger = DebugLogger(context.applicationContext)
        } else if (!logFlag) {
            Logging.logger = null
        }
        DebugLogger.setDebuggable(context.applicationContext, logFlag)
    }
}
