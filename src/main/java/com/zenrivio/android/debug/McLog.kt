/*
 * Fans each log call out to a registered set of BaseLogger instances, so callers log once through
 * McLog and each registered logger receives the call. The registration methods change an ArrayList
 * under its own lock, then replace a volatile array snapshot. The forwarding methods loop over
 * that snapshot without locking, so logging never waits on registration. A logger added or removed
 * while a call is being forwarded affects only later calls, because the running loop keeps the
 * array it started with. With no loggers registered, the forwarding methods return without doing
 * anything.
 */
package com.zenrivio.android.debug

import kotlin.jvm.Volatile

object McLog : BaseLogger() {
    /**
     * Master list guarded by its own monitor: it is only read or changed inside synchronized
     * blocks, and it is copied into loggerArray after each change.
     */
    private val loggers = ArrayList<BaseLogger>()

    fun addLogger(logger : BaseLogger) {
        // Adding McLog to itself would make each forwarded call re-enter McLog and recurse without
        // end, so this fails with IllegalArgumentException instead.
        require(logger != this)
        synchronized(this@McLog.loggers) {
            this@McLog.loggers.add(logger)
            // Duplicates are kept. A logger added twice gets every message twice until
            // removeLogger has been called once for each add.
            loggerArray = this@McLog.loggers.toTypedArray()
        }
    }

    fun addLoggers(vararg logrs : BaseLogger) {
        // Every argument is checked before the lock is taken, so if any one of them is McLog,
        // nothing is added.
        for (logger in logrs) {
            require(logger != this)
        }
        synchronized(this@McLog.loggers) {
            this@McLog.loggers.addAll(logrs)
            loggerArray = this@McLog.loggers.toTypedArray()
        }
    }

    fun clearLoggers() {
        synchronized(this@McLog.loggers) {
            this@McLog.loggers.clear()
            loggerArray = emptyArray()
        }
    }

    override fun log(priority: Int, tag: String, message: String, t: Throwable?) {
        throw NotImplementedError()
    }

    override fun d(tag: String, message: String?, vararg args: Any) {
        // The volatile field is read once here. A concurrent add or remove swaps in a new array
        // and does not disturb this loop.
        for (logger in loggerArray) {
            logger.d(tag, message, *args)
        }
    }

    override fun e(tag: String, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.e(tag, message, *args)
        }
    }

    /**
     * Returns the snapshot array itself, not a copy. Writing into it changes what the next
     * forwarded call sees, until the next add, remove or clear replaces the array.
     */
    fun getLoggers(): Array<BaseLogger> {
        return this.loggerArray
    }

    override fun i(tag: String, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.i(tag, message, *args)
        }
    }

    override fun enable(enable: Boolean) {
    }

    fun removeLogger(logger: BaseLogger) {
        synchronized(this@McLog.loggers) {
            // ArrayList.remove drops only the first match, so a logger added twice stays
            // registered once. An unknown logger leaves the snapshot untouched.
            if (this@McLog.loggers.contains(logger)) {
                this@McLog.loggers.remove(logger)
                loggerArray = this@McLog.loggers.toTypedArray()
            }
        }
    }

    override fun v(tag: String, message: String, vararg args: Any) {
        for (logger in loggerArray) {
            logger.v(tag, message, *args)
        }
    }

    override fun w(tag: String, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.w(tag, message, *args)
        }
    }

    override fun wtf(tag: String, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.wtf(tag, message, *args)
        }
    }

    @Volatile
    private var loggerArray : Array<BaseLogger> = emptyArray()

    override fun log(tag: String, priority: Int, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.log(tag, priority, message, *args)
        }
    }

    override fun d(tag: String, t: Throwable?, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.d(tag, t, message, *args)
        }
    }

    override fun e(tag: String, t: Throwable?, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.e(tag, t, message, *args)
        }
    }

    override fun i(tag: String, t: Throwable?, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.i(tag, t, message, *args)
        }
    }

    override fun v(tag: String, t: Throwable?, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.v(tag, t, message, *args)
        }
    }

    override fun w(tag: String, t: Throwable?, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.w(tag, t, message, *args)
        }
    }

    override fun wtf(tag: String, t: Throwable?, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.wtf(tag, t, message, *args)
        }
    }

    override fun log(tag: String, priority: Int, t: Throwable?, message: String?, vararg args: Any) {
        for (logger in loggerArray) {
            logger.log(tag, priority, t, message, *args)
        }
    }

    /**
     * The throwable-only overloads pass t through unchanged, including null. How a null throwable
     * is rendered is left to each logger.
     */
    override fun d(tag: String, t: Throwable?) {
        for (logger in loggerArray) {
            logger.d(tag, t)
        }
    }

    override fun e(tag: String, t: Throwable?) {
        for (logger in loggerArray) {
            logger.e(tag, t)
        }
    }

    override fun i(tag: String, t: Throwable?) {
        for (logger in loggerArray) {
            logger.i(tag, t)
        }
    }

    override fun v(tag: String, t: Throwable?) {
        for (logger in loggerArray) {
            logger.v(tag, t)
        }
    }

    override fun w(tag: String, t: Throwable?) {
        for (logger in loggerArray) {
            logger.w(tag, t)
        }
    }

    override fun wtf(tag: String, t: Throwable?) {
        for (logger in loggerArray) {
            logger.wtf(tag, t)
        }
    }

    override fun log(tag: String, priority: Int, t: Throwable?) {
        for (logger in loggerArray) {
            logger.log(tag, priority, t)
        }
    }
}
