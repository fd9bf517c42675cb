/*
 * Adds runtime filtering to CipherLogger through config. LEVEL sets a minimum priority, and TAG
 * adds tags to an allow set. ASSERT messages always pass; other messages also need the parent's
 * enabled flag.
 */
package com.zenrivio.android.debug

import android.util.Log

import java.util.concurrent.CopyOnWriteArraySet

class CipherLoggerExt : CipherLogger {

    companion object {
        const val CONFIG_LEVEL = "LEVEL"
        const val CONFIG_TAG = "TAG"
    }

    private val tags = CopyOnWriteArraySet<String>()

    @Volatile
    private var logLevel = Log.VERBOSE

    constructor(dir: String, file: String, num: Int) : this(
        dir,
        file,
        FileLogger.ClearPolicy(FileLogger.ClearMode.MAX_FILE_COUNT, num, -1)
    )

    constructor(dir: String, file: String, clearPolicy: FileLogger.ClearPolicy) : super(
        dir,
        file,
        clearPolicy
    )

    override fun config(name: String?, value: String?) {
        if (CONFIG_LEVEL.equals(name, true)) {
            try {
                if (value != null) logLevel =
                    value.toInt()
            } catch (ex: Exception) {
            }
        } else if (CONFIG_TAG.equals(name, true)) {
            // A null or empty TAG value clears the set, which lifts the tag restriction.
            if (value != null && !value.isEmpty()) tags.add(value) else tags.clear()
        }
    }

    /**
     * The && binds tighter than the ||. For example, with level WARN and tags {"Net"}, a DEBUG
     * from "Net" passes but a DEBUG from "UI" does not.
     */
    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return Log.ASSERT <= priority || super.isLoggable(
            tag,
            priority
        ) && (priority >= logLevel || tags.isEmpty() || tags.contains(tag))
    }

}
