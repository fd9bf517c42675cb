package com.zenrivio.sdk.dws.debug

/**
 * DWSLogger forwards d, i, w and e without checking isEnabled, so each implementation decides
 * whether to drop messages while disabled.
 */
interface Logger {
    /**
     * Enables / disables the logging
     * @param enable: true to enable
     */
    fun enable(enable: Boolean)

    /**
     * @return true if logging is enabled
     */
    val isEnabled: Boolean

    /**
     * Logs a DEBUG Level message
     * @param tag Name of the Tag
     * @param msg Message to be logged
     */
    fun d(tag:String, msg: String)

    /**
     * Logs a INFO Level message
     * @param tag Name of the Tag
     * @param msg Message to be logged
     */
    fun i(tag:String, msg: String)

    /**
     * Logs a WARN Level message
     * @param tag Name of the Tag
     * @param msg Message to be logged
     */
    fun w(tag:String, msg: String)

    /**
     * Logs an ERROR Level message
     * @param tag Name of the Tag
     * @param msg Message to be logged
     */
    fun e(tag:String, msg: String)
}
