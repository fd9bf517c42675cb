/*
 * Provides one process-wide logger that forwards every call to a swappable delegate, which starts
 * as a DefaultLogger.
 */
package com.zenrivio.sdk.dws.debug

import com.zenrivio.dws.impl.debug.DefaultLogger

object DWSLogger: Logger {

    private val sDefaultLogger = DefaultLogger()
    /**
     * setLogger replaces this delegate; reset restores the same DefaultLogger instance, not a new
     * one.
     */
    private var sLogger : Logger = sDefaultLogger

    /**
     * Sets the logger
     * @param logger : An instance of Logger
     */
    fun setLogger(logger: Logger) {
        this.sLogger = logger
    }

    fun reset() {
        if(sLogger != sDefaultLogger) {
            sLogger = sDefaultLogger
        }
    }

    override fun enable(enable: Boolean) {
        sLogger.enable(enable)
    }

    /**
     * Reflects the current delegate, so it changes after setLogger or reset.
     */
    override val isEnabled: Boolean
        get() = sLogger.isEnabled

    override fun d(tag: String, msg: String) {
        sLogger.d(tag, msg)
    }

    override fun i(tag: String, msg: String) {
        sLogger.i(tag, msg)
    }

    override fun w(tag: String, msg: String) {
        sLogger.w(tag, msg)
    }

    override fun e(tag: String, msg: String) {
        sLogger.e(tag, msg)
    }

}
