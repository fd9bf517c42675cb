/*
 * An asynchronous bus action that pulls priority, tag, message and throwable out of its event data
 * and passes them to the logger supplied by the subclass.
 */
package com.zenrivio.android.debug

import android.app.Application

import com.android.mcafee.eventsbus.Event
import com.android.mcafee.eventsbus.actions.android.AndroidActionASync

abstract class LoggerAction(application: Application, event: Event) :
    AndroidActionASync(application, event) {
    abstract val logger: BaseLogger

    var log: BaseLogger? = null

    final override fun run() {
        super.run()
        log = logger
        // A missing or wrongly typed priority, tag or message makes the cast throw. Only the
        // throwable may be null.
        val priority = event.data["priority"] as Int
        val tag = event.data["tag"] as String
        val message = event.data["message"] as String
        val throwable = event.data["throwable"] as Throwable?
        log?.log(tag, priority, throwable, message)
    }
}
