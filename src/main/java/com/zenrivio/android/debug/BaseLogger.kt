/*
 * Subclasses supply only log(priority, tag, message, throwable). Every open d/e/i/v/w/wtf/log
 * overload forwards to the private write, which checks the enabled flag, builds the text and calls
 * that method. The overloads come in three families: message with format arguments, throwable plus
 * message, and throwable alone.
 */
package com.zenrivio.android.debug

import android.util.Log

/**
 * A logger whose every call comes down to log(priority, tag, message, throwable); messages with
 * arguments are formatted first. Nothing is written while it is disabled.
 */
abstract class BaseLogger {
    /**
     * Volatile so a call to enable() on one thread is seen by write() on another without locking;
     * it starts true, so a new logger writes until it is disabled.
     */
    @Volatile
    protected var enabled = true

    abstract fun log(priority: Int, tag: String, message: String, t: Throwable?)

    open fun enable(enable: Boolean) {
        enabled = enable
    }

    private fun write(priority: Int, tag: String, t: Throwable?, message: String?, args: Array<out Any>) {
        if (!enabled) {
            return
        }
        // A null message gives an empty text, and with no arguments the message passes untouched,
        // so a literal % is not read as a format sign: d(tag, "100%") stays "100%", while d(tag,
        // "%d items", 3) becomes "3 items". A pattern that does not match its arguments makes
        // String.format throw.
        val text = if (message == null) "" else if (args.isEmpty()) message else String.format(message, *args)
        log(priority, tag, text, t)
    }

    open fun d(tag: String, message: String?, vararg args: Any) = write(Log.DEBUG, tag, null, message, args)
    open fun e(tag: String, message: String?, vararg args: Any) = write(Log.ERROR, tag, null, message, args)
    open fun i(tag: String, message: String?, vararg args: Any) = write(Log.INFO, tag, null, message, args)
    /**
     * Unlike its siblings this overload takes a non-null message, so Kotlin callers cannot pass
     * null here.
     */
    open fun v(tag: String, message: String, vararg args: Any) = write(Log.VERBOSE, tag, null, message, args)
    open fun w(tag: String, message: String?, vararg args: Any) = write(Log.WARN, tag, null, message, args)
    open fun wtf(tag: String, message: String?, vararg args: Any) = write(Log.ASSERT, tag, null, message, args)
    /**
     * Here the tag comes before the priority, the reverse of the abstract log(priority, tag, ...),
     * which is how the two are told apart.
     */
    open fun log(tag: String, priority: Int, message: String?, vararg args: Any) = write(priority, tag, null, message, args)

    open fun d(tag: String, t: Throwable?, message: String?, vararg args: Any) = write(Log.DEBUG, tag, t, message, args)
    open fun e(tag: String, t: Throwable?, message: String?, vararg args: Any) = write(Log.ERROR, tag, t, message, args)
    open fun i(tag: String, t: Throwable?, message: String?, vararg args: Any) = write(Log.INFO, tag, t, message, args)
    open fun v(tag: String, t: Throwable?, message: String?, vararg args: Any) = write(Log.VERBOSE, tag, t, message, args)
    open fun w(tag: String, t: Throwable?, message: String?, vararg args: Any) = write(Log.WARN, tag, t, message, args)
    open fun wtf(tag: String, t: Throwable?, message: String?, vararg args: Any) = write(Log.ASSERT, tag, t, message, args)
    open fun log(tag: String, priority: Int, t: Throwable?, message: String?, vararg args: Any) = write(priority, tag, t, message, args)

    /**
     * The message is null and there are no arguments, so the text is empty and only the throwable
     * reaches log.
     */
    open fun d(tag: String, t: Throwable?) = write(Log.DEBUG, tag, t, null, emptyArray())
    open fun e(tag: String, t: Throwable?) = write(Log.ERROR, tag, t, null, emptyArray())
    open fun i(tag: String, t: Throwable?) = write(Log.INFO, tag, t, null, emptyArray())
    open fun v(tag: String, t: Throwable?) = write(Log.VERBOSE, tag, t, null, emptyArray())
    open fun w(tag: String, t: Throwable?) = write(Log.WARN, tag, t, null, emptyArray())
    open fun wtf(tag: String, t: Throwable?) = write(Log.ASSERT, tag, t, null, emptyArray())
    open fun log(tag: String, priority: Int, t: Throwable?) = write(priority, tag, t, null, emptyArray())
}
