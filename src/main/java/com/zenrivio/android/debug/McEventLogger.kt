/*
 * Forwards each log call to a new McLogEvent; enable does nothing.
 */
package com.zenrivio.android.debug

object McEventLogger : BaseLogger() {
    override fun log(priority: Int, tag: String, message: String, t: Throwable?) {
        McLogEvent().logMessage(priority, tag, message, t)
    }

    override fun enable(enable: Boolean) {
    }

}
